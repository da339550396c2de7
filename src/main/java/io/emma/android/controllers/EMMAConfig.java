package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import io.emma.android.EMMA;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * class that manages EMMA Configuration
 */
public class EMMAConfig {

	private final SharedPreferences configPreferences;
	private static volatile EMMAConfig INSTANCE;
	private static final Object lock = new Object();
	public static final String SDK_VERSION = "4.9.6";
	public static final int SDK_BUILD = 136;
	private final int DEFAULT_QUEUE_TIME = 10;
	public static String BASE_URL = "https://api.emma.io/ws/";

	private EMMAConfig(final Context context) {
		this.configPreferences = context.getSharedPreferences("EMMA_configuration_preferences",
				Context.MODE_PRIVATE);
	}

	public static synchronized EMMAConfig getInstance(final Context context) {
		// The first context passed in decides which preferences file instance is read; later calls
		// return that instance and ignore their context.
		synchronized (lock) {
			if (INSTANCE == null) {
				INSTANCE = new EMMAConfig(context);
			}
		}
		return INSTANCE;
	}

	/**
	 * Write the configuration in the Shared Preferences
	 *
	 * @param context for the SharedPreferences access
	 * @param config  EMMA.Configuration object containing the configuration
	 */
	public static void saveConfig(final Context context, final EMMA.Configuration config) {
		// get the editor from the preferences
		final SharedPreferences.Editor editor = context
				.getSharedPreferences("EMMA_configuration_preferences", Context.MODE_PRIVATE).edit();

		// save the config; base url, queue time, domains and screen events are only overridden when not null
        if (config.getUrlBase() != null) {
            // The static BASE_URL is changed in memory right away and then persisted. When the
            // config has no base URL, the current value is written again.
            BASE_URL = config.getUrlBase();
        }

        editor.putString("configuration_base_url", BASE_URL);

		if (config.getQueueTime() != null) {
			editor.putInt("configuration_queue_time", config.getQueueTime());
		}

		final String session_key = config.getSessionKey();
		final String api_key = config.getApiKey();
		final String api_user = config.getApiUser();

		// save the configuration
		editor.putString("configuration_session_key", session_key);
		editor.putString("configuration_api_user", api_user);
		editor.putString("configuration_api_key", api_key);

		// If Powlink notation domains are configured
		if (config.getPowlinkDomains() != null) {
			final String[] powlinkDomains = config.getPowlinkDomains(); // get the domains
			// A HashSet drops duplicate domains and does not keep their order, so the loaded array
			// can come back in a different order.
			editor.putStringSet("configuration_powlink_domains", new HashSet<String>(
					Arrays.asList(powlinkDomains))); // Save the domains into the shared preferences
		}

		if(config.trackScreenEvents() != null) {
			editor.putBoolean("configuration_track_screen_events", config.trackScreenEvents());
		}

        // If short Powlink notation domains are configured
        if (config.getShortPowlinkDomains() != null) {
            final String[] shortPowlinkDomains = config.getShortPowlinkDomains(); // get the domains
            // The key is spelled "configurations_" with an s, and the loader and
            // saveShortPowlinkDomains use the same spelling; all three must keep matching or
            // stored domains will not be found.
            editor.putStringSet("configurations_short_powlink_domains", new HashSet<String>(
                    Arrays.asList(shortPowlinkDomains))); // Save the domains into the shared preferences
        }

		// write the values in the SharedPreferences
		editor.apply();
	}

	/**
	 * Loads the custom powlink domains
	 */
	private String[] loadCustomPowlinkDomains() {
		Set<String> domains = configPreferences.getStringSet(
				"configuration_powlink_domains", null);

		if (domains != null) {
			return domains.toArray(new String[domains.size()]); // convert the set to an Array of Strings
		} else {
			return null; // if there are no preferences with this key, return null
		}
	}

    /**
     * Loads the custom short powlink domains
     */
    private String[] loadCustomShortPowlinkDomains() {
        Set<String> domains = configPreferences.getStringSet(
                "configurations_short_powlink_domains", null);

        if (domains != null) {
            return domains.toArray(new String[domains.size()]); // convert the set to an Array of Strings
        } else {
            return null; // if there are no preferences with this key, return null
        }
    }

	public void saveUserTracking(boolean isUserTrackingDisabled) {
		// Get the editor for the preferences
		SharedPreferences.Editor editor = configPreferences.edit();

		// Store the value of user tracking in the preferences
		editor.putBoolean("configuration_emma_disabled_user_tracking", isUserTrackingDisabled);

		// Write the values in the SharedPreferences, async
		editor.apply();
	}

