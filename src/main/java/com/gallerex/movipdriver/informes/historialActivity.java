/*
 * Lets the driver pick a start and an end date, checks that both are filled, and asks the server
 * for the device's trip history in that range. Tapping either date field opens a
 * DatePickerFragment whose callback writes a yyyy-MM-dd string into that field, and the generate
 * button calls getmiHistory once both fields hold text. getmiHistory reads the token, base URL and
 * device id from the MisPreferencias preferences and shifts the day bounds. It then sends a
 * bearer-authenticated GET through a lazily built Volley queue and, when the Result array is
 * non-empty, opens historialverActivity with the raw reply. The button stays disabled while a
 * request is in flight.
 */
package com.gallerex.movipdriver.informes;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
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
import com.gallerex.movipdriver.R;
import com.gallerex.movipdriver.miLibreria;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A support Fragment despite its name; its views exist only after onCreateView, so the lookups
 * wait for onActivityCreated.
 */
public class historialActivity extends Fragment {

    private TextInputLayout tifechaini;
    private TextInputLayout tifechafin;
    private EditText fechaini;
    private EditText fechafin;
    FloatingActionButton btn_generar;
    private miLibreria milib;
    private RequestQueue queue;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_historial, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        milib=new miLibreria();

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        fechaini = getView().findViewById(R.id.fechaini);
        fechafin = getView().findViewById(R.id.fechafin);
        tifechaini = getView().findViewById(R.id.tifechaini);
        tifechafin = getView().findViewById(R.id.tifechafin);
        btn_generar = getView().findViewById(R.id.btn_generar);


