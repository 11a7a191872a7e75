// Stand-in for Firebase Remote Config (no registry serves it). There is no remote service: fetch
// succeeds only after values were published to the stand-in with publish(..) by a test or a run
// itself, and fails otherwise. activate() makes the fetched values the ones getString returns.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private static Map<String, String> published;
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Makes later fetches succeed with a copy of these values. */
    public static void publish(Map<String, String> values) {
        synchronized (INSTANCE) {
            published = new HashMap<>(values);
        }
    }

    /** Forgets published, fetched and active values: fetches fail again, getString gives "". */
    public static void reset() {
        synchronized (INSTANCE) {
            published = null;
            INSTANCE.fetched = null;
            INSTANCE.active = new HashMap<>();
        }
    }

    /**
     * The settings are ignored here, while Firebase applies them.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * The interval is ignored, so every call refetches, while Firebase serves cached values within
     * it.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        if (published == null) {
            return Tasks.forException(new IllegalStateException("Remote config stand-in: nothing published"));
        }
        fetched = new HashMap<>(published);
        return Tasks.forResult(null);
    }

    /** True when fetched values were made active, false when there was nothing new to activate. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
