// A stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served
// here: only the members this project calls. It keeps the events it is given, in order, in one
// instance per process, instead of sending them anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String APP_OPEN = "app_open";
        public static final String PURCHASE = "purchase";
        public static final String AD_IMPRESSION = "ad_impression";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String PRICE = "price";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
        public static final String QUANTITY = "quantity";
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_UNIT_NAME = "ad_unit_name";
        public static final String AD_FORMAT = "ad_format";

        private Param() {
        }
    }

    /** One logged event: its name and a copy of its parameters. */
    public record LoggedEvent(String name, Bundle params) {
    }

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** The events logged so far, oldest first. */
    public List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