	public void saveBaseUrl(String baseUrl) {
		BASE_URL = baseUrl;
		// Get the editor for the preferences
		SharedPreferences.Editor editor = configPreferences.edit();

		// Store the value of base url in the preferences
		editor.putString("configuration_base_url", baseUrl);

		// Write the values in the SharedPreferences, async
		editor.apply();
	}

	/**
	 * Saves powlink domains settings in {@link SharedPreferences}
	 *
	 * @param powlinkDomains String[] containing the custom provided powlink
	 *                       domains.
	 */
	public void savePowlinkDomains(String... powlinkDomains) {
		// Get the editor for the preferences
		SharedPreferences.Editor editor = configPreferences.edit();

		// Called with no arguments, this stores an empty set, which loads as an empty array rather
		// than null.
		editor.putStringSet("configuration_powlink_domains", new HashSet<String>(
				Arrays.asList(powlinkDomains)));

		// Write the values in the SharedPreferences, async
		editor.apply();
	}

	/**
	 * Saves short notation powlink domains settings in {@link SharedPreferences}
	 *
	 * @param shortPowlinkDomains String[] containing the custom provided short
	 *                            powlink domains.
	 */
	public void saveShortPowlinkDomains(String... shortPowlinkDomains) {
		// Get the editor for the preferences
		SharedPreferences.Editor editor = configPreferences.edit();

		editor.putStringSet("configurations_short_powlink_domains", new HashSet<String>(
				Arrays.asList(shortPowlinkDomains)));

		// Write the values in the SharedPreferences, async
		editor.apply();
	}

	public void saveTrackScreenEvents(boolean trackScreenEvents) {
		// Get the editor for the preferences
		SharedPreferences.Editor editor = configPreferences.edit();

		// Store the value of screen events tracking in the preferences
		editor.putBoolean("configuration_track_screen_events", trackScreenEvents);

		// Write the values in the SharedPreferences, async
		editor.apply();

	}

	/**
	 * returns the stored API base url, or the default one
	 *
	 * @return String API base url
	 */
	public String getAPIUrl() {
		// Reads the persisted value, not the static BASE_URL; the default is the same as the
		// initial BASE_URL.
		return this.configPreferences.getString("configuration_base_url", "https://api.emma.io/ws/");
	}

	/**
	 * returns the session key
	 *
	 * @return session key
	 */
	public String getSessionKey() {
		return this.configPreferences.getString("configuration_session_key", null);
	}

	/**
	 * returns the array of custom Powlink domains
	 *
	 * @return array of custom Powlink domains
	 */
	public String[] getPowlinkDomains() {
		return this.loadCustomPowlinkDomains();
	}

    /**
     * returns the array of custom short notation Powlink domains
     *
     * @return array of custom short notation Powlink domains
     */
    public String[] getShortPowlinkDomains() {
        return this.loadCustomShortPowlinkDomains();
    }

	/**
	 * Get the queue time set by the user
	 *
	 * @return user selected queue time, default value 10
	 */
	public int getQueueTime() {
		// Stays 10 until a configuration with a queue time is saved.
		return this.configPreferences.getInt("configuration_queue_time",
				this.DEFAULT_QUEUE_TIME);
	}

	/**
	 * returns the api key
	 *
	 * @return api key
	 */
	public String getApiKey() {
		return this.configPreferences.getString("configuration_api_key", null);
	}

	/**
	 * returns the api user
	 *
	 * @return api_user
	 */
	public String getApiUser() {
		return this.configPreferences.getString("configuration_api_user", null);
	}

	/**
	 * returns if user tracking is disabled or not
	 *
	 * @return is user tracking disabled
	 */
	public boolean isUserTrackingDisabled() {
		return this.configPreferences.getBoolean("configuration_emma_disabled_user_tracking", false);
	}

	/**
	 * returns if screen events track is enabled or not
	 *
	 * @return is screen events track enabled
	 */
	public boolean trackScreenEvents() {
		// Screen event tracking is on unless it has been explicitly saved as false.
		return this.configPreferences.getBoolean("configuration_track_screen_events", true);
	}

	public int getSDKBuild() {
		return SDK_BUILD;
	}

	public String getSDKVersion() {
		return SDK_VERSION;
	}

}
