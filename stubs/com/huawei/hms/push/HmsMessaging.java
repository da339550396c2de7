// Stand-in for Huawei Push Kit, which is not served to this build. The library only looks this
// class up by name to learn that HMS push is present, so it has no members.
package com.huawei.hms.push;

public class HmsMessaging {

    private HmsMessaging() {
    }
}
