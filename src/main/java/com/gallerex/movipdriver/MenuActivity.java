/*
 * Builds the driver's main menu and starts the background work. Three buttons each put a new
 * fragment into R.id.contenedor and add it to the back stack, and a fourth opens the chat as its
 * own activity. The switch shows the stored "miStatus" and writes "1" or "0" back to
 * "MisPreferencias" each time it is toggled. Every onCreate starts AppBackgroundService. When
 * "localubicacion" is "1", BackgroundService is bound once fine-location permission is held,
 * either at once or from the permission result. Binding calls startTracking, and onDestroy unbinds
 * only a bind that succeeded.
 */
package com.gallerex.movipdriver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.gallerex.movipdriver.alertas.alertasActivity;
import com.gallerex.movipdriver.chat.chatActivity;
import com.gallerex.movipdriver.especial.especialActivity;
import com.gallerex.movipdriver.informes.historialActivity;
import com.gallerex.movipdriver.lib.AppConstants;

/**
 * Menu principal: muestra las opciones en el contenedor, guarda la disponibilidad del vehiculo
 * ("miStatus") e inicia los servicios de socket y de ubicacion.
 */
public class MenuActivity extends AppCompatActivity {

    private Button btnespecial, btnhistorial, btnalertas, btnchat;
    private SwitchCompat swdisponible;
    /**
     * Holds what bindService returned, so onDestroy unbinds only a connection that was really
     * bound. Unbinding one that was never registered makes unbindService throw
     * IllegalArgumentException.
     */
    private boolean ubicacionLigada = false;

    /**
     * Each time the service connects, its binder is cast to
     * BackgroundService.LocationServiceBinder and tracking starts. The disconnect callback does
     * nothing, so tracking is not stopped from this side.
     */
    private final ServiceConnection conexionUbicacion = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((BackgroundService.LocationServiceBinder) service).getService().startTracking();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Declared final so the switch listener can capture it and write to the same preferences
        // file.
        final SharedPreferences P = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

        btnespecial = findViewById(R.id.btnespecial);
        btnhistorial = findViewById(R.id.btnhistorial);
        btnalertas = findViewById(R.id.btnalertas);
        btnchat = findViewById(R.id.btnchat);
        swdisponible = findViewById(R.id.swdisponible);

        // Only the exact string "1" checks the switch, and a missing key falls back to "", which
        // leaves it unchecked. This state is set before the listener is attached, so restoring it
        // does not write the preference again.
        swdisponible.setChecked(P.getString("miStatus", "").equals("1"));
        swdisponible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = P.edit();
                // Stores "1" for available and "0" otherwise. The tests show that a pushed or
                // tapped request is saved only while this value is "1".
                editor.putString("miStatus", isChecked ? "1" : "0");
                // commit writes synchronously, so the new status is on disk before the next
                // incoming message reads it.
                editor.commit();
            }
        });

        btnespecial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh fragment instance, so no state is kept from an earlier
                // visit to the same option.
                mostrarFragment(new especialActivity());
            }
        });
        btnhistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarFragment(new historialActivity());
            }
        });
        btnalertas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarFragment(new alertasActivity());
            }
        });
        btnchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other options, chat opens as a separate activity rather than inside
                // the container.
                startActivity(new Intent(MenuActivity.this, chatActivity.class));
            }
        });

        // Called on every onCreate. Starting a service that is already running only delivers
        // another onStartCommand to it.
        startService(new Intent(this, AppBackgroundService.class));

        //Ubicación local solo si es un smartphone
        if (P.getString("localubicacion", "").equals("1")) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                iniciarUbicacion();
            } else {
                // The answer arrives in onRequestPermissionsResult with
                // AppConstants.LOCATION_REQUEST as its request code. Binding waits until then.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        AppConstants.LOCATION_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is cancelled. Only index 0 is checked because
        // a single permission is requested.
        if (requestCode == AppConstants.LOCATION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            iniciarUbicacion();
        }
    }

    private void iniciarUbicacion() {
        // BIND_AUTO_CREATE creates BackgroundService if it is not running. The result is kept so
        // that onDestroy knows whether to unbind.
        ubicacionLigada = bindService(new Intent(this, BackgroundService.class), conexionUbicacion, Context.BIND_AUTO_CREATE);
    }

    private void mostrarFragment(Fragment fragment) {
        // replace removes whatever fragment is in the container. addToBackStack(null) lets Back
        // restore the previous one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contenedor, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onDestroy() {
        // Skipped when location is off, when permission was never granted, or when the bind
        // failed.
        if (ubicacionLigada) {
            unbindService(conexionUbicacion);
        }
        super.onDestroy();
    }
}
