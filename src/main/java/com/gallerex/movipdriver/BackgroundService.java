/*
 * Foreground service that records GPS fixes into the local SQLite table "ubicaciones". A client
 * binds through LocationServiceBinder, gets the instance and calls startTracking. That registers a
 * GPS listener whose onLocationChanged turns each fix into a row keyed by a time string from
 * devSemDiaHora. A row is skipped when one with the same key already exists. stopTracking and
 * onDestroy unregister the listener.
 */
package com.gallerex.movipdriver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.gallerex.movipdriver.lib.mitaxiSQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BackgroundService extends Service {

    private NotificationManager notificationManager;
    private final String TAG = "BackgroundService";

    private LocationManager mLocationManager;

    /**
     * Minimum time between GPS updates in milliseconds, passed to requestLocationUpdates.
     */
    private final int LOCATION_INTERVAL = 500;
    /**
     * Minimum movement in metres between GPS updates.
     */
    private final int LOCATION_DISTANCE = 10;

    private final LocationServiceBinder binder = new LocationServiceBinder();
    private LocationListener mLocationListener;

    public BackgroundService() {
    }

    /**
     * Builds the row key as weeks since 1980-01-01 UTC minus one, then a day-of-week digit, then
     * the UTC seconds of the day zero-padded to five digits. Returns an empty string if parsing
     * fails.
     */
    private String devSemDiaHora(){
        String sdiadasemana="",sdevSemHoraConv="";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Formatting and reparsing with a seconds-only pattern drops the milliseconds, so the
            // week count is computed from whole seconds.
            Date fechactual = sdf.parse(sdf.format(new Date()));

            Date fechadev = sdf.parse("1980-01-01 00:00:00Z");

            // Integer division floors before the minus one; a moment exactly ten weeks after the
            // reference gives 9.
            long semanasdesde1980 = ((fechactual.getTime() - fechadev.getTime()) / 1000) / 60 / 60 / 24 / 7 - 1;//Semanas desde el 1 de enero de 1980, menos una
            sdiadasemana = diadelasemana(fechactual);

            SimpleDateFormat sdfhora = new SimpleDateFormat("HH:mm:ss");
            sdfhora.setTimeZone(TimeZone.getTimeZone("UTC"));
            String horaactual = sdfhora.format(new Date());

            Integer horas=Integer.parseInt(horaactual.substring(0, 2));
            if (horas<0) horas=0;
            Integer minutos=Integer.parseInt(horaactual.substring(3, 5));
            if (minutos<0) minutos=0;
            // Three is taken from the seconds field only and clamped at zero. At 10:20:01 this
            // gives 0, not -2, so the total is 37200 rather than 37198.
            Integer segundos=Integer.parseInt(horaactual.substring(6, 8))-3;//Resto 3 segundos.
            if (segundos<0) segundos=0;
            Integer horasenseg=(horas*60)*60;
            Integer minutosenseg=minutos*60;

            Integer hora=horasenseg+minutosenseg+segundos;

            String sdevSemHora=String.valueOf(hora);
            // The largest possible total is 86396, so padding with %5s and turning spaces into
            // zeros always yields five digits. For example, 3607 becomes "03607".
            sdevSemHora=String.format("%5s", sdevSemHora).replace(' ', '0');

            // The week count has no fixed width, so only the last six characters have fixed
            // positions: one day digit followed by five second digits.
            sdevSemHoraConv=semanasdesde1980+sdiadasemana+sdevSemHora;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return sdevSemHoraConv;

    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives a
     * single digit from 0 to 6.
     */
    private String diadelasemana(Date date) {
        Calendar fecha = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        fecha.setTime(date);
        return String.valueOf((fecha.get(Calendar.DAY_OF_WEEK)-1));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning the binder lets a bound client call getService() and then startTracking().
        return binder;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // Foreground start happens only on API 26 and above; getNotification returns null below
        // that and is not called there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(12345678, getNotification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is only set once startTracking has run, so a service that never tracked
        // skips the removal. Errors from removeUpdates are logged and ignored.
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (Exception ex) {
                Log.i(TAG, "fail to remove location listners, ignore", ex);
            }
        }
    }

    private void initializeLocationManager() {
        // Created lazily once and reused by later startTracking calls.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public void startTracking() {
        initializeLocationManager();

        // Each call builds a new listener and stores it in the field, and onDestroy later removes
        // the one held there.
        mLocationListener = new LocationListener(LocationManager.GPS_PROVIDER);

        try {
            // If location permission is missing or the provider is unknown, the exception is
            // swallowed and tracking silently does not start.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LOCATION_INTERVAL,
                    LOCATION_DISTANCE,
                    mLocationListener);

        } catch (SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }
    }

    public void stopTracking() {
        // Calls onDestroy directly to remove the location listener. This does not stop the service
        // itself.
        this.onDestroy();
    }

    public class LocationServiceBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    private class LocationListener implements android.location.LocationListener {
        private Location lastLocation = null;
        private final String TAG = "LocationListener";
        /**
         * Starts as an empty Location for the provider and is replaced by each real fix.
         */
        private Location mLastLocation;

        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
            Log.i(TAG, "LocationListner: " + mLastLocation);
        }

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation=location;

            // The key has one-second resolution, so a second fix inside the same UTC second yields
            // the same key. The lookup below then skips it.
            String fechactual=devSemDiaHora();


            Log.d("MI APP","MI latB "+mLastLocation.getLatitude());
            Log.d("MI APP","MI lonB "+mLastLocation.getLongitude());


            //SQLite
            //Abrimos la base de datos 'DBmitaxi' en modo escritura
            mitaxiSQLiteHelper usdbh =
                    new mitaxiSQLiteHelper(getApplicationContext(), "DBmitaxi", null, 5);

            // A helper at schema version 5 is opened on every fix and closed at the end of the
            // callback.
            final SQLiteDatabase db = usdbh.getWritableDatabase();

                //Verificamos que no exista ya una ubicación con esta fecha
                Cursor ubicacion = db.rawQuery("SELECT * FROM ubicaciones WHERE date = '"+fechactual+"'", null);
                // moveToFirst returns false when the query found no row with this date key, which
                // is the only case that inserts.
                if(!ubicacion.moveToFirst()) {

                    ContentValues nuevoRegistro = new ContentValues();
                    nuevoRegistro.put("latitude", mLastLocation.getLatitude());
                    nuevoRegistro.put("longitude", mLastLocation.getLongitude());
                    // Speed, course and altitude are stored as constant strings rather than taken
                    // from the fix, as are the event and sincro values below.
                    nuevoRegistro.put("speed", "0");
                    nuevoRegistro.put("course", "0");
                    nuevoRegistro.put("altitude", "0");
                    nuevoRegistro.put("date", fechactual);
                    nuevoRegistro.put("event", "31");
                    nuevoRegistro.put("sincro", "0");

                    db.insert("ubicaciones", null, nuevoRegistro);
                }
                // Closed whether or not a row was inserted; closing the helper also closes the
                // database obtained from it.
                ubicacion.close();
                usdbh.close();

            Log.i(TAG, "LocationChanged: " + location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + status);
        }
    }

    private Notification getNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "channel_01";
            String CHANNEL_ONE_NAME = "My Channel";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            // Creating a channel with an id that already exists does not add a second channel, so
            // calling this on every onCreate is harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setAutoCancel(true);
            return builder.build();
        }
        return null;
    }
}