        // Each tap opens a new picker whose chosen date replaces this field's text.
        fechaini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(fechaini);
            }
        });
        fechafin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(fechafin);
            }
        });


        btn_generar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field sets an error on its TextInputLayout and stops before any
                // request, while a filled field clears its earlier error; the start field is
                // checked first, so with both empty only its error appears.
                if(fechaini.getText().toString().isEmpty()){
                    tifechaini.setError("Error: digite fecha inicial!");
                    return;
                } else {
                    tifechaini.setError(null);
                }

                if(fechafin.getText().toString().isEmpty()){
                    tifechafin.setError("Error: digite fecha final!");
                    return;
                } else {
                    tifechafin.setError(null);
                }

                // Generar el informe requerido.
                Toast.makeText(getActivity(), "Consultando...", Toast.LENGTH_LONG).show();
                getmiHistory();
            }
        });
    }


    // OBTENER LA INFORMACION DE LOS HISTORICOS DE TAXI //
    ///////////////////////////////////////////////////////
    public void getmiHistory() {
        // Missing preferences default to empty strings, and the URL and header are still built
        // from them.
        SharedPreferences preferences = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        final String mitoken = preferences.getString("mitoken", "");
        final String urlmain = preferences.getString("urlmain", "");
        final String miDevice_Id = preferences.getString("miDevice_Id", "");
        String fechain=fechaini.getText().toString();
        String fechafi=fechafin.getText().toString();

        // Disabled before any parsing so further taps do nothing until the reply, the error or a
        // date parse failure re-enables it.
        btn_generar.setEnabled(false);
        // The start bound begins at the first second of its day and the end bound ends at the last
        // second, so picking the same day twice still spans a whole day.
        String fechaini_txt = fechain + " 00:00:00";
        String fechafin_txt = fechafi + " 23:59:59";
        // formatterl reads the picked bounds and formatter writes them in the query's form; both
        // use the device's default time zone, and the quoted 'Z' is a literal character, not a
        // conversion to UTC.
        SimpleDateFormat formatterl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String fechaini_ms = "", fechafin_ms = "";
        try {
            Date datefechaini = formatterl.parse(fechaini_txt);
            // Two hours are subtracted from each bound: a start of 00:00:00 is sent as
            // 22:00:00.000Z of the previous day and an end of 23:59:59 as 21:59:59.000Z of the
            // same day. historialverActivity adds two hours back when it shows trip dates.
            long timeini=datefechaini.getTime()-(2*60*60*1000);
            datefechaini.setTime(timeini);
            fechaini_ms = formatter.format(datefechaini);

            Date datefechafin = formatterl.parse(fechafin_txt);
            long timefin=datefechafin.getTime()-(2*60*60*1000);
            datefechafin.setTime(timefin);
            fechafin_ms = formatter.format(datefechafin);

        } catch (ParseException e) {
            e.printStackTrace();
            btn_generar.setEnabled(true);
            return;
        }

        // The dates are appended without encoding; the formatter output holds only digits, dashes,
        // colons, a dot and the letters T and Z.
        String url = urlmain + "trips/history?devices=" + miDevice_Id + "&dateInitial=" + fechaini_ms + "&dateEnd=" + fechafin_ms;

        // The request queue is built on the first call and reused.
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Re-enabled before parsing so every outcome, including a JSON failure,
                        // frees the button. The reply may arrive after the user has left the
                        // screen; then nothing else is done.
                        btn_generar.setEnabled(true);
                        if (getActivity() == null) return;

                        JSONObject jsonRootObject;
                        JSONArray jsonResultado;
                        try {
                            jsonRootObject = new JSONObject(response);

                            // A missing Result key throws here and, like an empty array, leads to
                            // the Sin Datos toast.
                            jsonResultado = jsonRootObject.getJSONArray("Result");

                            if (jsonResultado.length() > 0) {
                                try {

                                    Intent myIntent = new Intent(getActivity(), historialverActivity.class);

                                    Bundle bundle = new Bundle();
                                    // Only the emptiness of Result is checked here; the whole
                                    // reply string is passed on and historialverActivity parses it
                                    // again.
                                    bundle.putString("mihistorial", response);

                                    myIntent.putExtras(bundle);
                                    startActivity(myIntent);

                                }catch (Exception xx){xx.printStackTrace();}



                            } else {
                                Toast.makeText(getActivity(), "Sin Datos", Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(getActivity(), "Sin Datos", Toast.LENGTH_SHORT).show();

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btn_generar.setEnabled(true);
                        if (getActivity() == null) return;
                        JSONObject jsonRootObject;

                        try {
                            // The message is the body that parseNetworkError set when the server
                            // sent one. A JSON body with a Message field shows that text, and
                            // other text shows the connection toast. An empty message shows
                            // nothing, while a null message throws here and reaches the outer
                            // catch's connection toast.
                            if(!error.getMessage().isEmpty()){
                                String respuesta=error.getMessage();
                                try {
                                    jsonRootObject = new JSONObject(respuesta);
                                    String MensajeError=jsonRootObject.getString("Message");
                                    Toast.makeText(getActivity(), MensajeError, Toast.LENGTH_SHORT).show();

                                } catch (JSONException e1) {
                                    Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                                    e1.printStackTrace();

                                }

                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), "Error de Conexión, Intente De Nuevo", Toast.LENGTH_SHORT).show();
                        }


                    }
                }
        ) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // Runs before onErrorResponse. A response body is decoded with the charset from
                // its headers and becomes the message of a new VolleyError that carries no status
                // code or headers; without a body the original error passes through unchanged.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    VolleyError error = null;
                    String body = null;

                    try {
                        body = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                        error = new VolleyError(body);

                    } catch (UnsupportedEncodingException ex) {

                        // An unsupported charset yields an error whose message is the exception
                        // text, which onErrorResponse then tries to read as JSON.
                        error = new VolleyError(ex.getMessage());
                    }

                    return error;
                }

                return volleyError;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the Authorization header is set, from the token read when the request was
                // built, so a token stored later is not used by this request.
                Map<String,String> headers = new HashMap<String, String>();

                // Bearer token authentication
                String auth = "Bearer " +mitoken;
                headers.put("Authorization", auth);

                return headers;
            }
        };
        // Each attempt may wait up to 50000 ms, with Volley's default retry count and backoff
        // multiplier, so the button can stay disabled longer than a single timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }



    /**
     * Muestra el dialog con el componente DatePicker
     * @param txtFecha caja de texto en la cual sera mostrada la fecha
     */
    private void showDatePickerDialog(final EditText txtFecha) {
        // The listener passed to newInstance formats the chosen date, and the fragment is shown
        // under the tag datePicker.
        DatePickerFragment newFragment = DatePickerFragment.newInstance(
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // +1 because January is zero
                    final String selectedDate = year + "-" +twoDigits(month+1) + "-" + twoDigits(day);
                    txtFecha.setText(selectedDate);
                }
            });
        newFragment.show(getFragmentManager(), "datePicker");
    }

    private String twoDigits(int n) {
        // Pads one-digit values with a leading zero: 7 becomes 07 while 12 stays 12.
        return (n<=9) ? ("0"+n) : String.valueOf(n);
    }


}
