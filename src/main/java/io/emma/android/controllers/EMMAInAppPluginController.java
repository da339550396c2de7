/*
 * Keeps a registry of in-app plugins keyed by plugin ID, filled by addPlugins and queried by type.
 */
package io.emma.android.controllers;

import io.emma.android.plugins.EMMAInAppPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller class to manage the in-app plugins registered by the app.
 */
public class EMMAInAppPluginController {

	private final Map<String, EMMAInAppPlugin> inAppPluginMap = new HashMap<>();

	public void addPlugins(EMMAInAppPlugin... plugins) {
		for (EMMAInAppPlugin plugin : plugins) {
			// A later plugin with the same ID replaces the earlier one.
			this.inAppPluginMap.put(plugin.getId(), plugin);
		}
	}

	public EMMAInAppPlugin getInAppPlugin(String type) {
		return this.inAppPluginMap.get(type);
	}

	public boolean isAvailablePlugin(String type) {
		return this.inAppPluginMap.containsKey(type);
	}
}
