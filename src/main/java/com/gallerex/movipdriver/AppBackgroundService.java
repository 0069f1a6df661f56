/*
 * Keeps a Socket.IO connection to the backend open while the service lives and announces the
 * driver to it. onCreate builds the client, registers connect, disconnect and error listeners,
 * then connects. On connect, the driver's id, names and username are read from the
 * "MisPreferencias" preferences that LoginActivity writes. They are sent as a "UserData" event.
 * onDestroy closes the connection.
 */
package com.gallerex.movipdriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackgroundService extends Service {
    /**
     * Log tag shared by every log call in this service.
     */
    final String TAG = "SocketService";
    private Socket socket;
    /**
     * The connect listener emits only while this is true. It starts true and nothing shown changes
     * it, so each connect event emits again.
     */
    private Boolean unavez = true;

    private final IBinder mBinder = new MyBinder();

    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    public class MyBinder extends Binder {
        AppBackgroundService getService() {
            return AppBackgroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // IO.socket only builds the client from the URI; no network traffic starts until
            // socket.connect() at the end of onCreate.
            socket = IO.socket("https://www.taxi-backend.example:90");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Listeners are attached before connect() so that the first connect event is not missed.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG,"conect error...");
                if (unavez) {
                    Log.d(TAG,"Servicio emit...");
                    JSONObject usuario = new JSONObject();
                    try {

                        //OBTENGO NOMBRE, APELLIDO, ID Y USUARIO

                        SharedPreferences P = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                        // Missing keys read as empty strings, so a driver who has not logged in is
                        // sent with blank fields. "miId", "miFirstName0" and "miLastName0" come
                        // from LoginActivity.procesarRespuesta, and "user" from its login click.
                        String miFirstName = P.getString("miFirstName0", "");
                        String miLastName = P.getString("miLastName0", "");
                        String miId = P.getString("miId", "");
                        String miUserId = P.getString("user", "");


                        usuario.put("Id",miId);
                        usuario.put("FirstName",miFirstName);
                        usuario.put("LastName",miLastName);
                        usuario.put("UserId",miUserId);

                        // The company list always holds exactly one entry with a fixed id and
                        // name.
                        JSONArray empresas = new JSONArray();

                        JSONObject empresa = new JSONObject();
                        empresa.put("Id","00");
                        empresa.put("Name","EXAMPLE TAXIS");

                        empresas.put(empresa);

                        usuario.put("Companies",empresas);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Arguments are the user object, a country string and a service-type string,
                    // then an Ack whose reply is only logged. If a put above threw, the object is
                    // sent with only the fields added before the failure.
                    socket.emit("UserData", usuario, "Colombia","TAXI", new Ack() {

                        @Override
                        public void call(Object... args) {
                            Log.i("callback", "test");
                        }
                    });

                }
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG,"Servicio detenido...");
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG,"Servicio error...");
            }
        });

        // Connection is opened last, after all three listeners are in place.
        socket.connect();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int idArranque) {
        Log.d(TAG,"Servicio iniciado...");

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and reconnects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Disconnecting here stops the socket's reconnection and event delivery along with the
        // service.
        socket.disconnect();
        super.onDestroy();
    }

}
