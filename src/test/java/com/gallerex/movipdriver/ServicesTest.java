/*
 * Exercises the app's services and two views against the backend that ConBackend starts. A push
 * message is stored, broadcast and notified only when the driver is available and holds no
 * request. Granting location in MenuActivity binds BackgroundService, and the first fix becomes
 * one SQLite row whose date the fechaGps helper recomputes. Further tests check the driver data
 * AppBackgroundService sends over the socket, a telemetry frame sent through EnviarTrama, the
 * empty alerts list, and the SOS marker window.
 */
package com.gallerex.movipdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.movipdriver.lib.AppConstants;
import com.gallerex.movipdriver.lib.EnviarTrama;
import com.gallerex.movipdriver.lib.mitaxiSQLiteHelper;
import com.gallerex.movipdriver.sos.CustomInfoWindowAdapter;
import com.gallerex.movipdriver.sos.Sos;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Push message, location tracking, socket presence, telemetry, alerts and the SOS info window. */
public class ServicesTest extends ConBackend {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds request data in which each of the twelve fields is valued key + "-" + id, plus
     * IdRequest. For example, solicitud("701") maps "AddressInitial" to "AddressInitial-701".
     */
    private static Map<String, String> solicitud(String id) {
        Map<String, String> datos = new HashMap<>();
        for (String k : new String[]{"FirstName", "LastName", "Country", "IdClient", "Email", "PhoneNumber",
                "AddressInitial", "LatitudeInitial", "LongitudeInitial", "AddressEnd", "LongitudeEnd", "LatitudeEnd"}) {
            datos.put(k, k + "-" + id);
        }
        datos.put("IdRequest", id);
        return datos;
    }

