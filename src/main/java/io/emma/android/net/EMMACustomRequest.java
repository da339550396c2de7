package io.emma.android.net;

import java.util.Map;

/**
 * A legacy web service call: its details, extra info kept out of the request, and the priority of
 * the thread that runs it.
 */
public class EMMACustomRequest {

    private final EMMARequestDetails details;
    private final Map<String, Object> userInfo;
    private final int priorityThread;

    public EMMACustomRequest(EMMARequestDetails details, Map<String, Object> userInfo, int threadPriority) {
        this.details = details;
        this.userInfo = userInfo;
        this.priorityThread = threadPriority;
    }

    public EMMARequestDetails getDetails() {
        return details;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    /**
     * Priority passed to android.os.Process.setThreadPriority.
     */
    public int getPriorityThread() {
        return priorityThread;
    }
}
