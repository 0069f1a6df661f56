/*
 * Asks Firebase Messaging for this device's registration token asynchronously and, on success,
 * stores it as "mitokenfirebase" in "MisPreferencias". A failed request registers no listener, so
 * whatever token was stored before stays.
 */
package com.gallerex.movipdriver;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

public class miLibreria {

    /**
     * Pide el token de Firebase de este dispositivo y lo guarda en "MisPreferencias".
     */
    public void obtenerToken(final Context context) {
        // getToken returns a Task. The callback runs later, so the stored value is not ready when
        // obtenerToken returns.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                // Uses the context passed to obtenerToken, which must still be usable when the
                // callback runs.
                SharedPreferences P = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = P.edit();
                editor.putString("mitokenfirebase", token);
                editor.commit();
            }
        });
    }
}
