// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, because the push service is not served here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that receives push messages and new registration tokens. Whoever delivers them calls
 * onMessageReceived or onNewToken; by default both do nothing.
 */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Firebase's service returns its own binder here, not null.
        return null;
    }
}
