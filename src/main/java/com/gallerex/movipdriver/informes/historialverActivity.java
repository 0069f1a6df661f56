/*
 * Shows the trip history returned by the server as a list with a totals footer. onCreate reads the
 * raw JSON from the mihistorial extra and keeps only NUEVO and Cerrada con exito entries. It
 * merges entries sharing a Request_Id into one Historial row and drops rows that never received a
 * closing date. A background thread then turns each row's coordinates into address text with
 * Geocoder and, back on the main thread, recomputes the footer totals and refreshes the adapter.
 * The datos list is shared by the adapter, the totals and that thread.
 */
package com.gallerex.movipdriver.informes;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyLog;
import com.gallerex.movipdriver.R;
import com.gallerex.movipdriver.miLibreria;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class historialverActivity extends AppCompatActivity {

    miLibreria milib;

    /**
     * Backs AdaptadorHistorial directly; onCreate fills it and the geocoding thread later writes
     * places into its rows.
     */
    private ArrayList<Historial> datos = new ArrayList<Historial>();
    private ArrayAdapter<Historial> adapter;

    ListView lstListado;
    TextView txtlog;
    /**
     * Holds the two total TextViews that actualizarTotales writes; added as a list footer so it
     * follows the last row.
     */
    private View footer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historialver);


        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        txtlog=findViewById(R.id.txtlog);
        lstListado=findViewById(R.id.LstOpciones);

        adapter=new AdaptadorHistorial(this);

        lstListado.setAdapter(adapter);

        footer = getLayoutInflater().inflate(R.layout.listfooter_historialver, null);
        lstListado.addFooterView(footer);

        milib=new miLibreria();
        String miregistro="";

        Intent mIntent = getIntent();

        if (mIntent != null){
            miregistro = mIntent.getStringExtra("mihistorial");
        }

        // An empty extra shows Sin datos and leaves the list and footer unfilled.
        if (miregistro.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Sin datos", Toast.LENGTH_SHORT).show();
            return;
        }


        // INFORMACION DEL CLIENTE
        JSONObject jsonRootObject;
        JSONArray jsonResultado;
        try {
            jsonRootObject = new JSONObject(miregistro);
            // Each element is one state event of a trip, and several elements can share a
            // Request_Id.
            jsonResultado=jsonRootObject.getJSONArray("Result");

            for (int i=0;i<jsonResultado.length();i++){

                JSONObject json1 = jsonResultado.getJSONObject(i);

                String FirstName="";
                String LastName="";
                String mlatitud;
                String mlongitud;
                String mtarifa;
                String miRequest_Id;
                String mi_Calification ;
                String mi_Estado ;
                String miidrequest;

                // getString throws JSONException when any of these keys is missing, which skips
                // all remaining entries and the address lookup.
                mi_Calification=json1.getString("Calification");
                FirstName=json1.getString("FirstName");
                LastName=json1.getString("LastName");

                miRequest_Id=json1.getString("Request_Id");
                mi_Estado=json1.getString("Estado");


                mtarifa=json1.getString("Rate");
                miidrequest=json1.getString("idrequest");

                // Logged at error level for every entry, including those skipped below.
                Log.e(VolleyLog.TAG, "este es el miidrequest:"+ miidrequest);



                // Entries in any other state are ignored, including their name, rate and rating.
                if(mi_Estado.equals("Cerrada con exito")||mi_Estado.equals("NUEVO")){
                    // Only the first element of each coordinate array is used.
                    JSONArray json_lat =json1.getJSONArray("Latitude");
                    mlatitud=json_lat.getString(0);
                    JSONArray json_lon =json1.getJSONArray("Longitude");
                    mlongitud=json_lon.getString(0);


                    // Una calificacion no numerica se reemplaza por "0"
                    try {
                        // Parsed only as a test; numeric text is kept as it was received.
                        Double.parseDouble(mi_Calification);
                    }catch (NumberFormatException xx){
                        mi_Calification="0";
                        xx.printStackTrace();
                    }


                    Double miLat=0.0;
                    Double miLon=0.0;
                    // If latitude fails to parse, both stay 0.0; if only longitude fails, it stays
                    // 0.0. The geocoding loop tests only latitude against 0.
                    try {
                        miLat=Double.parseDouble(mlatitud);
                        miLon=Double.parseDouble(mlongitud);
                    }catch (NumberFormatException xx){
                        xx.printStackTrace();
                    }

                    // A non-numeric Rate counts as 0.00 in the row and in the totals.
                    Double dtarifa=0.00;
                    try {
                        dtarifa=Double.parseDouble(mtarifa);
                    }catch (NumberFormatException xx){
                        xx.printStackTrace();
                    }



                    // CONVERSION DE LA FECHA ORIGINAL
                    String Fecha_Obj = json1.getString("Date");
                    // The quoted 'Z' is matched as a literal, so the time is read in the device's
                    // default zone, not as UTC.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    Date newDate = sdf.parse(Fecha_Obj);

                    // AGREGADO 2 HORAS A LA ZONA HORARIA
                    newDate.setTime(newDate.getTime()+(2*60*60*1000));

                    // For example T10:15:00.000Z is shown as 12:15:00 of the same day, while times
                    // from 22:00 onward move to the next day.
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String newFecha_Obj = sdf.format(newDate);



                    // A NUEVO entry writes the o fields of the matching row and a closing entry
                    // its d fields, so a later entry of the same kind overwrites an earlier one.
                    Boolean siexiste = false;
                    for (int j = 0; j < datos.size(); j++) {
                        if (datos.get(j).getIdHistorial().equals(miRequest_Id)) {
                            if(mi_Estado.equals("NUEVO")){
                                datos.get(j).setFechaoHistorial(newFecha_Obj);
                                datos.get(j).setLatoHistorial(miLat);
                                datos.get(j).setLonoHistorial(miLon);
                            } else {
                                datos.get(j).setFechadHistorial(newFecha_Obj);
                                datos.get(j).setLatdHistorial(miLat);
                                datos.get(j).setLondHistorial(miLon);
                            }
                            siexiste = true;
                        }
                    }

                    // The first entry of a trip also fixes its rating, name and rate, and later
                    // entries do not change them. Unfilled dates are empty strings, unfilled
                    // places and the plate single spaces, and unfilled coordinates 0.00.
                    if (!siexiste) {
                        if(mi_Estado.equals("NUEVO")){
                            datos.add(new Historial(miRequest_Id, newFecha_Obj, " ", "", " ", mi_Calification, FirstName +" "+ LastName, " ", miLat, miLon, 0.00, 0.00, dtarifa, miidrequest));
                        } else {
                            datos.add(new Historial(miRequest_Id, "", " ", newFecha_Obj  , " ", mi_Calification, FirstName +" "+ LastName, " ", 0.00, 0.00, miLat, miLon, dtarifa, miidrequest));
                        }

                    }

                }


            }

            //////////////////
            // QUITAR LOS REGISTROS QUE SOLO TIENEN FECHAS DE SOLICITUD, ES DECIR; QUE NO ESTAN CERRADOS.
            Iterator<Historial> iter = datos.iterator();

            while (iter.hasNext()) {
                Historial u = iter.next();

                String fini = u.getFechadHistorial();

                // A trip that had only a NUEVO entry still has an empty fechad and is removed; one
                // with only a closing entry stays, with an empty origin date and no origin place.
                if (fini.isEmpty()) {
                    iter.remove();
                }
            }



            // Geocoding blocks on the network, so it runs off the main thread. The totals and the
            // list are refreshed on the main thread once every place is known.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for(int i=0;i<datos.size();i++) {

                        Double mlatd = datos.get(i).getLatdHistorial();
                        Double mlond = datos.get(i).getLondHistorial();
                        String RutaPhysical="";
                        // Zero marks coordinates never set, and the place is left empty; a real
                        // latitude of exactly 0 is handled the same way.
                        if (mlatd!=0) {
                            Location mLocation=new Location("gps");
                            mLocation.setLatitude(mlatd);
                            mLocation.setLongitude(mlond);
                            RutaPhysical=convertLocationToAddress(mLocation);
                        }

                        datos.get(i).setLugardHistorial(RutaPhysical);


                        Double mlato = datos.get(i).getLatoHistorial();
                        Double mlono = datos.get(i).getLonoHistorial();
                        String RutaPhysicalo="";
                        if (mlato!=0) {
                            Location mLocationo=new Location("gps");
                            mLocationo.setLatitude(mlato);
                            mLocationo.setLongitude(mlono);
                            RutaPhysicalo=convertLocationToAddress(mLocationo);
                        }

                        datos.get(i).setLugaroHistorial(RutaPhysicalo);



                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actualizarTotales();

                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
            ///////////////////////////////////////////////////////



        } catch (JSONException e) {
            // Either failure skips the background thread, so places and totals are never filled
            // in.
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }




    }

    // AL OPRIMIR LA FLECHA VUELVE A LA ACTIVITY QUE LO INVOCO
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Uses the default locale's separators: where a comma groups and a dot marks decimals,
     * 1234567.5 becomes 1,234,567.50 and 0 becomes 0.00. A null value throws on unboxing.
     */
    public String doubletostringmoneda(Double mvalor){
        DecimalFormat formateador = new DecimalFormat("#,###,##0.00");
        double cantidadmoneda = mvalor.doubleValue();
        return (formateador.format(cantidadmoneda));
    }

    /**
     * Blocking lookup of one address for a point that returns text in each case: no hay red on an
     * I/O failure, localizacion incorrecta for an invalid coordinate, Dirección no encontrada when
     * nothing matches, or the match's address lines joined by the platform line separator.
     */
    private String convertLocationToAddress(Location location) {

        String mregreso="";
        int maxResults=1;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;


        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(),
                    // Get just a single address.
                    maxResults);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            String errorMessage = "no hay red";
            mregreso=errorMessage;

            Log.e(VolleyLog.TAG, errorMessage, ioException);

        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            String errorMessage = "localizacion incorrecta";
            mregreso=errorMessage;

            Log.e(VolleyLog.TAG, "localizacion incorrecta. " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " +
                    location.getLongitude(), illegalArgumentException);

        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {

            // Keeps an earlier error text, so no hay red or localizacion incorrecta is not
            // replaced.
            if(mregreso.isEmpty()){
                String errorMessage = "Dirección no encontrada";
                mregreso=errorMessage;
                Log.e(VolleyLog.TAG, "Dirección no encontrada");
            }

        } else {

            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine and join them.
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }

            Log.i(VolleyLog.TAG, "Direccion Encontrada");
            mregreso= TextUtils.join(System.getProperty("line.separator"), addressFragments);
        }

        // Removes a fixed city, department and country suffix so that mostly the street part
        // shows; text without that exact suffix is returned unchanged.
        return mregreso.replace(", Ibagué, Tolima, Colombia","");
    }

    /**
     * Caches a row's TextViews in the view tag so a recycled row skips findViewById.
     */
    static class ViewHolder{
        TextView txtorigenfecha;
        TextView txtorigen;
        TextView txtdestinofecha;
        TextView txtdestino;
        TextView lblnombre;
        TextView txtvaltotal;
        TextView lblfgratis;
    }


    class AdaptadorHistorial extends ArrayAdapter<Historial> {

        AdaptadorHistorial(Context context) {

            // Passes datos itself to ArrayAdapter, so the adapter's count follows the list as
            // onCreate changes it.
            super(context, R.layout.listitem_historial,datos);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;





            // A null convertView means no row to recycle, so one is inflated and given a new
            // holder; otherwise the holder stored in its tag is reused.
            if(item==null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                item = inflater.inflate(R.layout.listitem_historial, null);

                holder = new ViewHolder();
                holder.txtorigenfecha = item.findViewById(R.id.txtorigenfecha);
                holder.txtorigen=item.findViewById(R.id.txtorigen);
                holder.txtdestinofecha=item.findViewById(R.id.txtdestinofecha);
                holder.txtdestino=item.findViewById(R.id.txtdestino);
                holder.lblnombre=item.findViewById(R.id.lblnombre);
                holder.txtvaltotal=item.findViewById(R.id.txtvaltotal);
                holder.lblfgratis=item.findViewById(R.id.lblfgratis);

                item.setTag(holder);
            }
            else
            {
                holder=(ViewHolder)item.getTag();
            }


            holder.txtorigenfecha.setText(datos.get(position).getFechaoHistorial());
            holder.txtorigen.setText(datos.get(position).getLugaroHistorial());
            holder.txtdestinofecha.setText(datos.get(position).getFechadHistorial());
            holder.txtdestino.setText(datos.get(position).getLugardHistorial());
            holder.lblnombre.setText(datos.get(position).getNombreHistorial());
            // Prefixed with a dollar sign and given two decimals by doubletostringmoneda.
            holder.txtvaltotal.setText(   "$"+doubletostringmoneda(datos.get(position).getValtotalHistorial()));



            // Any idrequest other than the text "null" shows lblfgratis; the same test in
            // actualizarTotales decides which rates count toward the second total.
            if(!"null".equals(datos.get(position).getidrequest())){
                holder.lblfgratis.setVisibility(View.VISIBLE);
            } else {
                holder.lblfgratis.setVisibility(View.GONE);
            }


            return(item);
        }
    }

    /**
     * Sums every row's rate into the first total and the rates of rows whose idrequest is not the
     * text "null" into the second, then writes both to the footer after " $". Both are left-padded
     * to the width of the first total so the digits line up: totals 12,500.00 and 800.00 show the
     * second with three leading spaces.
     */
    public void actualizarTotales(){

        Double totaltotal=0.00;
        Double totalgratis=0.00;
        TextView txtvaltotaltotal=footer.findViewById(R.id.txtvaltotaltotal);
        TextView txtvaltotalgratis=footer.findViewById(R.id.txtvaltotalgratis);

        for(int i=0;i<datos.size();i++){
            Double valor=datos.get(i).getValtotalHistorial();
            totaltotal=totaltotal+valor;



            String midgratis=datos.get(i).getidrequest();
            if(!"null".equals(midgratis)) {
                totalgratis = totalgratis + valor;
            }

        }


        // smonto is used only for its length as the shared width.
        String smonto=doubletostringmoneda(totaltotal);


        txtvaltotaltotal.setText(" $"+padLeft(doubletostringmoneda(totaltotal),smonto.length(),' '));
        txtvaltotalgratis.setText(" $"+padLeft(doubletostringmoneda(totalgratis),smonto.length(),' '));

    }


    /**
     * Pads on the left by reversing, appending the mask and reversing back: ("5.00", 6, ' ') gives
     * two spaces then 5.00. A string already at or over the length is returned unchanged.
     */
    public static String padLeft(String inputString, int length, char mask) {
        StringBuilder sb = new StringBuilder(inputString).reverse();
        while (sb.length() < length) {
            sb.append(mask);
        }
        return sb.reverse().toString();
    }



}
