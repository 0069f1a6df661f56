/*
 * Handles push messages that carry a notification part, using the "MisPreferencias" preferences as
 * state shared with the rest of the app. When the stored "miStatus" is "1" and no "miIdRequest" is
 * stored, the trip request fields in the data payload are copied into preferences and the request
 * id is broadcast in-process under the action "nuevoservicio". A "sinuevomensaje" value of "1" in
 * the same payload is recorded as an unread chat flag on its own path. Either path leads to
 * showNotification, which posts a high-priority alert with a bundled ringtone.
 */
package com.gallerex.movipdriver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private WindowManager windowManager;
    private View floatyView;
    private static final String LOGTAG = "miapp";
    /**
     * Serves both as the broadcast action and as the extra key, so a receiver must register for
     * this string and read the request id under the same name.
     */
    public static final String REQUEST_ACCEPT = "nuevoservicio";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Data-only messages skip everything, including the logging at the end, so a payload must
        // include a notification block to be processed.
        if (remoteMessage.getNotification() != null) {
        SharedPreferences settings = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        String titulo = remoteMessage.getNotification().getTitle();
        // The notification body is always this fixed text; only the title comes from the message.
        String texto = "MoVip Driver";
        Map<String, String> map =  remoteMessage.getData();
        // Wrapping the data map lets each getString below throw JSONException for a missing key
        // instead of yielding null.
        JSONObject jdata = new JSONObject(map);
            String miIdRequest = settings.getString("miIdRequest","");
            String MiEstado = settings.getString("miStatus","");

            boolean mostrar = MiEstado.equals("1") &&  miIdRequest.equals("");

            // Once a request id is stored below, later requests fail this check until something
            // else empties "miIdRequest" again.
            if(mostrar) {

                try {

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
                    // Every field is read before the editor is touched, so one missing key skips
                    // the whole save and broadcast, yet mostrar is still true and the notification
                    // still shows.
                    String IdRequest = jdata.getString("IdRequest");
                    String FirstName = jdata.getString("FirstName");
                    String LastName = jdata.getString("LastName");
                    String Country = jdata.getString("Country");
                    String IdClient = jdata.getString("IdClient");
                    String Email = jdata.getString("Email");
                    String PhoneNumber = jdata.getString("PhoneNumber");
                    String AddressInitial = jdata.getString("AddressInitial");
                    String LatitudeInitial = jdata.getString("LatitudeInitial");
                    String LongitudeInitial = jdata.getString("LongitudeInitial");
                    String AddressEnd = jdata.getString("AddressEnd");
                    String LongitudeEnd = jdata.getString("LongitudeEnd");
                    String LatitudeEnd = jdata.getString("LatitudeEnd");

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("miIdRequest", IdRequest);
                    editor.putString("miFirstName", FirstName);
                    editor.putString("miLastName", LastName);
                    editor.putString("miCountry", Country);
                    editor.putString("miIdClient", IdClient);
                    editor.putString("miEmail", Email);
                    editor.putString("miPhoneNumber", PhoneNumber);
                    editor.putString("miAddressInitial", AddressInitial);
                    editor.putString("miLatitudeInitial", LatitudeInitial);
                    editor.putString("miLongitudeInitial", LongitudeInitial);
                    editor.putString("miAddressEnd", AddressEnd);
                    editor.putString("miLongitudeEnd", LongitudeEnd);
                    editor.putString("miLatitudeEnd", LatitudeEnd);
                    // Writes "miEstado", a key distinct from the "miStatus" read in the check
                    // above.
                    editor.putString("miEstado", "1");
                    // commit writes synchronously, so the stored request is already readable by
                    // the time the broadcast below reaches a receiver.
                    editor.commit();
                    //mandar la notivicacion al activity
                    Intent i = new Intent(REQUEST_ACCEPT);
                    i.putExtra(REQUEST_ACCEPT, IdRequest);
                    // Delivered only inside this app's process; if no receiver is registered at
                    // that moment, the request exists only in preferences.
                    localBroadcastManager.sendBroadcast(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This is a separate try outside the check, so the chat flag is recorded even when the
            // request fields were missing or a request is already stored, as during a trip. A
            // missing "sinuevomensaje" key just lands in the catch.
            try {
                String chatNewMsg = jdata.getString("sinuevomensaje");
                // Only the exact value "1" flags a message; any other value leaves mostrar as the
                // status check set it.
                if(chatNewMsg.equals("1")){
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("sinuevomensaje", "1");
                    editor.putString("sinuevomensajeC", "1");
                    editor.commit();
                    mostrar = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Shown when the status check passed or a chat message was flagged.
            if (mostrar) {
                showNotification(titulo,texto);
            }

        // Logged for every message that passed the notification check, whether or not anything was
        // shown.
        Log.d(LOGTAG, "NOTIFICACION RECIBIDA");
        Log.d(LOGTAG, "Título: " + titulo);
        Log.d(LOGTAG, "Texto: " + texto);


        }
    }

    /**
     * Builds the alert on channel "vsattaxi" with the app's "arpeggio" raw sound; on Android 8.0
     * and later the channel is created first, since there the channel, not the builder, decides
     * sound and importance.
     */
    private void showNotification(String title, String message) {

        // Create a Builder object using NotificationCompat
        // class. This will allow control over all the flags
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "vsattaxi")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_VIBRATE);
        String defaultRingtone = "android.resource://" + getPackageName() + "/" + R.raw.arpeggio;
        Uri uri = Uri.parse(defaultRingtone);
        builder.setSound(uri);
        // if android version >= 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // init channel
            String NOTIFICATION_CHANNEL_ID = "vsattaxi";
            CharSequence name = "VSAT TAXI";
            String description = "VSAT TAXI";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // Configure the notification channel.
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            // A channel's sound and importance are fixed once it exists, so these settings only
            // take effect the first time this id is created; later calls leave them unchanged.
            notificationChannel.setSound(uri,audioAttributes);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationManager notificationManager =
                (NotificationManager ) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new alert replace the previous one instead of stacking, and
        // with no content intent set, tapping it opens nothing.
        notificationManager.notify(0, builder.build());
    }

}
