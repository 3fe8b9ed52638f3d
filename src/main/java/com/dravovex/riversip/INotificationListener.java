/*
 * Receives a notification with its sender and an untyped payload.
 */
package com.dravovex.riversip;

public interface INotificationListener {
	void onNotificationArrived(Object sender, Object userInfo);
}
