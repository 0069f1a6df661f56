/*
 * Shows one chat conversation using a local SQLite table Message, a server reached through Volley,
 * and an in-memory list datos that feeds the ListView. On start it shows the stored rows with
 * loadArray and asks the server for messages with getArray, whose reply procesarRespuestaChat
 * stores before reloading. A Handler poll repeats the fetch every 4 seconds, but only while the
 * preference sinuevomensajeC is "1". Sending adds the message to datos at once under a random
 * numeric id and posts it; procesarRespuestaSendChat then swaps in the server id and saveMessage
 * stores the row. datos is only appended to, and each reload skips ids already present.
 */
package com.gallerex.movipdriver.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallerex.movipdriver.R;
import com.gallerex.movipdriver.lib.mitaxiSQLiteHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class chatActivity extends AppCompatActivity {

    String MIURL;
    String TOKEN;
    SharedPreferences prefs;

    private ArrayAdapter<Messagechat> adapter;
    private Boolean miprimeravez = false;
    /**
     * Shared by the adapter, loadArray and sendText; entries are appended and never removed, and
     * ids must stay unique because loadArray uses them to skip rows it already holds.
     */
    private ArrayList<Messagechat> datos = new ArrayList<>();
    /**
     * Runs the poll on the main thread, so the adapter and datos are touched only from the UI
     * thread.
     */
    final Handler handler = new Handler();
    Runnable runnableCode;

    private ImageButton buttonatras;
    private Button chatbutton;
    private Button fotobutton;
    private EditText chattext;
    private TextView textView1;
    //Formulario Loading
    private LinearLayout loadingview;
    private ListView LstOpciones;

    //Request Queue
    private RequestQueue requestchat;

    /**
     * Request code that ties the quick-replies screen's result back to onActivityResult.
     */
    int LAUNCH_SECOND_ACTIVITY = 1;

    /**
     * Row views for a message: textori is used for the user's own messages and textdes for
     * received ones.
     */
    static class ViewHolder {
        EditText textori;
        EditText textdes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        prefs = this.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        MIURL = prefs.getString("urlmainkey", "");
        TOKEN = prefs.getString("tokenkey", "");

        buttonatras = this.findViewById(R.id.buttonatras);
        textView1 = this.findViewById(R.id.textView1);
        chattext = this.findViewById(R.id.chattext);
        chatbutton = this.findViewById(R.id.chatbutton);
        fotobutton = this.findViewById(R.id.fotobutton);
        loadingview = this.findViewById(R.id.loadingview);
        LstOpciones = this.findViewById(R.id.LstOpciones);

        // The adapter reads datos directly, so every add or id change needs notifyDataSetChanged
        // to show.
        adapter = new AdaptadorMessagechat(this);
        LstOpciones.setAdapter(adapter);

        buttonatras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatActivity.this.finish();
            }
        });
        chatbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String miTexto = chattext.getText().toString();

                // Empty input sends nothing; whitespace-only text is still sent.
                if(!miTexto.isEmpty()){
                    sendText(miTexto);
                }

            }
        });

        fotobutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(chatActivity.this, respuestasrapidasActivity.class);
                startActivityForResult(intent, LAUNCH_SECOND_ACTIVITY);
            }
        });



        // loadArray shows cached rows right away, while getArray's network reply arrives later and
        // triggers its own reload through procesarRespuestaChat.
        getArray();
        loadArray();

        runnableCode = new Runnable() {
            @Override
            public void run() {

                // The flag is expected to be set to "1" elsewhere when a new message arrives; any
                // other value, including the empty default, skips the fetch.
                String sinmensaje = prefs.getString("sinuevomensajeC","");
                if(sinmensaje.equals("1")){

                    // We need an Editor object to make preference changes.
                    SharedPreferences.Editor editor = prefs.edit();
                    // The flag is cleared with a synchronous commit before fetching, so a flag set
                    // while the request is in flight triggers another fetch on a later tick
                    // instead of being lost.
                    editor.putString("sinuevomensajeC", "");
                    editor.commit();

                    getArray();
                }
                // The runnable reposts itself every 4000 ms; the first check runs at once through
                // handler.post below.
                handler.postDelayed(this, 4000);
            }
        };
        handler.post(runnableCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The poll stops with the screen.
        handler.removeCallbacks(runnableCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == LAUNCH_SECOND_ACTIVITY) {
            if(resultCode == RESULT_OK) {
                // The quick-replies screen returns the chosen text under "result", and it is sent
                // like typed text.
                String result=data.getStringExtra("result");
                sendText(result);
            }
        }
    }

    /**
     * Reads every stored message in ascending idMessage order and appends those whose id is not
     * yet in datos, so repeated calls never duplicate entries. New rows go at the end of the list,
     * not into id order among existing entries. The duplicate check scans datos linearly for each
     * row.
     */
    private void loadArray(){
        // Same database name and version as every other open in this class; each call opens its
        // own helper and closes it before returning.
        mitaxiSQLiteHelper usdbh = new mitaxiSQLiteHelper(this, "DBmitaxi", null, 5);
        //Abriendo Base de Datos
        SQLiteDatabase db = usdbh.getWritableDatabase();
        String selectQuery = "SELECT idMessage,origenid ,destinoid, textid ,fechareg , typechat FROM Message ORDER BY idMessage ASC ";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Integer miId = cursor.getInt(0);
                Integer miorigenid = cursor.getInt(1);
                Integer midestinoid = cursor.getInt(2);
                String textid = cursor.getString(3);
                String fechareg = cursor.getString(4);
                Integer typechat = cursor.getInt(5);
                Boolean echeck=false;
                Integer tsize = datos.size();

                for(int i=0; i< tsize; i++) {
                    if(datos.get(i).getid().equals(miId))
                        echeck=true;
                }

                if(!echeck) {
                    datos.add(new Messagechat(miId, miorigenid, midestinoid, textid, fechareg, typechat));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        usdbh.close();
        // Runs even when no row was added, so a changed id is also redrawn.
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts the user's id to the "appChat" endpoint with a bearer token and hands the JSON reply
     * to procesarRespuestaChat. On error it shows the "Message" field of a JSON error body, or a
     * generic connection toast otherwise. The request runs asynchronously, so nothing on screen
     * changes before the reply.
     */
    private void getArray(){
        SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        String mitoken=prefs.getString("mitoken","");
        String midomicilio=prefs.getString("urlmain","");

        String miId=prefs.getString("miId","");

        // The queue is created once and reused by every poll and send.
        if(requestchat==null){
            requestchat = Volley.newRequestQueue(getApplicationContext());
        }

        // The endpoint path is appended directly to the stored base URL, so that URL must end with
        // a separator.
        String micarpeta="appChat";
        String murl = midomicilio + micarpeta;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, murl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            procesarRespuestaChat(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error)  {
                        try {
                            String auxJson = error.getMessage();
                            // When no response body was available, getMessage can be null; the
                            // resulting NullPointerException is caught by the outer catch, which
                            // shows the generic toast.
                            if (auxJson.isEmpty() == false) {
                                //Obtiene Error
                                try {
                                    JSONObject jObj = new JSONObject(auxJson);
                                    String mensajeError = jObj.getString("Message");
                                    Toast.makeText(chatActivity.this, mensajeError, Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(chatActivity.this, "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(chatActivity.this, "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // Replaces the error with one whose message is the raw response body, decoded with
                // the charset from the response headers, so onErrorResponse can parse it as JSON.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String body;
                    try {
                        body = new String(volleyError.networkResponse.data,HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        return new VolleyError(e.getMessage());
                    }
                    return new VolleyError(body);
                }
                // With no response body (for example a timeout), the original error is passed on
                // unchanged.
                return volleyError;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final Map<String, String> miparam = new HashMap<String, String>();

                miparam.put("miId", miId);

                return miparam;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/x-www-form-urlencoded");
                headers.put("Authorization", "Bearer " + mitoken);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Allows up to 50 seconds per attempt, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestchat.add(stringRequest);
    }

    /**
     * For each record in the reply's "Data" array, inserts a row into Message unless a row with
     * that idMessage already exists, so repeated polls that return the same messages store each
     * one once. loadArray runs at the end even when the array is empty or a JSONException stops
     * the loop, so records stored before the failure are still shown.
     */
    private void procesarRespuestaChat(JSONObject response) {
        try {
            JSONArray miarray = response.getJSONArray("Data");

            int micontar = miarray.length();

            if(micontar>0){

                for(int i=0; i< miarray.length(); i++) {

                    JSONObject rec = miarray.getJSONObject(i);

                    Integer miId =  rec.getInt("id");
                    Integer origenid = rec.getInt("origenid") ;
                    Integer destinoid = rec.getInt("destinoid");
                    String textid = rec.getString("textid");
                    String fechareg = rec.getString("fechareg");
                    Integer typechat = rec.getInt("typechat");
                    // A helper is opened and closed for every record, so each record's check and
                    // insert is complete before the next one starts.
                    mitaxiSQLiteHelper usdbh = new mitaxiSQLiteHelper(this, "DBmitaxi", null, 5);
                    //Abriendo Base de Datos
                    SQLiteDatabase db = usdbh.getWritableDatabase();
                    String selectQuery = "SELECT * FROM Message WHERE idMessage = '"+miId+"'";
                    Cursor cursor = db.rawQuery(selectQuery, null);

                    if (cursor.moveToFirst()) {
                        //No Hace Nada Existe
                    }
                    else{

                        //Insertando nuevo Registro Message
                        ContentValues registromessage = new ContentValues();

                        registromessage.put("idMessage", miId);
                        registromessage.put("origenid", origenid);
                        registromessage.put("destinoid", destinoid);
                        registromessage.put("textid", textid);
                        registromessage.put("fechareg", fechareg);
                        registromessage.put("typechat", typechat);

                        //Insertando Registros en la tabla Message
                        db.insert("Message", null, registromessage);
                    }
                    cursor.close();
                    usdbh.close();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadArray();
    }

    /**
     * Builds a string of len random digits from 1 to 9. Because zero is never used, the string has
     * no leading zero, so String.valueOf(Integer.parseInt(s)) gives back exactly s.
     * procesarRespuestaSendChat relies on this to match the server's echoed token. With len 8 the
     * largest value, 99999999, fits in an int.
     */
    public static String randomString(int len){
        final String AB = "123456789";
        Random rnd = new Random();

        StringBuilder sb = new StringBuilder(len);
        for(int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));

        return sb.toString();
    }

    /**
     * Shows the message at once under a temporary id, then posts it to "appSendChat" with the same
     * token, so the server's reply can be matched back to the entry. If the send fails, the entry
     * keeps its temporary id in datos and is not written to the database.
     */
    private void sendText(String mixtext){
        //limpio componentes
        chattext.setText("");
        //Obtengo hora
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The 'Z' is a quoted literal, so the time is written in the device's default time zone;
        // the adapter parses it with the same pattern and zone.
        String match_reg_date = formatter.format(new Date());
        //Genero Token de Texto
        String tokentexto=randomString(8);
        //Obtengo Preferencias
        SharedPreferences prefs = getSharedPreferences("MisPreferencias",Context.MODE_PRIVATE);
        String mitoken=prefs.getString("mitoken","");
        String midomicilio=prefs.getString("urlmain","");
        String miId=prefs.getString("miId","");

        // miId must parse as an integer, or parseInt throws before anything is sent. The receiver
        // id is 0 and the type is 1, matching the destinoid "0" posted below.
        datos.add(new Messagechat(Integer.parseInt(tokentexto),Integer.parseInt(miId),0, mixtext, match_reg_date, 1));
        adapter.notifyDataSetChanged();

        String murl=midomicilio+"appSendChat";
        // Sends use the same queue as the fetches.
        if(requestchat==null){
            requestchat = Volley.newRequestQueue(getApplicationContext());
        }

        StringRequest postRequest = new StringRequest(Request.Method.POST, murl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            procesarRespuestaSendChat(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)  {
                        //When there is a error response, catch and handle the error below.

                        try {
                            String auxJson = error.getMessage();
                            if (auxJson.isEmpty() == false) {
                                //Obtiene Error
                                try {
                                    JSONObject jObj = new JSONObject(auxJson);
                                    String mensajeError = jObj.getString("Message");
                                    Toast.makeText(chatActivity.this, mensajeError, Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(chatActivity.this, "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(chatActivity.this, "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String body;
                    try {
                        body = new String(volleyError.networkResponse.data,HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        return new VolleyError(e.getMessage());
                    }
                    return new VolleyError(body);
                }
                return volleyError;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final Map<String, String> miparam = new HashMap<String, String>();

                miparam.put("origenid", miId);
                miparam.put("destinoid", "0");
                miparam.put("texto", mixtext);
                miparam.put("tokentexto", tokentexto);

                return miparam;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/x-www-form-urlencoded");
                headers.put("Authorization", "Bearer " + mitoken);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestchat.add(postRequest);

    }

    /**
     * Finds the entry whose temporary id equals the echoed tokentexto, gives it the server's
     * idmessage and stores it through saveMessage. Only the first match is changed. If no entry
     * matches, nothing is stored.
     */
    private void procesarRespuestaSendChat(JSONObject response) {

        try {
            String miidmessage = response.getString("idmessage");
            String tokentexto = response.getString("tokentexto");
            Integer tsize = datos.size();

            //Cambio el id temporal por el id del servidor
            for(int i=0; i <  tsize; i++){

                // The comparison is done on strings; because randomString never emits a leading
                // zero, an 8-digit token such as "12345678" matches String.valueOf(12345678).
                if(String.valueOf(datos.get(i).getid()).equals(tokentexto)){
                    datos.get(i).setid(Integer.parseInt(miidmessage));
                    // The id must be replaced before saving, because the row is stored under
                    // datos.get(i).getid().
                    saveMessage(i);
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Inserts the entry at index i into Message unless a row with its id already exists, then
     * reloads. Since the entry already carries the server id, loadArray finds it in datos and adds
     * no duplicate.
     */
    private void saveMessage(int i){

        mitaxiSQLiteHelper usdbh = new mitaxiSQLiteHelper(this, "DBmitaxi", null, 5);
        //Abriendo Base de Datos
        SQLiteDatabase db = usdbh.getWritableDatabase();
        String selectQuery = "SELECT * FROM Message WHERE idMessage = '"+datos.get(i).getid()+"'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            //No Hace Nada Existe
        }
        else{

            //Insertando nuevo Registro Message
            ContentValues registromessage = new ContentValues();

            registromessage.put("idMessage", datos.get(i).getid());
            registromessage.put("origenid", datos.get(i).getorigenid());
            registromessage.put("destinoid", datos.get(i).getdestinoid());
            registromessage.put("textid", datos.get(i).gettextid());
            registromessage.put("fechareg", datos.get(i).getfechareg());
            registromessage.put("typechat", datos.get(i).gettypechat());

            //Insertando Registros en la tabla Message
            db.insert("Message", null, registromessage);

        }
        cursor.close();
        usdbh.close();

        loadArray();

    }

    /**
     * Formats each message with its text and a relative time. It places the message in textori
     * when the sender id equals the stored miId, and in textdes otherwise.
     */
    class AdaptadorMessagechat extends ArrayAdapter<Messagechat> {

        AdaptadorMessagechat(Context context) {
            super(context, R.layout.listitemmichat, datos);
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.listitemmichat, null);
                holder = new ViewHolder();
                holder.textori = convertView.findViewById(R.id.textori);
                holder.textdes = convertView.findViewById(R.id.textdes);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //mifecha
            String match_reg_date = datos.get(position).getfechareg();
            // If parsing fails, input stays empty and no time text is shown.
            String input="";

            //Parseado
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            try {
                Date  date = formatter.parse(match_reg_date);

                Date  currentTime = new Date();

                long diff = date.getTime()- currentTime.getTime();
                // The absolute value keeps a timestamp in the future from yielding negative
                // counts.
                diff=Math.abs(diff);
                // All three values come from the same absolute difference in ms. Example: 90000 ms
                // gives 90 s and 1 min, shown as "1 minuto". 3000000 ms gives "50 minutos".
                int horas =(int)( diff/(1000 * 60*60));
                int minutos =(int)( diff/(1000 * 60));
                int segundos =(int)( diff/1000);

                // The checks run from smallest to largest unit. For example, 45000 ms gives
                // "Ahora" and 7200000 ms gives "2 horas", and anything of 24 hours or more falls
                // through to a short month-and-day date.
                if(segundos<60)
                    input="Ahora";
                else if(minutos==1)
                    input="1 minuto";
                else if(minutos<60)
                    input=minutos+" minutos";
                else if(horas<24)
                    input=horas+" horas";
                else {
                    SimpleDateFormat destFormater = new SimpleDateFormat("MMM dd", new Locale("es", "ES"));
                    input = destFormater.format(date);
                    // The date is uppercased here and then reduced to a leading capital below, so
                    // "ENE 05" becomes "Ene 05".
                    input=input.toUpperCase();
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            //Poniendo mayuscula mi Texto Union
            if (!input.isEmpty()) {
                // Guarded by the isEmpty check because substring(0,1) throws on an empty string.
                String primeraLetra = input.substring(0,1);
                String restoPalabra = input.substring(1);

                input = primeraLetra+restoPalabra.toLowerCase();
            }

            // The message text is HTML-escaped before being wrapped in markup, so its own angle
            // brackets and ampersands show literally. Its newlines become <br /> so line breaks
            // survive Html.fromHtml.
            String origentext = TextUtils.htmlEncode(datos.get(position).gettextid()).replace("\n","<br />");
            Spannable spannable;


            //Mensaje propio o recibido
            if(prefs.getString("miId","").equals(String.valueOf(datos.get(position).getorigenid()))) {

                // Html.FROM_HTML_MODE_LEGACY exists only from API 24 (N), so older devices use the
                // one-argument fromHtml.
                spannable = (Spannable) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml("<big>" + origentext + "</big><br style='line-height:5px;'/><small>"
                                + input + "</small>", Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml("<big>" + origentext + "</big><br style='line-height:5px;'/><small>"
                                + input + "</small>"));
                holder.textori.setText(spannable);
                holder.textori.setVisibility(View.VISIBLE);
                // Both views get their visibility set on every bind, because a recycled row may
                // last have shown the other kind of message.
                holder.textdes.setVisibility(View.GONE);

            }else{

                // Received messages get the time in a light grey font, unlike the user's own
                // messages.
                spannable = (Spannable) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml("<big>" + origentext + "</big><br style='line-height:5px;'/><small><font color='#c5c5c5'>"
                                + input + "</font></small>", Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml("<big>" + origentext + "</big><br style='line-height:5px;'/><small><font color='#c5c5c5'>"
                                + input + "</font></small>"));
                holder.textdes.setText(spannable);
                holder.textori.setVisibility(View.GONE);
                holder.textdes.setVisibility(View.VISIBLE);

            }

            return(convertView);
        }
    }

}
