/*
 * Wraps the default EventBus so that registering an already-registered subscriber, or
 * unregistering one that isn't registered, is skipped rather than passed to the bus.
 */
package com.weibo.cd.base.util;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {

    public static void post(Object event) {
        eventBus.post(event);
    }

    public static void register(Object subscriber) {
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }

    private static final EventBus eventBus = EventBus.getDefault();
}
