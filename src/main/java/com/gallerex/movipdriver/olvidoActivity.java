/*
 * Password-recovery screen: the entered username is POSTed as form fields to "passremember" under
 * the base URL kept in the "urlmain" preference. The button and field stay disabled while the
 * request is pending and are re-enabled on any reply. A reply containing a "Result" object shows a
 * check-your-email toast and closes the screen; any other JSON reply reports the user as
 * unregistered. parseNetworkError turns an HTTP error body into the error message so the error
 * listener can show the server's "Message" text.
 */
package com.gallerex.movipdriver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.gallerex.movipdriver.lib.ViewDialog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class olvidoActivity extends AppCompatActivity {

    private EditText Txtuser;
    private Button btnEnviar;
    private String MIURL;
    /**
     * Created on the first send and reused by later sends from this screen.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_olvido);

        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        // getting the action bar
        ActionBar actionBar = getSupportActionBar();
        // Enabling Back navigation on Action Bar icon
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(null);

        btnEnviar = findViewById(R.id.btnEnviar);
        Txtuser = findViewById(R.id.Txtuser);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uname = Txtuser.getText().toString();
                // Only an empty field is rejected; spaces alone count as input and are sent.
                if (uname.isEmpty()) {
                    new ViewDialog().showDialog(olvidoActivity.this,"Digite correo","Mensaje");
                } else {
                    // Disabling here, before the request is built, stops a second tap from queuing
                    // a duplicate, since a disabled button gets no clicks.
                    btnEnviar.setEnabled(false);
                    olvidarContraseña();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void olvidarContraseña() {
        btnEnviar.setEnabled(false);
        Txtuser.setEnabled(false);
        SharedPreferences settings = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        // The endpoint name is appended directly, so the stored base must end with a slash, e.g. a
        // stored ".../api/" gives ".../api/passremember".
        MIURL = settings.getString("urlmain","");
        final String stURL = MIURL + "passremember";
        if (queue == null) {
            queue = Volley.newRequestQueue(getApplicationContext());
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, stURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Re-enabled before parsing so the form is usable again whatever the reply
                        // holds, including unparseable text.
                        btnEnviar.setEnabled(true);
                        Txtuser.setEnabled(true);
                        try {
                            JSONObject jobj = new JSONObject(response);
                            procesarRespuestaOlv(jobj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),"Intente De Nuevo", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnEnviar.setEnabled(true);
                Txtuser.setEnabled(true);
                error.printStackTrace();

                try {
                    // An empty message shows no toast at all; a null message throws here and
                    // reaches the outer catch, which shows the connection toast.
                    if(!error.getMessage().isEmpty()) {
                        String jerror = error.getMessage();
                        try {
                            JSONObject jobjerror = new JSONObject(jerror);
                            // Expects the error body to be a JSON object such as {"Message":
                            // "..."}; anything else falls to the connection toast below.
                            String parsedObjectError = jobjerror.getString("Message");
                            Toast.makeText(getApplicationContext(),parsedObjectError, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(),"Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(),"Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();

                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Read when Volley builds the body, after the field was disabled, so it matches
                // the value checked on click.
                params.put("Username", Txtuser.getText().toString());
                params.put("Type", "1");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                // Only an error with a response body is replaced: its bytes are decoded with the
                // charset from the response headers and become the new error's message, which is
                // what onErrorResponse parses. Errors without a body pass through unchanged.
                if(error.networkResponse != null && error.networkResponse.data != null) {
                    VolleyError volleyError = null;
                    try {
                        String dataString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        volleyError = new VolleyError(dataString);
                    } catch (UnsupportedEncodingException e) {
                        volleyError = new VolleyError(e.getMessage());
                    }
                    return volleyError;
                }
                return error;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        // Waits 50000 ms before the first timeout, then retries with Volley's default count and
        // backoff, so a slow server may receive the same POST more than once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    private void procesarRespuestaOlv(JSONObject jobj) {
        try {
            
            // Only the presence of a "Result" object matters; its contents are ignored, and a
            // missing or non-object "Result" throws into the not-registered branch.
            jobj.getJSONObject("Result");
            Toast.makeText(getApplicationContext(), "Por favor revisa tu correo!",
                    Toast.LENGTH_LONG).show();
            // Closing only on success leaves the form in place, re-enabled, after a failure.
            finish();

        }catch (JSONException ex){
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Usuario no se encuentra registrado",
                    Toast.LENGTH_LONG).show();

        }

    }
}
