/*
 * Times an app session and keeps a running average of session length. initSessionTime must run
 * before endSessionTime, which folds sessions longer than one second into the stored average and
 * count and then tracks an "emma_app_session" event.
 */
package io.emma.android.controllers;

import io.emma.android.utils.EMMALog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EMMASessionController extends EMMABaseController {
    private Date startSessionTime;
    /**
     * Sessions of one second or less are not counted, averaged or tracked.
     */
    private final int MINIMUM_SESSION_DURATION = 1000; //ms

    public EMMASessionController(EMMAController emmaController) {
        super(emmaController);
    }

    public void initSessionTime(){
        this.startSessionTime = new Date();
    }

    /**
     * Example: a stored average of 2000 ms over 3 sessions and a new 6000 ms session give (6000 +
     * 6000) / 4 = 3000 ms and 4 sessions. With 0 sessions, the average is just the new session
     * time.
     */
    public void endSessionTime() {
        long sessionTime = new Date().getTime() - this.startSessionTime.getTime();
        float avgSessionTime = getEMMAController().getDataController().getAverageSessionTime();
        int totalSessions = getEMMAController().getDataController().getNumSessions();

        if(sessionTime > MINIMUM_SESSION_DURATION) {

            float averageTime = avgSessionTime * totalSessions + sessionTime;
            if (totalSessions > 0) {
                averageTime /= totalSessions + 1;
            }
            ++totalSessions;
            float inSeconds = averageTime / 1000.0F;
            EMMALog.d("Num total sessions: " + totalSessions);

            getEMMAController().getDataController().saveSessionTimeData(averageTime, totalSessions);

            Map eventParams = new HashMap();
            // The session time in seconds is added only when finite; the event is tracked either
            // way.
            if (!Float.isInfinite(inSeconds)) {
                eventParams.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SESSION_TIME), inSeconds);
            }
            getEMMAController().getEventController().trackEvent("emma_app_session", eventParams, false);

        }
    }
}
