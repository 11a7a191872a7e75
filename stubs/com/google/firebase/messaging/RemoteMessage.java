// Stand-in for Firebase Cloud Messaging's message (no registry serves it): built by tests.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Notification notification;
    private final Map<String, String> data;

    /** A data-only message: getNotification() is null. */
    public RemoteMessage(Map<String, String> data) {
        this.notification = null;
        this.data = data == null ? Collections.<String, String>emptyMap() : new HashMap<>(data);
    }

    /** A message with a notification (title and body may be null) and data (may be null). */
    public RemoteMessage(String title, String body, Map<String, String> data) {
        this.notification = new Notification(title, body);
        this.data = data == null ? Collections.<String, String>emptyMap() : new HashMap<>(data);
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }
}
