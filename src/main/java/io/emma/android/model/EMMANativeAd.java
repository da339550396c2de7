/*
 * Native ad campaign whose content is a map from field name to field object, plus a template ID, a
 * tag and a display flag. getField and getNativeAdContent both read that map, and getCta reuses
 * the inherited campaign URL.
 */
package io.emma.android.model;

import io.emma.android.exceptions.EMMAFieldNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class EMMANativeAd extends EMMACampaign {

    private Map<String, EMMANativeAdField> fields = new HashMap<>();
    private String templateId;
    private int showOn;
    private String tag;

    public EMMANativeAd() {
        super(Type.NATIVEAD);
    }

    /**
     * @param fieldKey the exact name of the field, case-sensitive.
     */
    @Deprecated
    public String getField(String fieldKey) throws EMMAFieldNotFoundException {
        // A missing key throws EMMAFieldNotFoundException instead of returning null.
        if (fields.containsKey(fieldKey)) {
            return fields.get(fieldKey).getFieldValue();
        } else {
            throw new EMMAFieldNotFoundException(fieldKey);
        }
    }

    public Map<String, EMMANativeAdField> getNativeAdContent() {
        return fields;
    }

    public void setFields(Map<String,EMMANativeAdField> fields) {
        // Replaces the whole map; getNativeAdContent then returns this same instance, not a copy.
        this.fields = fields;
    }

    public String getCta() {
        return super.getCampaignUrl();
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public boolean showOnWebView() {
        // Only exactly 0 means web view, unlike the banner's at-or-below-zero test; the default of
        // 0 gives true.
        return showOn == 0;
    }

    public void setShowOn(int showOn) {
        this.showOn = showOn;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
