/*
 * Builds a request of type "stu" with action "resolve" that carries a short-URL id and subdomain.
 * Both flags from the base class, immediate operation and remove on error, report true.
 */
package io.emma.android.model.internal;

import java.util.Map;

public class EMMAInternalShortUrlRequest extends EMMATransmitObject {

    public EMMAInternalShortUrlRequest(int eid, String stuId, String subDomain) {
        setEid(eid);
        setType(getType());
        setAction(getAction());

        // getParams returns the object's live map, so these puts bypass setValue's null filter. A
        // null stuId or subDomain is stored as a null entry.
        Map<String, Object> params = getParams();
        params.put("stu_id", stuId);
        params.put("stu_subdomain", subDomain);
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }

    @Override
    public String getAction() {
        return "resolve";
    }

    @Override
    public String getType() {
        return "stu";
    }
}
