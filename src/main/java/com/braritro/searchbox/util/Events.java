package com.braritro.searchbox.util;

/**
 * Events posted on the event bus.
 */
public class Events {
    /**
     * Posted by AppListReceiver after an app was installed, updated or removed.
     */
    public static class AppUpdateEvent {}
}
