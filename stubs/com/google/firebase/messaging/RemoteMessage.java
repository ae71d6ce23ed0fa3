// Stand-in for Firebase Cloud Messaging's RemoteMessage, because the push service is not served here.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A received push message: its sender and its data pairs. */
public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /**
     * Firebase builds one from a Bundle; this takes sender and map, copied.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(data == null ? new HashMap<String, String>() : new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
