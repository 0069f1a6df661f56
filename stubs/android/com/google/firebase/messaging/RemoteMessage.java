// Stand-in for Firebase Cloud Messaging's message: its data map and, when it has one, a
// notification block with a title.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** A null title makes a data-only message, with no notification block. */
    public RemoteMessage(Map<String, String> data, String title) {
        this.data = data;
        this.notification = title == null ? null : new Notification(title);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;

        Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
