/*
 * Typed facade over SimpleNotificationCenter.instance. Each event has register, unregister and
 * raise methods that share one string key, plus helpers that turn a raised payload back into its
 * type. Raising passes the key, sender and payload straight to the center, and dispatch happens
 * there. Each key literal is repeated in all three methods of its event, so editing it in only one
 * place separates listeners from raisers.
 */
package com.dravovex.riversip;

import java.util.Map;

/**
* Use only for type-safe access to notifications.
*/
public class AppNotifications {
	/**
	 * Uses the configuration_reloaded key; its payload is a string-keyed map handed over as given.
	 */
	public static void registerConfigurationReloaded(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("configuration_reloaded", listener);
	}

	public static void unregisterConfigurationReloaded(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("configuration_reloaded", listener);
	}

	/**
	 * The map is passed on as an Object, so listeners must cast it back to Map<String, Object>
	 * themselves.
	 */
	public static void raiseConfigurationReloaded(Object sender, Map<String, Object> data) {
		SimpleNotificationCenter.instance.raiseNotification("configuration_reloaded", sender, data);
	}

	/**
	 * Uses the topic_starred_toggled key; its payload is the topic string.
	 */
	public static void registerTopicStarredToggled(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("topic_starred_toggled", listener);
	}

	public static void unregisterTopicStarredToggled(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("topic_starred_toggled", listener);
	}

	public static void raiseTopicStarredToggled(Object sender, String data) {
		SimpleNotificationCenter.instance.raiseNotification("topic_starred_toggled", sender, data);
	}

	/**
	 * Reads the topic back with toString, which throws on a null payload.
	 */
	public static String extractTopicFromNotification(Object notification) { 
		return notification.toString(); 
	}


	/**
	 * The help_requested event carries no payload, so its raise passes null.
	 */
	public static void registerHelpRequested(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("help_requested", listener);
	}

	public static void unregisterHelpRequested(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("help_requested", listener);
	}

	public static void raiseHelpRequested(Object sender) {
		SimpleNotificationCenter.instance.raiseNotification("help_requested", sender, null);
	}


	/**
	 * The tips_exhausted event also has no payload.
	 */
	public static void registerTipsExhausted(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("tips_exhausted", listener);
	}

	public static void unregisterTipsExhausted(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("tips_exhausted", listener);
	}

	public static void raiseTipsExhausted(Object sender) {
		SimpleNotificationCenter.instance.raiseNotification("tips_exhausted", sender, null);
	}


	/**
	 * The connection_changed event carries a boolean, boxed to Boolean when raised.
	 */
	public static void registerConnectionChaged(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("connection_changed", listener);
	}

	public static void unregisterConnectionChaged(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("connection_changed", listener);
	}

	public static void raiseConnectionChanged(Object sender, boolean data) {
		SimpleNotificationCenter.instance.raiseNotification("connection_changed", sender, data);
	}

	/**
	 * Casts and unboxes, so a null or non-Boolean payload throws. Payloads from
	 * raiseConnectionChanged are always a Boolean because its parameter is primitive.
	 */
	public static boolean isConnectedFromNotification(Object notification) { 
		return (Boolean)notification; 
	}


	/**
	 * The all_summaries_invalidated event has no payload; raise sends null.
	 */
	public static void registerAllSummariesInvalidated(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("all_summaries_invalidated", listener);
	}

	public static void unregisterAllSummariesInvalidated(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("all_summaries_invalidated", listener);
	}

	public static void raiseAllSummariesInvalidated(Object sender) {
		SimpleNotificationCenter.instance.raiseNotification("all_summaries_invalidated", sender, null);
	}


	/**
	 * The network_error event also carries a boxed boolean from a primitive parameter.
	 */
	public static void registerNetworkError(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("network_error", listener);
	}

	public static void unregisterNetworkError(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("network_error", listener);
	}

	public static void raiseNetworkError(Object sender, boolean data) {
		SimpleNotificationCenter.instance.raiseNotification("network_error", sender, data);
	}

	/**
	 * Performs the same cast and unbox as isConnectedFromNotification, so a null or non-Boolean
	 * payload throws.
	 */
	public static boolean isSocialFromNotification(Object notification) { 
		return (Boolean)notification; 
	}


	/**
	 * The display_properties_changed event has no payload.
	 */
	public static void registerDisplayPropertiesChanged(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("display_properties_changed", listener);
	}

	public static void unregisterDisplayPropertiesChanged(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("display_properties_changed", listener);
	}

	public static void raiseDisplayPropertiesChanged(Object sender) {
		SimpleNotificationCenter.instance.raiseNotification("display_properties_changed", sender, null);
	}


	/**
	 * The key here is time_to_perform_a_user_task, and the event has no payload.
	 */
	public static void registerTimeToPerformUserTask(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("time_to_perform_a_user_task", listener);
	}

	public static void unregisterTimeToPerformUserTask(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("time_to_perform_a_user_task", listener);
	}

	public static void raiseTimeToPerformUserTask(Object sender) {
		SimpleNotificationCenter.instance.raiseNotification("time_to_perform_a_user_task", sender, null);
	}


	/**
	 * The conversion_reloaded event carries a string-keyed map like configuration_reloaded, but on
	 * its own separate key.
	 */
	public static void registerConversionReloaded(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("conversion_reloaded", listener);
	}

	public static void unregisterConversionReloaded(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("conversion_reloaded", listener);
	}

	public static void raiseConversionReloaded(Object sender, Map<String, Object> data) {
		SimpleNotificationCenter.instance.raiseNotification("conversion_reloaded", sender, data);
	}


	/**
	 * The ads_reloaded event has no payload.
	 */
	public static void registerAdsReloaded(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("ads_reloaded", listener);
	}

	public static void unregisterAdsReloaded(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("ads_reloaded", listener);
	}

	public static void raiseAdsReloaded(Object sender) {
		SimpleNotificationCenter.instance.raiseNotification("ads_reloaded", sender, null);
	}


	/**
	 * The riversip_show_home_as_up_changed event carries a boxed boolean, read back with
	 * showHomeAsUpFromNotification.
	 */
	public static void registerRiversipShowHomeAsUpChanged(INotificationListener listener) {
		SimpleNotificationCenter.instance.registerListener("riversip_show_home_as_up_changed", listener);
	}

	public static void unregisterRiversipShowHomeAsUpChanged(INotificationListener listener) {
		SimpleNotificationCenter.instance.unregisterListener("riversip_show_home_as_up_changed", listener);
	}

	public static void raiseRiversipShowHomeAsUpChanged(Object sender, boolean data) {
		SimpleNotificationCenter.instance.raiseNotification("riversip_show_home_as_up_changed", sender, data);
	}

	/**
	 * Unboxing throws on null, but raiseRiversipShowHomeAsUpChanged takes a primitive boolean, so
	 * its payloads are never null.
	 */
	public static boolean showHomeAsUpFromNotification(Object notification) { 
		return (Boolean)notification; 
	}


}
