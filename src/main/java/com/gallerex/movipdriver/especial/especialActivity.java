/*
 * Lets the driver create a special trip for a passenger by filling in a form and then running a
 * chain of four Volley calls: a GET for the device's location, then POST apprequest, POST
 * confirmTrip and POST onBoard. Each success handler starts the next call. The steps share the
 * lazily created queue field and the "MisPreferencias" preferences, which hold the token, base
 * URL, coordinates and request id. "miEstado" moves from empty to "1", "2" and "3" as the steps
 * succeed. The click handler starts a chain only while that value is empty and "miStatus" is "1".
 * The form stays disabled while the early steps run.
 */
package com.gallerex.movipdriver.especial;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.github.ybq.android.spinkit.SpinKitView;
import com.gallerex.movipdriver.R;
import com.gallerex.movipdriver.lib.ViewDialog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class especialActivity extends Fragment {

    EditText Txtnom;
    EditText Txttel;
    TextInputLayout Tinom;
    TextInputLayout Titel;
    TextInputLayout TiCodigo;
    EditText txtCodigo;
    TextInputLayout TiDestino;
    EditText txtDestino;
    TextView txtlog;
    Button btnSolicitar;
    private SpinKitView spin_kit;
    // One queue for every request of the chain, created on first use.
    private RequestQueue queue;

    /**
     * The layout is inflated without attaching it to the container. The views are looked up later
     * in onActivityCreated, because getView() returns this root only after the method has returned
     * it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_especial,
                container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        txtlog = getView().findViewById(R.id.txtlog);
        Tinom = getView().findViewById(R.id.Tinom);
        Txtnom = getView().findViewById(R.id.Txtnom);
        Titel = getView().findViewById(R.id.Titel);
        Txttel = getView().findViewById(R.id.Txttel);
        TiDestino = getView().findViewById(R.id.TiDestino);
        txtDestino = getView().findViewById(R.id.txtDestino);
        TiCodigo = getView().findViewById(R.id.TiCodigo);
        txtCodigo = getView().findViewById(R.id.txtCodigo);

        btnSolicitar = getView().findViewById(R.id.btnSolicitar);
        spin_kit = getView().findViewById(R.id.spin_kit);

        // The autofill API starts at Android O, one level above N_MR1, so this test limits the
        // call to the versions named by disableAutofill's @TargetApi.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            disableAutofill();
        }

        btnSolicitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both guards read the shared preferences on every click, so their state reflects
                // whatever the request chain last committed. A missing "miStatus" reads as "" and
                // fails the first check.
                SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                String miStatus = prefs.getString("miStatus","");
                String miEstado = prefs.getString("miEstado","");
                // "miStatus" must be exactly "1". "miEstado" must still be empty. The chain sets
                // it to "1", "2" and then "3", so once a trip is underway a second click is
                // refused.
                if (!miStatus.equals("1")) {
                    ViewDialog alert = new ViewDialog();
                    alert.showDialog(getActivity(), "Cambie el estado de su vehículo a Disponible", "Advertencia");
                } else  if (!miEstado.equals("")) {
                    ViewDialog alert = new ViewDialog();
                    alert.showDialog(getActivity(), "Su vehículo ya tiene un servicio activo", "Advertencia");
                } else
                {
                    // valida campos
                    if (Txtnom.getText().toString().isEmpty())
                    {
                        Tinom.setError("Error: Digite nombre!");
                        return;
                    } else {
                        Tinom.setError(null);
                    }

                    if (Txttel.getText().toString().isEmpty())
                    {
                        Titel.setError("Error: Digite telefono!");
                        return;
                    } else {
                        Titel.setError(null);
                    }

                    if (txtDestino.getText().toString().isEmpty())
                    {
                        TiDestino.setError("Error: Digite destino!");
                        return;
                    } else {
                        TiDestino.setError(null);
                    }

                    String vcodigo = "COVID";
                    // The match is exact and case-sensitive against the literal, so "covid" or "
                    // COVID" sets the error. Surrounding spaces are not trimmed.
                    if (!txtCodigo.getText().toString().equals(vcodigo))
                    {
                        TiCodigo.setError("Error: Codigo Especial No Valido!");
                        return;
                    } else {
                        TiCodigo.setError(null);
                    }
                    enviarSolicitud();
                }
            }
        });
    }

    /**
     * Starts the chain by disabling the form, showing the spinner and asking the server for this
     * device's coordinates. Their handling goes to procesarRespuestaUbicacion.
     */
    private void enviarSolicitud()
    {
        // primero obtenemos cordenadas
        // desactivamos formulario
        desactivarFormulario();
        Toast.makeText(getActivity(), "Validando Información...", Toast.LENGTH_SHORT).show();
        spin_kit.setVisibility(View.VISIBLE);
        desactivarFormulario();
        if (getActivity()!= null) {

            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            String mitoken = prefs.getString("mitoken", "");
            String urlget = prefs.getString("urlmain", "");
            String deviceid = prefs.getString("miDevice_Id", "");

            // The device id is appended to the stored base with no separator. The "urlmain" value
            // must therefore already end in whatever the location endpoint expects before the id.
            String urlcompleta = urlget + deviceid;

            // The queue is built once from the application context and reused by all four requests
            // of the chain.
            if (queue == null) {
                queue = Volley.newRequestQueue(getActivity().getApplicationContext());
            }
            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlcompleta,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject Respuesta_Ubicacion;
                            try {
                                // A body that is not a JSON object re-enables the form and hides
                                // the spinner. Nothing is shown to the user.
                                Respuesta_Ubicacion = new JSONObject(response);
                                procesarRespuestaUbicacion(Respuesta_Ubicacion);
                            } catch (JSONException ex) {
                                activarFormulario();
                                spin_kit.setVisibility(View.INVISIBLE);
                                ex.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The reply may arrive after the user has left the screen.
                            if (getActivity() == null) return;
                            activarFormulario();
                            spin_kit.setVisibility(View.INVISIBLE);
                            try {
                                // If the error has no message, getMessage() is null and this line
                                // throws. The outer catch then shows the generic connection toast.
                                // An empty message shows no toast, but the form has already been
                                // re-enabled above.
                                if (!error.getMessage().isEmpty()) {
                                    String leermensaje = error.getMessage();
                                    try {
                                        // The error body is expected to be a JSON object with a
                                        // "Message" string, which is shown as is. Any other body
                                        // shows the generic connection toast.
                                        JSONObject Objmensaje = new JSONObject(leermensaje);
                                        String MjsError=Objmensaje.getString("Message");
                                        Toast.makeText(getActivity(), MjsError, Toast.LENGTH_SHORT).show();
                                    } catch (JSONException ee) {
                                        Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                                        ee.printStackTrace();
                                    }
                                }
                            } catch (Exception err) {
                                err.printStackTrace();
                                Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                protected VolleyError parseNetworkError(VolleyError volleyError) {

                    if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                        try {
                            volleyError = new VolleyError(new String(volleyError.networkResponse.data,
                                    HttpHeaderParser.parseCharset(volleyError.networkResponse.headers)));
                        } catch (UnsupportedEncodingException e) {
                            return new VolleyError(e.getMessage());
                        }
                    }
                    return volleyError;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The stored "mitoken" is sent as a Bearer token. If it was never saved, the
                    // header is "Bearer " followed by nothing.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + mitoken);
                    return headers;
                }
            };
            // Each attempt waits up to 50000 ms, which is 50 seconds. Retries and backoff use
            // Volley's default values.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    50000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(stringRequest);
        }
    }

    /**
     * Needs a "Result" array in the location reply; a missing or empty array resets the form.
     * Every row stores its coordinates and triggers its own crearViaje call.
     */
    private void procesarRespuestaUbicacion(JSONObject Respuesta_Ubicacion) {
        if (getActivity() == null) return;

        try {
            String finalSolilat ;
            String finalSolilon ;

            // getJSONArray throws when "Result" is missing or is not an array. The catch below
            // then restores the form.
            JSONArray jsonArray = Respuesta_Ubicacion.getJSONArray("Result");
            for(int j=0; j < jsonArray.length();j++) {

                JSONObject jRow = jsonArray.getJSONObject(j);
                finalSolilat = jRow.getString("Latitude");
                finalSolilon = jRow.getString("Longitude");

                // When a field holds JSON null, getString returns the text "null". This test swaps
                // in fixed fallback coordinates instead of sending that text to the server.
                if (finalSolilat.equals("null")) {
                    finalSolilat = "4.436172";
                }
                if (finalSolilon.equals("null")) {
                    finalSolilon = "-75.202076";
                }

                // The coordinates are saved as "xLatitude" and "xLongitude" because the later
                // steps read them back from the preferences rather than taking them as arguments.
                // With several rows, the preferences end up holding the last row's pair.
                SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("xLatitude", finalSolilat);
                editor.putString("xLongitude", finalSolilon);
                // commit() writes synchronously, so the values are in place before crearViaje and
                // its follow-up steps read them.
                editor.commit();
                crearViaje(finalSolilat,finalSolilon);

            }
            // With an empty array, no request was started, so nothing else would hide the spinner
            // or re-enable the form.
            if (jsonArray.length() == 0) {
                activarFormulario();
                spin_kit.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException ex) {
            activarFormulario();
            spin_kit.setVisibility(View.INVISIBLE);
            ex.printStackTrace();
        }
    }

    /**
     * Posts the new trip to "apprequest" as a form body. The name, phone and destination are read
     * from the fields at call time. On success, procesarRespuestaRequest takes over.
     */
    private void crearViaje(String finalSolilat,String finalSolilon) {
        Toast.makeText(getActivity(), "Creando Solicitud...", Toast.LENGTH_SHORT).show();


        SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        final String mitoken = prefs.getString("mitoken", "");
        final String urlget = prefs.getString("urlmain", "");
        final String mipais = prefs.getString("mipais", "");
        final String finalMinom = Txtnom.getText().toString();
        final String finalMitel = Txttel.getText().toString();
        final String finalMito = txtDestino.getText().toString();
        // The passenger's details travel only inside the observation text. For example, the name
        // "A" and the phone "123" give "Nombre: A Tel: 123".
        final String finalMinotas = "Nombre: " + finalMinom + " Tel: " + finalMitel;

        String urlFinal = urlget + "apprequest";
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        }
        // The request follows the same error and retry handling as the location request.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlFinal,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject Respuesta_Servicio;
                        try {
                            Respuesta_Servicio = new JSONObject(response);
                            procesarRespuestaRequest(Respuesta_Servicio);
                        } catch (JSONException ex) {
                            activarFormulario();
                            spin_kit.setVisibility(View.INVISIBLE);
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        activarFormulario();
                        spin_kit.setVisibility(View.INVISIBLE);
                        try {
                            if (!error.getMessage().isEmpty()) {
                                String leermensaje = error.getMessage();
                                try {

                                    JSONObject Objmensaje = new JSONObject(leermensaje);
                                    String MjsError=Objmensaje.getString("Message");
                                    Toast.makeText(getActivity(), MjsError, Toast.LENGTH_SHORT).show();
                                } catch (JSONException ee) {
                                    Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                                    ee.printStackTrace();
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                            Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            protected VolleyError parseNetworkError(VolleyError volleyError) {

                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        volleyError = new VolleyError(new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers)));
                    } catch (UnsupportedEncodingException e) {
                        return new VolleyError(e.getMessage());
                    }
                }
                return volleyError;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Only the start coordinates, destination text, country and observation come from
                // the user or the preferences. The start address is blank, the end coordinates and
                // address ids are "0", and IdClient is a fixed value.
                Map<String, String> params = new HashMap<String, String>();
                params.put("AddressInitial", "");
                params.put("LatitudeInitial", finalSolilat);
                params.put("LongitudeInitial", finalSolilon);
                params.put("AddressEnd", finalMito);
                params.put("LatitudeEnd", "0");
                params.put("LongitudeEnd", "0");
                params.put("Country", mipais);
                params.put("IdClient", "4925");
                params.put("IdAddressInitial", "0");
                params.put("IdAddressEnd", "0");
                params.put("Observation", finalMinotas);
                params.put("isBaul","0");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/x-www-form-urlencoded");
                headers.put("Authorization", "Bearer " + mitoken);
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Needs "RequestId" in the reply. Without it, getString throws and the form is restored. It
     * stores the trip's details under the "mi..." keys and then starts tomaCarrera.
     */
    private void procesarRespuestaRequest(JSONObject Respuesta_Servicio) {
        if (getActivity() == null) return;
        try {

            Toast.makeText(getActivity(), "Finalizando Proceso...", Toast.LENGTH_SHORT).show();
            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

            final String mipais = prefs.getString("mipais", "");
            // These coordinates were committed by procesarRespuestaUbicacion. The "0" default
            // applies only if that step never saved them.
            final String xLatitude = prefs.getString("xLatitude", "0");
            final String xLongitude = prefs.getString("xLongitude", "0");

            final String finalMinom = Txtnom.getText().toString();
            final String finalMitel = Txttel.getText().toString();
            final String finalMito = txtDestino.getText().toString();

            String ID_REQUEST = Respuesta_Servicio.getString("RequestId");

            String miFirstName = finalMinom;
            String miLastName = "";
            String miCountry = mipais;
            // The stored client id is the same fixed value that crearViaje sent. setonBoard later
            // reads it back from "miIdClient".
            String miIdClient = "4925";
            String miEmail = "";
            String miPhoneNumber = finalMitel;
            String miAddressInitial = "Servicio";
            String miLatitudeInitial = xLatitude;
            String miLongitudeInitial = xLongitude;
            String miAddressEnd = finalMito;
            String miLatitudeEnd = "0";
            String miLongitudeEnd = "0";

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("miIdRequest", ID_REQUEST);
            editor.putString("miFirstName", miFirstName);
            editor.putString("miLastName", miLastName);
            editor.putString("miCountry", miCountry);
            editor.putString("miIdClient", miIdClient);
            editor.putString("miEmail", miEmail);
            editor.putString("miPhoneNumber", miPhoneNumber);
            editor.putString("miAddressInitial", miAddressInitial);
            editor.putString("miLatitudeInitial", miLatitudeInitial);
            editor.putString("miLongitudeInitial", miLongitudeInitial);
            editor.putString("miAddressEnd", miAddressEnd);
            editor.putString("miLongitudeEnd", miLongitudeEnd);
            editor.putString("miLatitudeEnd", miLatitudeEnd);
            // From this point the click handler refuses new requests, even if confirmTrip later
            // fails, because "miEstado" is no longer empty.
            editor.putString("miEstado","1");
            editor.commit();
            tomaCarrera();

        } catch (JSONException e) {
            e.printStackTrace();
            activarFormulario();
            spin_kit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Confirms the trip at "confirmTrip". It uses the request id just committed, the driver's
     * "miId", the saved coordinates and the device id, with Type "1". On success,
     * procesarRespuestaconfirmTrip takes over.
     */
    private void tomaCarrera() {
        SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

        final String mitoken = prefs.getString("mitoken", "");
        final String urlget = prefs.getString("urlmain", "");
        final String mIdRequest = prefs.getString("miIdRequest", "");
        final String miu_id = prefs.getString("miId", "");
        final String UserLatitude = prefs.getString("xLatitude", "0");
        final String UserLongitude = prefs.getString("xLongitude", "0");
        final String iddispositivo = prefs.getString("miDevice_Id", "");
        String ROOT_URL = urlget + "confirmTrip";

        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ROOT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject Respuesta_Servicio;
                        try {
                            Respuesta_Servicio = new JSONObject(response);
                            procesarRespuestaconfirmTrip(Respuesta_Servicio);
                        } catch (JSONException ex) {
                            activarFormulario();
                            spin_kit.setVisibility(View.INVISIBLE);
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This early return skips restoring the form when the fragment is no
                        // longer attached, since its views and context are gone.
                        if (getActivity() == null) return;
                        activarFormulario();
                        spin_kit.setVisibility(View.INVISIBLE);
                        try {
                            if (!error.getMessage().isEmpty()) {
                                String leermensaje = error.getMessage();
                                try {
                                    JSONObject Objmensaje = new JSONObject(leermensaje);
                                    String MjsError=Objmensaje.getString("Message");
                                    Toast.makeText(getActivity(), MjsError, Toast.LENGTH_SHORT).show();
                                } catch (JSONException ee) {
                                    Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                                    ee.printStackTrace();
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                            Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
        ) {
            protected VolleyError parseNetworkError(VolleyError volleyError) {

                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        volleyError = new VolleyError(new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers)));
                    } catch (UnsupportedEncodingException e) {
                        return new VolleyError(e.getMessage());
                    }
                }
                return volleyError;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // "miIdRequest" must have been committed by procesarRespuestaRequest before this
                // runs. Otherwise an empty id is sent.
                params.put("RequestId", mIdRequest);
                params.put("UserId", miu_id);
                params.put("Latitud", UserLatitude);
                params.put("Longitud", UserLongitude);
                params.put("Device_Id", iddispositivo);
                params.put("Type", "1");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/x-www-form-urlencoded");
                headers.put("Authorization", "Bearer " + mitoken);
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * The reply body is not inspected, and any JSON object counts as success. The form is
     * re-enabled and the spinner hidden here, before onBoard is sent, so the last step runs with
     * no visible progress.
     */
    private void procesarRespuestaconfirmTrip(JSONObject Respuesta_confirmTrip) {
        if (getActivity() == null) return;
        activarFormulario();
        spin_kit.setVisibility(View.INVISIBLE);
        SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // "2" marks that the trip has been confirmed. It is committed before setonBoard, so the
        // value holds even if onBoard fails.
        editor.putString("miEstado","2");
        editor.commit();
        Toast.makeText(getActivity(), "Servicio Especial Creado exitosamente", Toast.LENGTH_LONG).show();
        setonBoard();
    }

    /**
     * Sends the final "onBoard" call with the request id, device id, stored client id and
     * coordinates. A successful reply is passed to procesarRespuestaonBoard. The form state is
     * left untouched on both paths.
     */
    private void setonBoard() {
        SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        final String mitoken = prefs.getString("mitoken", "");
        final String urlget = prefs.getString("urlmain", "");
        final String mIdRequest = prefs.getString("miIdRequest", "");
        final String miDevice_Id = prefs.getString("miDevice_Id", "");
        final String miIdClient = prefs.getString("miIdClient", "");
        final String UserLatitude = prefs.getString("xLatitude", "0");
        final String UserLongitude = prefs.getString("xLongitude", "0");

        String ROOT_URL = urlget + "onBoard";
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        }
        Log.e("miapp", "peticion onboard");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ROOT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject Respuesta_onboard;
                        try {
                            Respuesta_onboard = new JSONObject(response);
                            procesarRespuestaonBoard(Respuesta_onboard);
                        } catch (JSONException ex) {
                            // A reply that is not JSON is only logged. The form is already
                            // enabled, and "miEstado" stays at "2".
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the earlier error handlers, this one does not return early. It
                        // checks getActivity() before each toast, because the user may already
                        // have left the screen.
                        try {
                            if (!error.getMessage().isEmpty()) {
                                String leermensaje = error.getMessage();
                                try {
                                    JSONObject Objmensaje = new JSONObject(leermensaje);
                                    String MjsError=Objmensaje.getString("Message");
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), MjsError, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException ee) {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                                    }
                                    ee.printStackTrace();
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        ) {
            protected VolleyError parseNetworkError(VolleyError volleyError) {

                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        volleyError = new VolleyError(new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers)));
                    } catch (UnsupportedEncodingException e) {
                        return new VolleyError(e.getMessage());
                    }
                }
                return volleyError;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("RequestId", mIdRequest);
                params.put("Type", "1");
                params.put("Device_Id", miDevice_Id);
                params.put("IdClient", miIdClient);
                params.put("Latitude", UserLatitude);
                params.put("Longitude", UserLongitude);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "application/x-www-form-urlencoded");
                headers.put("Authorization", "Bearer " + mitoken);
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Final step: "miEstado" becomes "3", and the fragment leaves the screen through the
     * activity's back handling. Like the error handler, it does nothing once the fragment is
     * detached.
     */
    private void procesarRespuestaonBoard(JSONObject Respuesta_onboard) {
        if (getActivity() == null) return;
        SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("miEstado","3");
        editor.commit();
        // The fragment leaves the screen through the activity's back handling, so what the user
        // sees next depends on the hosting activity.
        getActivity().onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void disableAutofill() {
        // Setting the flag on the decor view excludes the whole window and all its descendants
        // from autofill, including every field of this form.
        getActivity().getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    /**
     * Reverses desactivarFormulario on the same views. The handlers call it when a step fails, and
     * procesarRespuestaconfirmTrip calls it after confirmTrip succeeds.
     */
    public void activarFormulario(){
        txtlog.setEnabled(true);
        Tinom.setEnabled(true);
        Txtnom.setEnabled(true);
        Titel.setEnabled(true);
        Txttel.setEnabled(true);
        TiDestino.setEnabled(true);
        txtDestino.setEnabled(true);
        TiCodigo.setEnabled(true);
        txtCodigo.setEnabled(true);
        btnSolicitar.setEnabled(true);
    }
    /**
     * Disabling the button keeps a second click from starting another chain while one is still in
     * flight. It is called before any request is queued.
     */
    public void desactivarFormulario(){

        txtlog.setEnabled(false);
        Tinom.setEnabled(false);
        Txtnom.setEnabled(false);
        Titel.setEnabled(false);
        Txttel.setEnabled(false);
        TiDestino.setEnabled(false);
        txtDestino.setEnabled(false);
        TiCodigo.setEnabled(false);
        txtCodigo.setEnabled(false);
        btnSolicitar.setEnabled(false);
    }
}
