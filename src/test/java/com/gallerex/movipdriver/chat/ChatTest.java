/*
 * Opens chatActivity under Robolectric over the app's SQLite database DBmitaxi at version 5. Each
 * test seeds Message rows directly, then checks the list rows, the poll sent through POST appChat,
 * sending through POST appSendChat and quick replies returned by respuestasrapidasActivity. Saved
 * rows are listed first and messages from the server are added after them. Each row shows the
 * driver's own text in textori and other texts in textdes, with a time label on the second line.
 */
package com.gallerex.movipdriver.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gallerex.movipdriver.ConBackend;
import com.gallerex.movipdriver.R;
import com.gallerex.movipdriver.lib.mitaxiSQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Chat and quick replies against the stand-in backend, with the Message table of DBmitaxi. */
public class ChatTest extends ConBackend {

    private SQLiteDatabase db;

    @Before
    public void sesion() throws Exception {
        iniciarSesion();
        // Opening the database under the same name and version as the app means rows inserted here
        // are the ones the activity reads.
        db = new mitaxiSQLiteHelper(RuntimeEnvironment.getApplication(), "DBmitaxi", null, 5).getWritableDatabase();
    }

    /**
     * haceMs sets how long ago the message was sent; origen 0 is not the driver, so these rows
     * show on the textdes side.
     */
    private void guardar(int id, int origen, String texto, long haceMs) {
        ContentValues v = new ContentValues();
        v.put("idMessage", id);
        v.put("origenid", origen);
        v.put("destinoid", 0);
        v.put("textid", texto);
        v.put("fechareg", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(System.currentTimeMillis() - haceMs)));
        v.put("typechat", 1);
        db.insert("Message", null, v);
    }

    /**
     * The WHERE text is appended as given, so callers pass literal conditions.
     */
    private int filas(String where) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM Message WHERE " + where, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    private int llamadas(String llamada) {
        int n = 0;
        // Server threads append to the list while the test counts, so it works on a toArray
        // snapshot rather than iterating the synchronized list without its lock.
        for (String l : backend.llamadas.toArray(new String[0])) {
            if (l.equals(llamada)) n++;
        }
        return n;
    }

    /** The text the row at that position shows: own messages in textori, the others in textdes. */
    private static String fila(ListView lista, int posicion, int visible) {
        // A null convertView makes the adapter build a fresh row for the position.
        View v = lista.getAdapter().getView(posicion, null, lista);
        int oculto = visible == R.id.textori ? R.id.textdes : R.id.textori;
        // Checking both sides confirms the row chose the expected side, not only that the text is
        // present somewhere.
        assertEquals(View.VISIBLE, v.findViewById(visible).getVisibility());
        assertEquals(View.GONE, v.findViewById(oculto).getVisibility());
        return ((EditText) v.findViewById(visible)).getText().toString();
    }

    @Test
    public void muestraLoGuardadoYLuegoLosMensajesDelServidorUnaVezCadaUno() throws Exception {
        guardar(400, 0, "Guardado antes", 0);
        ActivityController<chatActivity> pantalla = Robolectric.buildActivity(chatActivity.class).setup();
        chatActivity chat = pantalla.get();
        ListView lista = chat.findViewById(R.id.LstOpciones);
        // The saved row is shown at once, before any server reply.
        assertTrue(fila(lista, 0, R.id.textdes).startsWith("Guardado antes"));

        // Two server messages are added after the saved one, giving three rows.
        esperar(() -> lista.getAdapter().getCount() == 3);
        assertTrue(fila(lista, 1, R.id.textdes).startsWith("Buenos días, ¿está disponible?"));
        assertTrue(fila(lista, 2, R.id.textori).startsWith("Sí, en camino"));

        // Setting sinuevomensajeC to "1" and advancing the main looper 4 seconds triggers a second
        // poll; the poll clears the flag back to "".
        prefs().edit().putString("sinuevomensajeC", "1").commit();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        esperar(() -> llamadas("POST appChat") == 2 && lista.getAdapter().getCount() == 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("sinuevomensajeC", ""));
        // After two polls each server message is stored once, and the list still has three rows,
        // so repeated messages are not duplicated.
        assertEquals(1, filas("idMessage = 501"));
        assertEquals(1, filas("idMessage = 502"));
        assertEquals(3, filas("1 = 1"));

        // Once the screen is closed, the poll stops.
        pantalla.pause().stop().destroy();
        prefs().edit().putString("sinuevomensajeC", "1").commit();
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        // After destroy, 8 seconds pass with the flag still "1", so no further poll ran.
        assertEquals("1", prefs().getString("sinuevomensajeC", ""));
    }

    /**
     * Volley starts NetworkDispatcher threads for each request queue it starts, so an unchanged
     * count shows a send did not start another queue.
     */
    private static long hilosDeVolley() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void enviarMuestraElTextoYCambiaElIdTemporalPorElDelServidor() throws Exception {
        chatActivity chat = Robolectric.buildActivity(chatActivity.class).setup().get();
        ListView lista = chat.findViewById(R.id.LstOpciones);
        esperar(() -> lista.getAdapter().getCount() == 2);
        long hilos = hilosDeVolley();

        // Clicking with the text empty sends nothing; llamadas later shows a single appSendChat.
        chat.findViewById(R.id.chatbutton).performClick();
        EditText texto = chat.findViewById(R.id.chattext);
        texto.setText("Llego en 5 minutos");
        chat.findViewById(R.id.chatbutton).performClick();
        assertEquals("", texto.getText().toString());
        Messagechat enviado = (Messagechat) lista.getAdapter().getItem(2);
        // The row is added at once with a temporary id of eight digits.
        assertEquals(8, String.valueOf(enviado.getid()).length());
        assertTrue(fila(lista, 2, R.id.textori).startsWith("Llego en 5 minutos"));

        esperar(() -> filas("textid = 'Llego en 5 minutos'") == 1);
        assertEquals(1, llamadas("POST appSendChat"));
        // Index 3 is the message appended by appSendChat after the entries the messages array
        // already held; its id replaces the temporary one in the same row, so the count stays
        // three.
        int id = backend.mensajes.getJSONObject(3).getInt("id");
        assertEquals(Integer.valueOf(id), enviado.getid());
        assertEquals(1, filas("idMessage = " + id));
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals(hilos, hilosDeVolley());
    }

    @Test
    public void respuestaRapidaElegidaSeEnviaYAtrasNoEnviaNada() throws Exception {
        chatActivity chat = Robolectric.buildActivity(chatActivity.class).setup().get();
        chat.findViewById(R.id.fotobutton).performClick();
        Intent pedido = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(respuestasrapidasActivity.class.getName(), pedido.getComponent().getClassName());

        respuestasrapidasActivity atras = Robolectric.buildActivity(respuestasrapidasActivity.class, pedido).setup().get();
        // Back ends the picker with RESULT_CANCELED; passing that result to the chat sends
        // nothing.
        atras.findViewById(R.id.buttonatras).performClick();
        assertTrue(atras.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(atras).getResultCode());
        shadowOf(chat).receiveResult(pedido, shadowOf(atras).getResultCode(), shadowOf(atras).getResultIntent());

        respuestasrapidasActivity r = Robolectric.buildActivity(respuestasrapidasActivity.class, pedido).setup().get();
        ListView opciones = r.findViewById(R.id.LstOpciones);
        // Position 6 returns "Problema" as the result extra, which the chat then sends like typed
        // text.
        opciones.performItemClick(null, 6, 6);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertEquals("Problema", shadowOf(r).getResultIntent().getStringExtra("result"));
        shadowOf(chat).receiveResult(pedido, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());

        esperar(() -> filas("textid = 'Problema'") == 1);
        // One send in total confirms the cancelled result sent nothing.
        assertEquals(1, llamadas("POST appSendChat"));
    }

    @Test
    public void laHoraDelMensajeDiceAhoraMinutosHorasOElMesEnEspanol() throws Exception {
        // Ages 20 s, 90 s, 5 min and 3 h give "Ahora", "1 minuto" (90 s rounds down), "5 minutos"
        // and "3 horas".
        guardar(1, 0, "a", 20_000);
        guardar(2, 0, "b", 90_000);
        guardar(3, 0, "c", 5 * 60_000);
        guardar(4, 0, "d", 3 * 3600_000);
        // This row has no origen, destino or typechat and a fixed past date, so it shows the month
        // label instead of an age.
        ContentValues v = new ContentValues();
        v.put("idMessage", 5);
        v.put("textid", "e");
        v.put("fechareg", "2026-01-05T10:00:00.000Z");
        db.insert("Message", null, v);
        chatActivity chat = Robolectric.buildActivity(chatActivity.class).setup().get();
        ListView lista = chat.findViewById(R.id.LstOpciones);

        String[] esperado = {"Ahora", "1 minuto", "5 minutos", "3 horas"};
        for (int i = 0; i < esperado.length; i++) {
            assertEquals(esperado[i], fila(lista, i, R.id.textdes).split("\n")[1]);
        }
        String mes = fila(lista, 4, R.id.textdes).split("\n")[1];
        assertTrue(mes, mes.startsWith("Ene"));
        // The month is written in Spanish ("Ene"), not in the English form "Jan 05".
        assertNotEquals("Jan 05", mes);
    }
}
