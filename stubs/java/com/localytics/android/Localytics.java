/*
 * Stand-in for the Localytics analytics SDK (vendor service, not served here): it records what the
 * app gives it and uploads nothing.
 */
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {
    static String sAppKey;
    static String sCustomerId;
    static boolean sSessionOpen;
    static final List<String> sEventNames = new ArrayList<>();
    static final List<Map<String, String>> sEventAttributes = new ArrayList<>();

    private Localytics() {
    }

    public static synchronized void integrate(Context context, String appKey) {
        sAppKey = appKey;
    }

    public static synchronized void setCustomerId(String customerId) {
        sCustomerId = customerId;
    }

    public static synchronized void openSession() {
        sSessionOpen = true;
    }

    public static synchronized void closeSession() {
        sSessionOpen = false;
    }

    /** Nothing is sent: the records stay. */
    public static synchronized void upload() {
    }

    public static synchronized void tagEvent(String eventName, Map<String, String> attributes) {
        sEventNames.add(eventName);
        sEventAttributes.add(attributes != null ? new HashMap<>(attributes) : null);
    }
}
