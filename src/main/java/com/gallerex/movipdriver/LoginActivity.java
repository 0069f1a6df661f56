/*
 * Login screen for drivers. onCreate may copy an incoming trip request from the launch intent's
 * extras into preferences. It then stores the country and server base URL and wires three buttons.
 * The login button validates input, stores the credentials and calls loginUser, which posts a form
 * to the base URL plus "login". Success goes to procesarRespuesta, which stores token, driver and
 * device data, subscribes to messaging topics and opens MenuActivity. onResume goes straight to
 * MenuActivity when a driver id is already stored, so a logged-in driver never sees the form.
 */
package com.gallerex.movipdriver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.firebase.messaging.FirebaseMessaging;
import com.gallerex.movipdriver.lib.ViewDialog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Button btnlogin, btnregister, btnolvido;
    private String MIURL;
    private EditText txtuser;
    private EditText txtpass;
    miLibreria milib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The same preferences file is reused below to store the country and server URL.
        SharedPreferences P = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        // getExtras() is null when the intent has no extras, so a plain launch skips the request
        // copy.
        if (intent != null && intent.getExtras() != null) {

            Bundle extras = intent.getExtras();

            //Obtengo las preferencias
            SharedPreferences miPref = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            String miIdRequest = miPref.getString("miIdRequest", "");
            String miEstado = miPref.getString("miStatus", "");

            // Request data is copied only when the stored status is "1" and no request id is
            // stored yet, so an existing request is never overwritten.
            if (miEstado.equals("1") && miIdRequest.equals("")) {

                // An extra that is absent reads as null, and putString with null removes that key
                // from the preferences.
                String IdRequest = extras.getString("IdRequest");
                String FirstName = extras.getString("FirstName");
                String LastName = extras.getString("LastName");
                String Country = extras.getString("Country");
                String IdClient = extras.getString("IdClient");
                String Email = extras.getString("Email");
                String PhoneNumber = extras.getString("PhoneNumber");
                String AddressInitial = extras.getString("AddressInitial");
                String LatitudeInitial = extras.getString("LatitudeInitial");
                String LongitudeInitial = extras.getString("LongitudeInitial");
                String AddressEnd = extras.getString("AddressEnd");
                String LongitudeEnd = extras.getString("LongitudeEnd");
                String LatitudeEnd = extras.getString("LatitudeEnd");

                SharedPreferences.Editor editor = miPref.edit();
                editor.putString("miIdRequest", IdRequest);
                editor.putString("miFirstName", FirstName);
                editor.putString("miLastName", LastName);
                editor.putString("miCountry", Country);
                editor.putString("miIdClient", IdClient);
                editor.putString("miEmail", Email);
                editor.putString("miPhoneNumber", PhoneNumber);
                editor.putString("miAddressInitial", AddressInitial);
                editor.putString("miLatitudeInitial", LatitudeInitial);
                editor.putString("miLongitudeInitial", LongitudeInitial);
                editor.putString("miAddressEnd", AddressEnd);
                editor.putString("miLongitudeEnd", LongitudeEnd);
                editor.putString("miLatitudeEnd", LatitudeEnd);
                editor.putString("miEstado", "1");
                // commit writes synchronously, so the values are on disk before the rest of
                // onCreate runs.
                editor.commit();

            }
        }

        // Used by onResume, which can run right after this onCreate.
        milib = new miLibreria();

        btnlogin=findViewById(R.id.btnlogin);
        btnregister=findViewById(R.id.btnregister);
        btnolvido=findViewById(R.id.btnolvido);

        txtuser=findViewById(R.id.Txtuser);
        txtpass=findViewById(R.id.Txtpass);

        //guardo el pais y la url del servidor
        SharedPreferences.Editor editor = P.edit();
        // Rewritten on every onCreate, so loginUser always finds a country and base URL.
        editor.putString("mipais", "Colombia");
        editor.putString("urlmain", "https://www.taxi-backend.example:89/api/taxi/");
        editor.commit();

        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String usuario=txtuser.getText().toString();
                final String clave=txtpass.getText().toString();

                // The password is checked only when a username is present; either gap shows a
                // dialog and sends nothing.
                if(usuario.isEmpty()) {
                    final ViewDialog alert = new ViewDialog();
                    alert.showDialog(LoginActivity.this, "Digite usuario", "Mensaje");
                }
                else if(clave.isEmpty()) {
                    final ViewDialog alert = new ViewDialog();
                    alert.showDialog(LoginActivity.this, "Digite contraseña", "Mensaje");
                }
                else {
                    // The button stays disabled until a failure path in loginUser or
                    // procesarRespuesta re-enables it. On success the app moves on to
                    // MenuActivity.
                    btnlogin.setEnabled(false);

                    SharedPreferences P = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = P.edit();
                    // The "user" key is what AppBackgroundService sends as UserId; the password is
                    // stored alongside it.
                    editor.putString("user", usuario);
                    editor.putString("pass", clave);
                    editor.commit();

                    loginUser();
                }
            }
        });

        btnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(LoginActivity.this, registrarActivity.class);
                startActivity(intent);
            }
        });
        btnolvido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(LoginActivity.this, olvidoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loginUser(){

        // Register is disabled too during the request, but the forgot-password button stays
        // usable.
        btnlogin.setEnabled(false);
        btnregister.setEnabled(false);

        SharedPreferences P = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        MIURL = P.getString("urlmain", "");
        final String mipais = P.getString("mipais", "");

        // The base URL ends with a slash, so this becomes the login endpoint under the api path.
        String url = MIURL + "login";

        // A new request queue is created for every login attempt.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A body that is not a JSON object lands in the catch below and re-enables the
                    // buttons; errors inside procesarRespuesta are handled there.
                    procesarRespuesta(jsonObject);
                } catch (JSONException e) {
                    btnlogin.setEnabled(true);
                    btnregister.setEnabled(true);
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Intente De Nuevo", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                btnlogin.setEnabled(true);
                btnregister.setEnabled(true);

                error.printStackTrace();
                try {
                    // getMessage() can be null when there was no response body; the resulting
                    // NullPointerException lands in the outer catch and shows the connection
                    // message.
                    if(!error.getMessage().isEmpty()){
                        String cmensaje = error.getMessage();

                        try {
                            // Works because parseNetworkError below replaces the error message
                            // with the raw response body. A JSON body with "Message" shows that
                            // text; any other body shows the generic connection message.
                            JSONObject jsonObject = new JSONObject(cmensaje);
                            String message=jsonObject.getString("Message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        } catch (JSONException e1) {
                            Toast.makeText(getApplicationContext(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                }
            };
        }){
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // When the server answered with a body, the error is rebuilt with that body as its
                // message so onErrorResponse can parse it. Timeouts and no-response errors pass
                // through unchanged.
                if(volleyError.networkResponse != null && volleyError.networkResponse.data != null){
                    String body;
                    try {
                        // parseCharset uses the Content-Type charset and falls back to ISO-8859-1
                        // when none is given.
                        body = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        return new VolleyError(e.getMessage());
                    }
                    volleyError = new VolleyError(body);
                }
                return volleyError;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // The form values are read again from the text fields when Volley builds the body,
                // not taken from the click handler's copies.
                final String user=txtuser.getText().toString();
                final String pass=txtpass.getText().toString();

                Map<String,String> parametros = new HashMap<>();

                // mipais was read from preferences when the request was created and is captured by
                // this anonymous class.
                parametros.put("Country", mipais);
                parametros.put("Username",user);
                parametros.put("Password",pass);

                return parametros;
            }
            // A content-type header is also set here, on top of the body type that
            // getBodyContentType returns.
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };

        //MANEJAMOS 50 SEGUNDOS PARA CARGAR LA SOLICITUD
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs asynchronously; Volley delivers onResponse and onErrorResponse on the
        // main thread, so they can touch the views.
        requestQueue.add(stringRequest);
    }

    private void procesarRespuesta(JSONObject jsonObject){

        try {
            // Each required key makes getString, getInt or getJSONArray throw if it is missing.
            // That jumps to the catch before commit, so a partial response stores nothing.
            String token = jsonObject.getString("token");
            String Id = jsonObject.getString("Id");
            String FirstName = jsonObject.getString("FirstName");
            String LastName = jsonObject.getString("LastName");
            String Picture = jsonObject.getString("Picture");
            Integer puntos = jsonObject.getInt("Puntos");
            // A negative score is clamped, for example -5 is stored as 0.
            if(puntos<0) puntos=0;
            JSONArray jDevice = jsonObject.getJSONArray("Device");

            // These stay empty strings when the device list is empty, and are stored that way.
            String Device_Id="";
            String sPlate="";
            String sIddevice="";

            SharedPreferences P = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = P.edit();
            editor.putString("mitoken", token);
            editor.putString("miId", Id);
            editor.putString("miFirstName0", FirstName);
            editor.putString("miLastName0", LastName);
            editor.putString("miPicture", Picture);
            editor.putInt("miPuntos", puntos);

            //SI LA LISTA DE DEVICES NO ESTÁ VACÍA OBTENGO EL PRIMERO, SINO DEJO VACÍOS LOS VALORES
            if(jDevice.length() > 0) {
                // Only the first device in the list is used; any others are ignored.
                JSONObject jsonDevice = jDevice.getJSONObject(0);
                Device_Id = jsonDevice.getString("Device_Id");
                sPlate = jsonDevice.getString("Plate");
                sIddevice=jsonDevice.getString("Id");

                //Ubicación local solo si es un smartphone
                String TypeGps = jsonDevice.getString("TypeGps");
                // "localubicacion" is "1" only for the exact value "Smartphone". With an empty
                // device list the key is not written and keeps any earlier value.
                if(TypeGps.equals("Smartphone")){
                    editor.putString("localubicacion", "1");
                }
                else{
                    editor.putString("localubicacion", "0");
                }
            }

            //Guardo los datos del dispositivo.
            editor.putString("miDevice_Id", Device_Id);
            editor.putString("miPlate", sPlate);
            editor.putString("miIddevice", sIddevice);
            // Everything is committed before the topic subscriptions and navigation, so
            // MenuActivity reads the new values.
            editor.commit();

            //ME SUSCRIBO AL TEMA DEL TAXI

            FirebaseMessaging.getInstance().subscribeToTopic(Device_Id);
            // The three topics are the device id (empty without a device), the driver id with "c1"
            // appended, and a fixed company topic.
            FirebaseMessaging.getInstance().subscribeToTopic(Id+"c1");
            FirebaseMessaging.getInstance().subscribeToTopic("empresa1");

            Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
            // LoginActivity is not finished, so it stays in the back stack under MenuActivity.
            startActivity(intent);

        } catch (JSONException e) {
            // Only reached when a JSON read fails, because commit comes after every read.
            btnlogin.setEnabled(true);
            btnregister.setEnabled(true);
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Intente De Nuevo", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onResume(){
        super.onResume ();
        //Obtengo las preferencias
        SharedPreferences miPref = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        // "miId" is written only by procesarRespuesta, so a non-empty value means a login
        // succeeded earlier. onResume also runs after onCreate, so such a user goes straight to
        // the menu.
        String miId = miPref.getString("miId", "");
        if(!miId.equals("")){

            milib.obtenerToken(getApplicationContext());//Obtengo el firebase Token
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);

        }

    }

}
