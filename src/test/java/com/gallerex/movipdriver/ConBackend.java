package com.gallerex.movipdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.BackendTaxi;

/** Runs each test with the stand-in backend up, and waits for the app's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConBackend {

    protected BackendTaxi backend;

    @Before
    public void iniciarBackend() throws Exception {
        backend = new BackendTaxi();
        backend.start();
    }

    @After
    public void detenerBackend() throws Exception {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void esperar(Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condicion.call()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("la condición no se cumplió a tiempo");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    /** Logs the seeded driver in through the login screen, as the driver would. */
    protected void iniciarSesion() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.Txtuser)).setText("carlos.rojas@example.com");
        ((EditText) login.findViewById(R.id.Txtpass)).setText("clave123");
        login.findViewById(R.id.btnlogin).performClick();
        esperar(() -> !prefs().getString("mitoken", "").isEmpty());
    }
}
