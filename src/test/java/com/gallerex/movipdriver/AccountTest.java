/*
 * Drives the account screens through their real views against a backend that ConBackend starts for
 * each test, checking what ends up in "MisPreferencias", in Firebase topics, in toasts and
 * dialogs, and in backend records. It covers a good login and a rejected one, and a saved session
 * that skips the form. It also covers a tapped request notification, registration field checks and
 * sending, a duplicate email, and forgot-password.
 */
package com.gallerex.movipdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Log in, stay logged in, a tapped notification, register and forgot password, against the stand-in backend. */
public class AccountTest extends ConBackend {

    /**
     * Sets the text of the EditText with the given id on the given activity.
     */
    private static void escribir(android.app.Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** Opens a screen from the login screen's button, as the driver does. */
    private static <T extends android.app.Activity> T abrirDesdeLogin(int boton, Class<T> clase) {
        // The next line clicks the button as a driver would. The intent LoginActivity then starts
        // is used to build the target screen, so it gets the same extras the app would pass.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(boton).performClick();
        return Robolectric.buildActivity(clase, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static String ultimoAviso() {
        // Assumes some AlertDialog has already been shown; otherwise getLatestAlertDialog has
        // nothing to return.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginGuardaLaSesionSuscribeLosTemasYAbreElMenu() throws Exception {
        // Cleared first so the ordered check below sees only the topics this login subscribes.
        FirebaseMessaging.getInstance().temas.clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.Txtuser, "carlos.rojas@example.com");
        escribir(login, R.id.Txtpass, "clave123");
        login.findViewById(R.id.btnlogin).performClick();
        // A non-empty "mitoken" marks that the login reply has been handled. The other session
        // keys are checked only after that.
        esperar(() -> !prefs().getString("mitoken", "").isEmpty());

        assertEquals("17", prefs().getString("miId", ""));
        assertEquals("860001", prefs().getString("miDevice_Id", ""));
        assertEquals("WXY123", prefs().getString("miPlate", ""));
        assertEquals("1", prefs().getString("localubicacion", ""));
        // Order matters: the device id first, then the driver id with "c1" appended, then the
        // company.
        assertEquals(Arrays.asList("860001", "17c1", "empresa1"), Arrays.asList(FirebaseMessaging.getInstance().temas.toArray()));
        assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRechazadoMuestraElMensajeDelServidor() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.Txtuser, "carlos.rojas@example.com");
        escribir(login, R.id.Txtpass, "otra");
        login.findViewById(R.id.btnlogin).performClick();
        // The button is disabled while the request is in flight, and the rejection enables it
        // again.
        assertFalse(login.findViewById(R.id.btnlogin).isEnabled());
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btnlogin).isEnabled());
        assertTrue(login.findViewById(R.id.btnregister).isEnabled());
        // A rejected login stores no session and opens no screen.
        assertEquals("", prefs().getString("mitoken", ""));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void sesionGuardadaGuardaElTokenPushYAbreElMenu() {
        // A stored "miId" alone is enough for LoginActivity to skip the form and open the menu.
        prefs().edit().putString("miId", "17").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertFalse(prefs().getString("mitokenfirebase", "").isEmpty());
        assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificacionTocadaGuardaLaSolicitudSoloSiEstaDisponibleYLibre() {
        Intent intent = new Intent();
        // Each extra gets the value key + "-valor", so each assertion can tell which extra was
        // copied into which preference.
        for (String k : new String[]{"FirstName", "LastName", "Country", "IdClient", "Email", "PhoneNumber",
                "AddressInitial", "LatitudeInitial", "LongitudeInitial", "AddressEnd", "LongitudeEnd", "LatitudeEnd"}) {
            intent.putExtra(k, k + "-valor");
        }
        intent.putExtra("IdRequest", "900");
        // "miStatus" is not "1" here, so the request is not stored.
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        assertEquals("", prefs().getString("miIdRequest", ""));

        prefs().edit().putString("miStatus", "1").commit();
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        assertEquals("900", prefs().getString("miIdRequest", ""));
        assertEquals("AddressEnd-valor", prefs().getString("miAddressEnd", ""));
        assertEquals("LatitudeEnd-valor", prefs().getString("miLatitudeEnd", ""));
        // Storing a request also sets "miEstado" to "1".
        assertEquals("1", prefs().getString("miEstado", ""));

        // A second request, 901, arrives while 900 is still stored and leaves it unchanged.
        intent.putExtra("IdRequest", "901");
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        assertEquals("900", prefs().getString("miIdRequest", ""));
    }

    @Test
    public void registroRevisaLosCamposEnOrdenYEnviaDesdeElMenu() throws Exception {
        registrarActivity r = abrirDesdeLogin(R.id.btnregister, registrarActivity.class);
        // These are three parallel arrays. On pass i, every field from i onward is still empty, so
        // the click must show avisos[i] before field i is filled. This proves the fields are
        // checked in this order.
        int[] campos = {R.id.Txtuser, R.id.Txtidentif, R.id.Txtnombre, R.id.Txtnombre2, R.id.Txttelefono};
        String[] avisos = {"Digite correo", "Digite identificacion", "Digite nombre", "Digite apellidos", "Digite telefono"};
        String[] valores = {"nuevo@example.com", "1234", "Pedro", "Pérez", "3110000000"};
        for (int i = 0; i < campos.length; i++) {
            r.findViewById(R.id.btnRegister).performClick();
            assertEquals(avisos[i], ultimoAviso());
            escribir(r, campos[i], valores[i]);
        }
        // None of the failed checks reached the backend.
        assertTrue(backend.llamadas.isEmpty());

        // Sending happens from the options-menu item mybutton. The screen finishing is the sign
        // that the reply was handled.
        shadowOf(r).clickMenuItem(R.id.mybutton);
        esperar(r::isFinishing);
        assertEquals("Uno de nuestros asesores se contactará con usted, para la activación de su cuenta", ShadowToast.getTextOfLatestToast());
        // The backend holds one driver to begin with, so the new driver is at index 1 and is
        // stored as inactive.
        assertEquals(2, backend.conductores.length());
        assertEquals("Pedro", backend.conductores.getJSONObject(1).getString("FirstName"));
        assertFalse(backend.conductores.getJSONObject(1).getBoolean("Active"));
    }

    @Test
    public void registroDeUnCorreoExistenteMuestraElMensaje() throws Exception {
        registrarActivity r = abrirDesdeLogin(R.id.btnregister, registrarActivity.class);
        // This email belongs to the driver the backend already holds, so the backend refuses it.
        escribir(r, R.id.Txtuser, "carlos.rojas@example.com");
        escribir(r, R.id.Txtidentif, "1");
        escribir(r, R.id.Txtnombre, "Carlos");
        escribir(r, R.id.Txtnombre2, "Rojas");
        escribir(r, R.id.Txttelefono, "1");
        r.findViewById(R.id.btnRegister).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("El correo ya está registrado", ShadowToast.getTextOfLatestToast());
        // After the refusal the button is usable again and the screen stays open.
        assertTrue(r.findViewById(R.id.btnRegister).isEnabled());
        assertFalse(r.isFinishing());
    }

    @Test
    public void olvidoAvisaPorCorreoOQueNoEstaRegistrado() throws Exception {
        olvidoActivity o = abrirDesdeLogin(R.id.btnolvido, olvidoActivity.class);
        // An empty email is caught by a dialog before any request is sent.
        o.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Digite correo", ultimoAviso());

        escribir(o, R.id.Txtuser, "nadie@example.com");
        o.findViewById(R.id.btnEnviar).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario no se encuentra registrado", ShadowToast.getTextOfLatestToast());
        assertFalse(o.isFinishing());

        // A registered email gets the check-your-mail toast and the screen closes.
        escribir(o, R.id.Txtuser, "carlos.rojas@example.com");
        o.findViewById(R.id.btnEnviar).performClick();
        esperar(o::isFinishing);
        assertEquals("Por favor revisa tu correo!", ShadowToast.getTextOfLatestToast());
    }
}
