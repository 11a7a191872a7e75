// Stand-in for Google's Firebase Analytics (no registry serves it): nothing is sent anywhere; each
// logged event is kept in LOGGED so tests can read what the app reported.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    /** Every event logged since start or the last clear(), oldest first (synchronized list). */
    public static final List<Event> LOGGED = Collections.synchronizedList(new ArrayList<Event>());

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        LOGGED.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /** A copy of LOGGED, safe to iterate. */
    public static List<Event> events() {
        synchronized (LOGGED) {
            return new ArrayList<>(LOGGED);
        }
    }

    public static void clear() {
        LOGGED.clear();
    }
}
