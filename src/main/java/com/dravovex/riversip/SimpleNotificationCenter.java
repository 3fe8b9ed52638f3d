/*
 * Dispatches named events through one shared instance that maps each event name to a list of weak
 * listener references. Listeners are registered and unregistered per name, and raiseNotification
 * passes sender and payload to each listener that is still alive. The map is locked only to find
 * or create a list, and each list has its own lock while it is read or changed, so different
 * events do not contend.
 */
package com.dravovex.riversip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class SimpleNotificationCenter {
    static final SimpleNotificationCenter instance = new SimpleNotificationCenter();

    /**
     * An entry is created on the first lookup of a name and is never removed, even once its list
     * is empty.
     */
    private HashMap<String, ArrayList<WeakReference<INotificationListener>>> listeners =
            new HashMap<String, ArrayList<WeakReference<INotificationListener>>>();

    /**
     * Only a weak reference is held, so the caller must keep the listener reachable; a collected
     * listener is dropped without notice. Registering the same listener twice means it is called
     * twice per event.
     */
    public void registerListener(String eventName, final INotificationListener listener) {
        ArrayList<WeakReference<INotificationListener>> curListeners = getEventListeners(eventName);
        synchronized (curListeners) {
            curListeners.add(new WeakReference<INotificationListener>(listener));
        }
    }

    public void unregisterListener(final String eventName, final INotificationListener listener) {
        ArrayList<WeakReference<INotificationListener>> curListeners = getEventListeners(eventName);
        synchronized (curListeners) {
            Iterator<WeakReference<INotificationListener>> iter = curListeners.iterator();
            while (iter.hasNext()) {
                WeakReference<INotificationListener> curItem = iter.next();
                INotificationListener strongRef = curItem.get();
                // Collected entries are pruned here too, and every entry equal to listener is
                // removed, duplicates included.
                if (strongRef == null || strongRef.equals(listener)) {
                    iter.remove();
                }
            }
        }
    }

    public void raiseNotification(final String eventName, final Object sender, final Object payload) {
        ArrayList<WeakReference<INotificationListener>> curListeners = getEventListeners(eventName);
        ArrayList<INotificationListener> strongListeners = new ArrayList<INotificationListener>();

        synchronized (curListeners) {
            Iterator<WeakReference<INotificationListener>> iter = curListeners.iterator();
            while (iter.hasNext()) {
                WeakReference<INotificationListener> curItem = iter.next();
                INotificationListener strongRef = curItem.get();
                if (strongRef != null) {
                    strongListeners.add(strongRef);
                }
                else {
                    iter.remove();
                }
            }
        }
        // Listeners run from the copy after the list lock is released, so a callback may register
        // or unregister without altering the list being walked or holding up other threads.
        for (INotificationListener cur : strongListeners) {
            cur.onNotificationArrived(sender, payload);
        }
    }

	private SimpleNotificationCenter() {
		
	}

	private ArrayList<WeakReference<INotificationListener>> getEventListeners(final String eventName) {
		synchronized (listeners) {
			ArrayList<WeakReference<INotificationListener>> result = listeners.get(eventName);
			if (result == null) {
                result = new ArrayList<WeakReference<INotificationListener>>();
                listeners.put(eventName, result);
			}
			return result;
		}
	}

}
