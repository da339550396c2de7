package io.emma.android;

import android.content.Context;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.interfaces.EMMASessionStartListener;
import io.emma.android.model.EMMAEventRequest;

import java.util.Map;
import java.util.Set;

/**
 * Facade and start of the library. The host builds a {@link Configuration}, starts the session
 * from its Application context and reaches every other job through {@link #getController()}.
 */
public class EMMA {

    private static final EMMA INSTANCE = new EMMA();

    private EMMAController emmaController;

    private EMMA() {
    }

    public static EMMA getInstance() {
        return INSTANCE;
    }

    /**
     * The configuration is saved before the controller is built, because the queue and the API
     * client read the URL, user and key once, when they are created.
     */
    private EMMAController createController(Context context, Configuration configuration) {
        Context appContext = context.getApplicationContext();
        EMMAConfig.saveConfig(appContext, configuration);
        emmaController = new EMMAController(appContext);
        return emmaController;
    }

    public void startSession(Context context, Configuration configuration) {
        startSession(context, configuration, null);
    }

    /**
     * The listener is set before the session starts: with a device id already stored, the
     * session starts before this call returns.
     */
    public void startSession(Context context, Configuration configuration, EMMASessionStartListener listener) {
        EMMAController controller = createController(context, configuration);
        controller.setSessionStartListener(listener);
        controller.startSession();
    }

    /**
     * A session that obtains the device id without following the activities' lifecycle.
     */
    public void startSessionBackground(Context context, Configuration configuration) {
        createController(context, configuration).startSessionBackground();
    }

    public EMMAController getController() {
        return emmaController;
    }

    public void trackEvent(EMMAEventRequest eventRequest) {
        emmaController.getEventController().trackEvent(eventRequest);
    }

    public void trackExtraUserInfo(Map<String, String> extraInfo) {
        emmaController.getUserController().trackExtraUserInfo(extraInfo);
    }

    public Set<EMMAInAppMessageInterface> getInAppListeners() {
        return emmaController.getCampaignController().getInAppListeners();
    }

    /**
     * The settings saved by {@link EMMAConfig#saveConfig}. A null base URL, queue time, domain
     * list or screen-events flag leaves the stored value as it is.
     */
    public static class Configuration {
        private String urlBase;
        private Integer queueTime;
        private String sessionKey;
        private String apiKey;
        private String apiUser;
        private String[] powlinkDomains;
        private String[] shortPowlinkDomains;
        private Boolean trackScreenEvents;

        public String getUrlBase() {
            return urlBase;
        }

        public Integer getQueueTime() {
            return queueTime;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public String getApiKey() {
            return apiKey;
        }

        public String getApiUser() {
            return apiUser;
        }

        public String[] getPowlinkDomains() {
            return powlinkDomains;
        }

        public String[] getShortPowlinkDomains() {
            return shortPowlinkDomains;
        }

        public Boolean trackScreenEvents() {
            return trackScreenEvents;
        }

        public static class Builder {
            private final Configuration configuration = new Configuration();

            public Builder setUrlBase(String urlBase) {
                configuration.urlBase = urlBase;
                return this;
            }

            public Builder setQueueTime(int queueTime) {
                configuration.queueTime = queueTime;
                return this;
            }

            public Builder setSessionKey(String sessionKey) {
                configuration.sessionKey = sessionKey;
                return this;
            }

            public Builder setApiKey(String apiKey) {
                configuration.apiKey = apiKey;
                return this;
            }

            public Builder setApiUser(String apiUser) {
                configuration.apiUser = apiUser;
                return this;
            }

            public Builder setPowlinkDomains(String... powlinkDomains) {
                configuration.powlinkDomains = powlinkDomains;
                return this;
            }

            public Builder setShortPowlinkDomains(String... shortPowlinkDomains) {
                configuration.shortPowlinkDomains = shortPowlinkDomains;
                return this;
            }

            public Builder trackScreenEvents(boolean trackScreenEvents) {
                configuration.trackScreenEvents = trackScreenEvents;
                return this;
            }

            public Configuration build() {
                return configuration;
            }
        }
    }
}
