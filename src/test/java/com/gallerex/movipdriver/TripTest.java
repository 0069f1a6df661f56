/*
 * Drives the driver menu under Robolectric with a logged-in session. Each test opens the
 * special-trip or trip-history form by clicking a menu button, fills its fields and checks three
 * things: the validation errors, the shared preference keys (miStatus, miEstado, miIdRequest,
 * mitoken) and the REST calls the backend recorded in order. Replies arrive on other threads, so
 * the tests wait with esperar until a condition holds, and they idle the main looper before
 * asserting on late callbacks. The last test builds historialverActivity directly with the
 * backend's trip list and checks its rows and totals.
 */
package com.gallerex.movipdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.movipdriver.informes.DatePickerFragment;
import com.gallerex.movipdriver.informes.historialverActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Special trip, trip history query and trip history view, from the menu, against the stand-in backend. */
public class TripTest extends ConBackend {

    /**
     * Built fresh in each setup, so no test sees another's fragments or started activities.
     */
    private MenuActivity menu;

    @Before
    public void sesion() throws Exception {
        iniciarSesion();
        // Cleared after login so that every later assertion on llamadas counts only the calls the
        // menu and its forms make.
        backend.llamadas.clear();
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Drains the started-activity queue so that later getNextStartedActivity checks, such as
        // the assertNull ones, see only activities a test itself triggers.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // login's start of the menu and the location permission request
        }
    }

    /**
     * Waits until either form's action button is in the view tree: btnSolicitar for the special
     * trip, btn_generar for the history query.
     */
    private void abrir(int boton) throws Exception {
        menu.findViewById(boton).performClick();
        esperar(() -> menu.findViewById(R.id.btnSolicitar) != null || menu.findViewById(R.id.btn_generar) != null);
    }

    private void escribir(int id, String texto) {
        ((EditText) menu.findViewById(id)).setText(texto);
    }

    /**
     * Gives null when the layout has no error set, which the assertNull checks rely on.
     */
    private CharSequence error(int id) {
        return ((TextInputLayout) menu.findViewById(id)).getError();
    }

    /**
     * Fills every field with valid values except the special code, so a test can blank one field
     * or pass a bad code and see a single error.
     */
    private void llenarEspecial(String codigo) {
        escribir(R.id.Txtnom, "Ana");
        escribir(R.id.Txttel, "3009998877");
        escribir(R.id.txtDestino, "Terminal");
        escribir(R.id.txtCodigo, codigo);
    }

    @Test
    public void servicioEspecialPideUbicacionCreaConfirmaYAbordaYVuelveAlMenu() throws Exception {
        ((android.widget.CompoundButton) menu.findViewById(R.id.swdisponible)).setChecked(true);
        // Checking the availability switch is what stores "1" under miStatus, which the special
        // trip form requires.
        assertEquals("1", prefs().getString("miStatus", ""));
        abrir(R.id.btnespecial);
        llenarEspecial("COVID");
        menu.findViewById(R.id.btnSolicitar).performClick();
        // The button is disabled as soon as the request starts, before any reply comes back.
        assertFalse(menu.findViewById(R.id.btnSolicitar).isEnabled());
        // Waits for miEstado to reach "3", the state reached after the on-board reply.
        esperar(() -> "3".equals(prefs().getString("miEstado", "")));

        // The four calls must come in this order: the device lookup, creating the request,
        // confirming it, then boarding.
        assertEquals(Arrays.asList("GET 860001", "POST apprequest", "POST confirmTrip", "POST onBoard"), backend.llamadas);
        // miIdRequest holds the RequestId the apprequest reply returned, so the stored request can
        // be read back with it.
        JSONObject s = backend.solicitudes.get(prefs().getString("miIdRequest", ""));
        assertEquals("A BORDO", s.getString("Estado"));
        assertEquals("Nombre: Ana Tel: 3009998877", s.getString("Observation"));
        assertEquals("Terminal", s.getString("AddressEnd"));
        assertEquals("4.438889", s.getString("LatitudeInitial"));
        assertEquals("17", s.getString("UserId"));
        assertEquals("4925", s.getString("IdClient"));
        assertEquals("860001", s.getString("Device_Id"));
        // Once the trip is on board, the form has been removed from the container, leaving the
        // menu showing.
        assertNull(menu.getSupportFragmentManager().findFragmentById(R.id.contenedor));
    }

    @Test
    public void servicioEspecialRevisaDisponibilidadServicioActivoYCampos() throws Exception {
        abrir(R.id.btnespecial);
        llenarEspecial("COVID");
        menu.findViewById(R.id.btnSolicitar).performClick();
        // With the form valid but miStatus not set to "1", the click only shows this dialog.
        assertEquals("Cambie el estado de su vehículo a Disponible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With the status available but miEstado "2", the second gate, an active service, stops
        // the request.
        prefs().edit().putString("miStatus", "1").putString("miEstado", "2").commit();
        menu.findViewById(R.id.btnSolicitar).performClick();
        assertEquals("Su vehículo ya tiene un servicio activo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        prefs().edit().putString("miEstado", "").commit();
        // Each pair is a field and the TextInputLayout that shows its error; each pass refills the
        // form and then blanks one field.
        int[][] casos = {{R.id.Txtnom, R.id.Tinom}, {R.id.Txttel, R.id.Titel}, {R.id.txtDestino, R.id.TiDestino}};
        String[] errores = {"Error: Digite nombre!", "Error: Digite telefono!", "Error: Digite destino!"};
        for (int i = 0; i < casos.length; i++) {
            llenarEspecial("COVID");
            escribir(casos[i][0], "");
            menu.findViewById(R.id.btnSolicitar).performClick();
            assertEquals(errores[i], error(casos[i][1]).toString());
        }
        // The code check is case sensitive: "covid" is rejected while "COVID" passes.
        llenarEspecial("covid");
        menu.findViewById(R.id.btnSolicitar).performClick();
        assertEquals("Error: Codigo Especial No Valido!", error(R.id.TiCodigo).toString());
        // The name error from the loop is gone, so errors are cleared on each submit.
        assertNull(error(R.id.Tinom));
        // The sleep gives any stray request time to reach the backend before the test asserts that
        // none did.
        Thread.sleep(300);
        assertTrue(backend.llamadas.isEmpty());
    }

    @Test
    public void servicioEspecialFallidoHabilitaElFormulario() throws Exception {
        // The token "vencido" was never issued by a login, so the first authorized call is
        // answered 401 with "Token no válido".
        prefs().edit().putString("miStatus", "1").putString("mitoken", "vencido").commit();
        abrir(R.id.btnespecial);
        llenarEspecial("COVID");
        menu.findViewById(R.id.btnSolicitar).performClick();
        // On failure the form is re-enabled; the test waits on that, not on a preference.
        esperar(() -> menu.findViewById(R.id.btnSolicitar).isEnabled());

        assertEquals("Token no válido", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.spin_kit).getVisibility());
        assertTrue(menu.findViewById(R.id.Txtnom).isEnabled());
        // miEstado is left empty, so no trip state is recorded after a failed request.
        assertEquals("", prefs().getString("miEstado", ""));
    }

    @Test
    public void respuestasQueLleganTrasSalirDeLaPantallaNoCierranLaApp() throws Exception {
        prefs().edit().putString("miStatus", "1").commit();
        abrir(R.id.btnespecial);
        llenarEspecial("COVID");
        // The driver leaves the screen once the trip is confirmed, before the on-board reply.
        SharedPreferences.OnSharedPreferenceChangeListener salir = (p, clave) -> {
            // miEstado "2" means the trip was confirmed; the pop is posted rather than run here
            // because the listener may fire off the main thread.
            if ("2".equals(p.getString("miEstado", ""))) {
                new Handler(Looper.getMainLooper()).post(() -> menu.getSupportFragmentManager().popBackStackImmediate());
            }
        };
        prefs().registerOnSharedPreferenceChangeListener(salir);
        menu.findViewById(R.id.btnSolicitar).performClick();
        // Waits until the backend has the single request marked A BORDO, so the on-board reply is
        // in flight after the form was popped.
        esperar(() -> backend.solicitudes.size() == 1
                && "A BORDO".equals(backend.solicitudes.values().iterator().next().getString("Estado")));
        // The sleep lets the reply reach the app, and idling the main looper runs its callbacks
        // against the detached fragment.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before the history part so a later change to miEstado cannot pop the
        // history form.
        prefs().unregisterOnSharedPreferenceChangeListener(salir);
        assertNull(menu.getSupportFragmentManager().findFragmentById(R.id.contenedor));
        assertFalse(menu.isFinishing());

        abrir(R.id.btnhistorial);
        escribir(R.id.fechaini, "2025-01-01");
        escribir(R.id.fechafin, "2025-01-31");
        View boton = menu.findViewById(R.id.btn_generar);
        // Popping right after the click leaves the history reply to land on a removed fragment;
        // the test waits until the button is enabled again, which shows the reply was handled.
        boton.performClick();
        menu.getSupportFragmentManager().popBackStackImmediate();
        esperar(boton::isEnabled);
        // No history list is started from a form that is gone.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    /**
     * Months are zero-based in DatePickerDialog, so mes 10 gives November: 2026, 10, 10 is written
     * as "2026-11-10".
     */
    private void elegirFecha(int campo, int anio, int mes, int dia) throws Exception {
        menu.findViewById(campo).performClick();
        esperar(() -> menu.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerFragment selector = (DatePickerFragment) menu.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialogo = (DatePickerDialog) selector.getDialog();
        dialogo.updateDate(anio, mes, dia);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing and then waiting until the "datePicker" tag is gone makes the next call wait
        // on a new picker instead of finding this one.
        selector.dismissAllowingStateLoss();
        esperar(() -> menu.getSupportFragmentManager().findFragmentByTag("datePicker") == null);
    }

    @Test
    public void consultaDeHistorialAbreElListadoOAvisaSinDatos() throws Exception {
        abrir(R.id.btnhistorial);
        menu.findViewById(R.id.btn_generar).performClick();
        assertEquals("Error: digite fecha inicial!", error(R.id.tifechaini).toString());
        elegirFecha(R.id.fechaini, 2026, 10, 10);
        assertEquals("2026-11-10", ((EditText) menu.findViewById(R.id.fechaini)).getText().toString());
        menu.findViewById(R.id.btn_generar).performClick();
        // Picking the start date clears its error, and the end date is checked next; llamadas
        // stays empty because nothing is sent until both are set.
        assertNull(error(R.id.tifechaini));
        assertEquals("Error: digite fecha final!", error(R.id.tifechafin).toString());
        assertTrue(backend.llamadas.isEmpty());

        elegirFecha(R.id.fechafin, 2026, 10, 11);
        menu.findViewById(R.id.btn_generar).performClick();
        // The list is started from the reply, so the test waits until an intent is queued.
        esperar(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent listado = shadowOf(menu).getNextStartedActivity();
        assertEquals(historialverActivity.class.getName(), listado.getComponent().getClassName());
        // The whole history reply is passed as the JSON string extra mihistorial; six entries fall
        // in the chosen range.
        assertEquals(6, new JSONObject(listado.getStringExtra("mihistorial")).getJSONArray("Result").length());

        ((EditText) menu.findViewById(R.id.fechaini)).setText("2025-01-01");
        ((EditText) menu.findViewById(R.id.fechafin)).setText("2025-01-31");
        menu.findViewById(R.id.btn_generar).performClick();
        // A range with no trips shows the "Sin Datos" toast and starts no activity.
        esperar(() -> "Sin Datos".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void listadoUneSolicitudYCierreQuitaLosAbiertosYSumaLosTotales() throws Exception {
        // Hands the backend's full trip list to the screen in the same mihistorial form that the
        // history query produces.
        Intent intent = new Intent().putExtra("mihistorial", new JSONObject().put("Result", backend.viajes).toString());
        historialverActivity ver = Robolectric.buildActivity(historialverActivity.class, intent).setup().get();
        ListView lista = ver.findViewById(R.id.LstOpciones);
        // The totals are filled in after the rows are built, so the test waits for them before
        // counting rows.
        esperar(() -> ((TextView) ver.findViewById(R.id.txtvaltotaltotal)).getText().length() > 0);
        // Footer views are subtracted, so only trip rows are counted: two rows, from more entries
        // than that in the list.
        assertEquals(2, lista.getAdapter().getCount() - lista.getFooterViewsCount());

        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("Ana Gómez", texto(fila, R.id.lblnombre));
        assertEquals("2026-11-10 14:00:00", texto(fila, R.id.txtorigenfecha));
        assertEquals("2026-11-10 14:25:00", texto(fila, R.id.txtdestinofecha));
        assertEquals("Dirección no encontrada", texto(fila, R.id.txtorigen));
        assertEquals("Dirección no encontrada", texto(fila, R.id.txtdestino));
        assertEquals("$2,500.00", texto(fila, R.id.txtvaltotal));
        // Row 0 is a free trip: its label is shown, and its $2,500.00 is the whole free total
        // checked at the end.
        assertEquals(View.VISIBLE, fila.findViewById(R.id.lblfgratis).getVisibility());

        fila = lista.getAdapter().getView(1, null, lista);
        assertEquals("Marta Díaz", texto(fila, R.id.lblnombre));
        assertEquals("", texto(fila, R.id.txtdestino));
        // Row 1 has no free label and an empty destination.
        assertEquals(View.GONE, fila.findViewById(R.id.lblfgratis).getVisibility());

        // Both totals carry a leading space, and the free total has a space after the dollar sign.
        assertEquals(" $10,500.00", ((TextView) ver.findViewById(R.id.txtvaltotaltotal)).getText().toString());
        assertEquals(" $ 2,500.00", ((TextView) ver.findViewById(R.id.txtvaltotalgratis)).getText().toString());
    }
}
