/*
 * Decides whether a URL may be opened from a push. Any URL passes while no whitelist is set; once
 * a whitelist is set, a URL passes when its host is one of the built-in EMMA domains or a
 * subdomain of one, or when it starts with a whitelist prefix.
 */
package io.emma.android.controllers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EMMASecurityController {

    private static EMMASecurityController INSTANCE = new EMMASecurityController();
    private List<String> whitelist;

    /**
     * Matched against the parsed host, not the raw string, and compared in lower case.
     */
    private List<String> emmaDomains = Arrays.asList("emma.io", "emmasolutions.net", "powlink.io", "pwlnk.io");

    public static EMMASecurityController getInstance() {
        return INSTANCE;
    }

    private EMMASecurityController() { }

    private Boolean checkEMMADomain(String url){
        String host;
        try {
            host = new URI(url).getHost();
        } catch (URISyntaxException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String domain: emmaDomains) {
            if(host.equals(domain) || host.endsWith("." + domain)){
                return true;
            }
        }
        return false;
    }

    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    public List<String> getWhitelist(){
        return this.whitelist;
    }

    public boolean urlInWhitelist(String url){
        if (whitelist == null || url == null || url.equals("")) {
            // Whitelist not set or empty url:
            return true;
        } else {
            // Parse url for emma given domains:
            if(checkEMMADomain(url)){
                return true;
            }else{
                for (String urlPrefix : this.whitelist) {
                    if (url.startsWith(urlPrefix)) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

}
