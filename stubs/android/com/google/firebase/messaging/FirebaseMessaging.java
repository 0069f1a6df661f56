// Stand-in for Firebase Cloud Messaging's client (FCM needs Google Play services and Google's
// servers): it keeps the topics subscribed to and gives this installation a token of its own.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    /** The topics this installation is subscribed to. */
    public final Set<String> temas = new LinkedHashSet<>();
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        temas.add(topic);
        return new Task<>(null);
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
