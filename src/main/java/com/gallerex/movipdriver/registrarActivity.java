/*
 * Driver sign-up screen: email, identification, first name, last names and phone are checked for
 * emptiness in that order, and the first empty one is reported in a dialog. Valid input is POSTed
 * as form fields to "user" under the base URL in the "urlmain" preference. Submission can start
 * from the button or from the action-bar menu item, and both use the button's enabled state as the
 * pending-request flag. Any JSON reply counts as accepted: a toast says the account awaits
 * activation and the screen closes. HTTP error bodies become the error message so the server's
 * "Message" text can be shown.
 */
package com.gallerex.movipdriver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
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

public class registrarActivity extends AppCompatActivity {

    private EditText Txtuser;
    private EditText Txtnombre;
    private EditText Txtnombre2;
    private EditText Txttelefono;
    private EditText Txtidentif;
    private Button btnRegister;
    miLibreria milib;
    private String MIURL;
    /**
     * Created on the first send and reused by later attempts, such as a retry after an error.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrar);

        // appbar is defined in the layout file
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        // getting the action bar
        ActionBar actionBar = getSupportActionBar();
        // Enabling Back navigation on Action Bar icon
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(null);

        milib = new miLibreria();
        btnRegister = findViewById(R.id.btnRegister);
        Txtuser = findViewById(R.id.Txtuser);
        Txtnombre = findViewById(R.id.Txtnombre);
        Txtnombre2 = findViewById(R.id.Txtnombre2);
        Txttelefono = findViewById(R.id.Txttelefono);
        Txtidentif = findViewById(R.id.Txtidentif);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uname = Txtuser.getText().toString();
                String identif = Txtidentif.getText().toString();
                String nombre = Txtnombre.getText().toString();
                String nombre2 = Txtnombre2.getText().toString();
                String telefono = Txttelefono.getText().toString();
                // Checks run in field order and stop at the first empty one, e.g. email filled but
                // identification empty shows "Digite identificacion" even if the name fields are
                // empty too.
                if (uname.isEmpty()) {
                    new ViewDialog().showDialog(registrarActivity.this,"Digite correo","Mensaje");
                } else if (identif.isEmpty()) {
                    new ViewDialog().showDialog(registrarActivity.this,"Digite identificacion","Mensaje");
                } else if (nombre.isEmpty()) {
                    new ViewDialog().showDialog(registrarActivity.this,"Digite nombre","Mensaje");
                } else if (nombre2.isEmpty()) {
                    new ViewDialog().showDialog(registrarActivity.this,"Digite apellidos","Mensaje");
                } else if (telefono.isEmpty()) {
                    new ViewDialog().showDialog(registrarActivity.this,"Digite telefono","Mensaje");
                } else {
                    // A disabled button receives no clicks, so this blocks a second send from the
                    // button until a reply re-enables it.
                    btnRegister.setEnabled(false);
                    registerUser();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void registerUser() {
        // Kept disabled for the whole request; both callers check or set this state before
        // calling.
        btnRegister.setEnabled(false);
        SharedPreferences settings = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        MIURL = settings.getString("urlmain","");
        // Appended directly to the stored base, which must end with a slash, e.g. ".../api/" gives
        // ".../api/user".
        final String stURL = MIURL + "user";
        if (queue == null) {
            queue = Volley.newRequestQueue(getApplicationContext());
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, stURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // On success the button stays disabled because procesarRespuestaReg closes
                        // the screen; only an unparseable reply re-enables it here.
                        try {
                            JSONObject jobj = new JSONObject(response);
                            procesarRespuestaReg(jobj);
                        } catch (JSONException e) {
                            btnRegister.setEnabled(true);
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),"Intente De Nuevo", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Re-enabled first so any error, whatever its message, lets the user send again
                // from the button or the menu.
                btnRegister.setEnabled(true);
                error.printStackTrace();

                try {
                    // An empty message shows nothing; a null message throws here and reaches the
                    // outer catch, which shows the connection toast.
                    if(!error.getMessage().isEmpty()) {
                        String jerror = error.getMessage();
                        try {
                            JSONObject jobjerror = new JSONObject(jerror);
                            // Shows the server's "Message" text, e.g. from a body {"Message":
                            // "..."} passed on by parseNetworkError below; a body without that key
                            // gets the connection toast.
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
                // Field-to-parameter mapping: Txtnombre is FirstName, Txtnombre2 is LastName and
                // Txtuser is Email; values are read when Volley builds the body, not when they
                // were checked.
                params.put("FirstName", Txtnombre.getText().toString());
                params.put("LastName", Txtnombre2.getText().toString());
                params.put("Phone", Txttelefono.getText().toString());
                params.put("Email", Txtuser.getText().toString());
                params.put("Identification", Txtidentif.getText().toString());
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
                // A response body replaces the error with one whose message is that body, decoded
                // with the charset from the response headers; errors without a body are returned
                // as they are.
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
        // Waits 50000 ms before the first timeout, then uses Volley's default retries and backoff,
        // so a slow server may receive the registration more than once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    /**
     * The reply's contents are not read; reaching here only means the body parsed as a JSON
     * object.
     */
    private void procesarRespuestaReg(JSONObject jobj) {

        Toast.makeText(getApplicationContext(), "Uno de nuestros asesores se contactará con usted, para la activación de su cuenta",
                Toast.LENGTH_LONG).show();
        // Closing leaves the button disabled, so no further send can start from this instance.
        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.mymenu, menu);
            // Adds the "mybutton" item that onOptionsItemSelected treats as a second submit
            // control.
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Runs the same checks, dialogs and order as the button handler, so both submit paths
        // reject the same input.
        if (item.getItemId() == R.id.mybutton) {
            final String uname = Txtuser.getText().toString();
            String identif = Txtidentif.getText().toString();
            String nombre = Txtnombre.getText().toString();
            String nombre2 = Txtnombre2.getText().toString();
            String telefono = Txttelefono.getText().toString();
            if (uname.isEmpty()) {
                new ViewDialog().showDialog(registrarActivity.this,"Digite correo","Mensaje");
                // Returning false on a failed check leaves the item unconsumed and skips the super
                // call.
                return false;
            } else if (identif.isEmpty()) {
                new ViewDialog().showDialog(registrarActivity.this,"Digite identificacion","Mensaje");
                return false;
            } else if (nombre.isEmpty()) {
                new ViewDialog().showDialog(registrarActivity.this,"Digite nombre","Mensaje");
                return false;
            } else if (nombre2.isEmpty()) {
                new ViewDialog().showDialog(registrarActivity.this,"Digite apellidos","Mensaje");
                return false;
            } else if (telefono.isEmpty()) {
                new ViewDialog().showDialog(registrarActivity.this,"Digite telefono","Mensaje");
                return false;
            } else if (btnRegister.isEnabled()) {
                // The menu path skips the button's click handler, so the button is disabled here
                // as well, and a disabled button means a registration is already pending.
                btnRegister.setEnabled(false);
                registerUser();
            }

        }
        // Reached after starting a send and for any other item; when the button was already
        // disabled, the tap starts nothing.
        return super.onOptionsItemSelected(item);
    }
}