    @Test
    public void pushGuardaLaSolicitudAvisaYNotificaSoloSiEstaDisponibleYLibre() {
        final List<String> avisos = new ArrayList<>();
        // Counts the local "nuevoservicio" broadcasts and records the REQUEST_ACCEPT extra of
        // each, so the test can prove which requests were announced.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent.getStringExtra(MyFirebaseMessagingService.REQUEST_ACCEPT));
            }
        }, new IntentFilter("nuevoservicio"));
        MyFirebaseMessagingService servicio = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // "miStatus" is unset here, so nothing is stored and nothing is notified.
        servicio.onMessageReceived(new RemoteMessage(solicitud("700"), "Nuevo servicio"));
        // onMessageReceived can post work to the main looper; running it makes the assertions see
        // that work.
        esperarLooper();
        assertEquals("", prefs().getString("miIdRequest", ""));
        assertEquals(0, shadowOf(nm).size());

        // With the driver available and no stored request, request 701 also carries the chat flag
        // "sinuevomensaje".
        prefs().edit().putString("miStatus", "1").commit();
        Map<String, String> conChat = solicitud("701");
        conChat.put("sinuevomensaje", "1");
        servicio.onMessageReceived(new RemoteMessage(conChat, "Nuevo servicio"));
        esperarLooper();
        assertEquals("701", prefs().getString("miIdRequest", ""));
        assertEquals("AddressInitial-701", prefs().getString("miAddressInitial", ""));
        assertEquals("LatitudeEnd-701", prefs().getString("miLatitudeEnd", ""));
        assertEquals("1", prefs().getString("miEstado", ""));
        assertEquals("1", prefs().getString("sinuevomensaje", ""));
        // Besides "sinuevomensaje", the service sets a second flag, "sinuevomensajeC", to "1".
        assertEquals("1", prefs().getString("sinuevomensajeC", ""));
        assertEquals(1, avisos.size());
        assertEquals("701", avisos.get(0));
        // There is exactly one notification, on channel "vsattaxi", and that channel's sound is
        // the arpeggio raw resource URI.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Nuevo servicio", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals("vsattaxi", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertEquals("android.resource://com.gallerex.movipdriver/" + R.raw.arpeggio,
                nm.getNotificationChannel("vsattaxi").getSound().toString());

        // The notifications and the C flag are reset so that the next two cases start clean.
        nm.cancelAll();
        prefs().edit().putString("sinuevomensajeC", "").commit();
        // Request 702 arrives while 701 is stored. It is not stored, not broadcast and not
        // notified.
        servicio.onMessageReceived(new RemoteMessage(solicitud("702"), "Otro servicio"));
        esperarLooper();
        assertEquals("701", prefs().getString("miIdRequest", ""));
        assertEquals(1, avisos.size());
        assertEquals(0, shadowOf(nm).size());

        // A chat message during the trip, with the request still stored.
        Map<String, String> chat = new HashMap<>();
        // A message with no IdRequest keeps the stored request and sends no broadcast, yet it sets
        // the flag and still posts a notification.
        chat.put("sinuevomensaje", "1");
        servicio.onMessageReceived(new RemoteMessage(chat, "Nuevo mensaje"));
        esperarLooper();
        assertEquals("1", prefs().getString("sinuevomensajeC", ""));
        assertEquals("701", prefs().getString("miIdRequest", ""));
        assertEquals(1, avisos.size());
        assertEquals("Nuevo mensaje", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }

    /**
     * Runs the tasks already queued on the main looper without moving the clock.
     */
    private static void esperarLooper() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Recomputes in UTC the date string that BackgroundService is expected to store, using the
     * same arithmetic. It is built from a week count, the weekday and a seconds count.
     */
    private static String fechaGps(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        // Subtracts a fixed offset from the Unix seconds, divides by 604800 (the seconds in a
        // week), then subtracts 1.
        long semanas = (ms / 1000 - 315532800L) / 604800 - 1;
        // Seconds since midnight, with 3 taken off.
        int segundos = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND) - 3;
        // Calendar.DAY_OF_WEEK - 1 gives 0 for Sunday through 6 for Saturday, and the seconds are
        // zero-padded to five digits. For example, week 2300, day 2 and 3600 seconds give
        // "2300203600".
        return semanas + String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1) + String.format("%05d", segundos);
    }

    @Test
    public void cadaUbicacionNuevaEsUnaFilaConSemanaDiaYSegundosGps() throws Exception {
        // Makes MenuActivity take the location path in onCreate.
        prefs().edit().putString("localubicacion", "1").commit();
        BackgroundService servicio = Robolectric.setupService(BackgroundService.class);
        // The service is running in the foreground with a notification that has a small icon.
        assertNotNull(shadowOf(servicio).getLastForegroundNotification().getSmallIcon());
        // Routes bindService for BackgroundService to this very instance, so startTracking runs on
        // the service whose listener gets the fixes.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), servicio.onBind(null));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Without the permission, the menu only asks for it and binds nothing.
        assertEquals(AppConstants.LOCATION_REQUEST, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // The grant is applied and the result delivered by hand, which makes the menu bind and
        // start tracking.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        menu.onRequestPermissionsResult(AppConstants.LOCATION_REQUEST,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        esperarLooper();

        // Seconds 4 to 8 of a minute: single-digit seconds are where a wrong pattern shows.
        while (System.currentTimeMillis() / 1000 % 60 < 4 || System.currentTimeMillis() / 1000 % 60 > 8) {
            Thread.sleep(200);
        }
        // Computed just before the first fix. The wait above keeps the minute from changing
        // between this computation and the recording.
        String esperada = fechaGps(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location uno = new Location(LocationManager.GPS_PROVIDER);
        uno.setLatitude(4.4389);
        uno.setLongitude(-75.2322);
        shadowOf(lm).simulateLocation(uno);
        // The main looper clock moves on 600 ms before the second fix.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        Location dos = new Location(LocationManager.GPS_PROVIDER);
        dos.setLatitude(4.4489);
        dos.setLongitude(-75.2422);
        // The second fix carries the current elapsed-realtime time.
        dos.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(dos);
        esperarLooper();

        // Opens "DBmitaxi" at version 5 to read back what the service wrote.
        Cursor c = new mitaxiSQLiteHelper(app, "DBmitaxi", null, 5).getReadableDatabase()
                .rawQuery("SELECT latitude, longitude, date, event, sincro FROM ubicaciones", null);
        // Both fixes are logged, as checked below, but only one row exists: the first fix, with
        // event "31" and sincro "0".
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("4.4389", c.getString(0));
        assertEquals("-75.2322", c.getString(1));
        assertEquals(esperada, c.getString(2));
        assertEquals("31", c.getString(3));
        assertEquals("0", c.getString(4));
        assertEquals(2, ShadowLog.getLogsForTag("LocationListener").stream().filter(l -> l.msg.startsWith("LocationChanged")).count());
    }

    @Test
    public void elServicioDeSocketEnviaLosDatosDelConductor() throws Exception {
        // Logging in first fills the preferences with the driver data that the socket service
        // sends.
        iniciarSesion();
        Robolectric.buildActivity(MenuActivity.class).setup();
        // MenuActivity's onCreate started AppBackgroundService. The test takes that intent and
        // runs the service itself, because nothing else does.
        Intent iniciado = shadowOf(app).getNextStartedService();
        assertEquals(AppBackgroundService.class.getName(), iniciado.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        ServiceController<AppBackgroundService> servicio = Robolectric.buildService(AppBackgroundService.class, iniciado).create().startCommand(0, 1);
        esperar(() -> !backend.usuariosSocket.isEmpty());
        // The service is destroyed once the backend has recorded a socket user.
        servicio.destroy();

        // The first argument is the driver as a map, including the company list. Then come the
        // country and the vehicle type.
        List<Object> datos = backend.usuariosSocket.get(0);
        JSONObject conductor = new JSONObject((Map<?, ?>) datos.get(0));
        assertEquals("17", conductor.getString("Id"));
        assertEquals("Carlos", conductor.getString("FirstName"));
        assertEquals("Rojas", conductor.getString("LastName"));
        assertEquals("carlos.rojas@example.com", conductor.getString("UserId"));
        assertEquals("00", conductor.getJSONArray("Companies").getJSONObject(0).getString("Id"));
        assertEquals("EXAMPLE TAXIS", conductor.getJSONArray("Companies").getJSONObject(0).getString("Name"));
        assertEquals("Colombia", datos.get(1));
        assertEquals("TAXI", datos.get(2));
    }

    @Test
    public void laTramaLlegaAlServidorDeTelemetria() throws Exception {
        // Sends one frame and waits for the telemetry server to receive exactly that text, once.
        new EnviarTrama().SendTrama("$GPRMC,860001,4.4389,-75.2322");
        esperar(() -> backend.tramas.contains("$GPRMC,860001,4.4389,-75.2322"));
        assertEquals(1, backend.tramas.size());
    }

    @Test
    public void alertasMuestraLaListaYElBotonNoEstaHabilitado() throws Exception {
        // The alerts option shows its list with no rows, and its add button only shows a toast.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.btnalertas).performClick();
        esperarLooper();
        ListView lista = menu.findViewById(R.id.LstOpciones);
        assertEquals(View.VISIBLE, lista.getVisibility());
        assertEquals(0, lista.getAdapter().getCount());
        menu.findViewById(R.id.btn_agregar).performClick();
        assertEquals("Opcion no habilitada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laVentanaSosMuestraFechaDireccionYPlaca() {
        CustomInfoWindowAdapter adaptador = new CustomInfoWindowAdapter(LayoutInflater.from(app));
        Marker marcador = new Marker();
        // A marker with no tag gets no custom contents.
        assertNull(adaptador.getInfoContents(marcador));

        // The window shows the seventh argument as the date, the eighth as the address and the
        // sixth as the plate. The second argument is not the date it shows.
        marcador.setTag(new Sos("1", "2026-11-10 12:00", "4.43", "-75.23", "860001", "WXY123",
                "10/11/2026 07:00", "Calle 10 # 4-20", "Carlos", "Rojas", "3001234567"));
        View v = adaptador.getInfoContents(marcador);
        assertEquals("10/11/2026 07:00", ((TextView) v.findViewById(R.id.LblFecha)).getText().toString());
        assertEquals("Calle 10 # 4-20", ((TextView) v.findViewById(R.id.LblGps)).getText().toString());
        assertEquals("WXY123", ((TextView) v.findViewById(R.id.LblPlaca)).getText().toString());
    }
}
