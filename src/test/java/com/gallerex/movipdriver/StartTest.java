/*
 * Starts the app the way the launcher does and checks the login screen. iniciar asks the package
 * manager for the launch intent and builds whatever activity it names. textos walks the view tree
 * depth-first and collects every shown TextView's text, or its hint in brackets when the text is
 * empty. The first test prints those texts, checks the expected ones and draws the laid-out window
 * into a PNG using native graphics. The second checks that empty fields produce their dialog and
 * that nothing reaches the backend.
 */
package com.gallerex.movipdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The start: the manifest's launcher activity, as Android opens it. Prints its texts and writes target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ConBackend {

    private Activity iniciar() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class comes from the manifest by name. asSubclass throws ClassCastException
        // if that class is not an Activity.
        Class<? extends Activity> lanzador = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(lanzador, intent).setup().get();
    }

    private static void textos(View v, List<String> salida) {
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window, so hidden views are left out.
        if (v instanceof TextView && v.isShown()) {
            TextView t = (TextView) v;
            // An empty field lists its hint in brackets: an empty user box with hint Usuario gives
            // "[Usuario]". A null hint would give "[null]".
            salida.add(t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]");
        }
        // Children are visited in index order, so the printed list follows the layout order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i), salida);
            }
        }
    }

    @Test
    public void muestraLaPantallaDeIngreso() throws Exception {
        Activity actividad = iniciar();
        assertTrue(actividad instanceof LoginActivity);
        List<String> salida = new ArrayList<>();
        View raiz = actividad.getWindow().getDecorView();
        textos(raiz, salida);
        for (String t : salida) {
            System.out.println(t);
        }
        assertTrue(salida.containsAll(java.util.Arrays.asList("[Usuario]", "[Contraseña]", "Ingresar", "Registrarse", "¿Olvidó su contraseña?")));

        // Uses the decor view's laid-out size. A size of zero would make createBitmap throw
        // IllegalArgumentException.
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: target/start.png");
    }

    @Test
    public void usuarioOContrasenaVaciosMuestranSuAvisoYNoEnvianNada() throws Exception {
        Activity actividad = iniciar();
        actividad.findViewById(R.id.btnlogin).performClick();
        // An empty user is reported first, before the password is checked.
        assertEquals("Digite usuario", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) actividad.findViewById(R.id.Txtuser)).setText("carlos.rojas@example.com");
        actividad.findViewById(R.id.btnlogin).performClick();
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Digite contraseña", shadowOf(aviso).getMessage());
        assertEquals("Mensaje", shadowOf(aviso).getTitle());
        // Gives any request that was sent by mistake time to reach the backend before checking
        // that none arrived.
        Thread.sleep(300);
        assertTrue(backend.llamadas.isEmpty());
    }
}
