/*
 * Fragment that shows alert entries in a ListView through an ArrayAdapter backed by the datos
 * list, so rows appear only for entries in that list once the adapter is notified. The layout is
 * inflated in onCreateView, and the views are looked up and wired later in onActivityCreated. The
 * add button only shows a toast saying the option is not enabled.
 */
package com.gallerex.movipdriver.alertas;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.movipdriver.R;
import com.gallerex.movipdriver.miLibreria;

import java.util.ArrayList;

public class alertasActivity extends Fragment {

    private miLibreria milib;
    /**
     * Adapter over datos; onActivityCreated creates it and sets it on the list.
     */
    private ArrayAdapter<Alertas> adapter;
    private ArrayList<Alertas> datos = new ArrayList<>();
    TextView txtlog;
    ListView lstListado;
    FloatingActionButton btn_agregar;

    /**
     * Caches the row's views in the row tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        Toolbar toolbarCard;
        TextView LblText;
        TextView LblFecha;
        TextView LblDistancia;
    }

    public alertasActivity() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_alertas, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        milib = new miLibreria();
        // getView() is non-null here only because onCreateView has already returned the inflated
        // layout.
        txtlog =  getView().findViewById(R.id.txtlog);

        lstListado = getView().findViewById(R.id.LstOpciones);
        adapter = new AdaptadorAlertas(getActivity());
        lstListado.setAdapter(adapter);

        btn_agregar = getView().findViewById(R.id.btn_agregar);

        btn_agregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(getActivity(),"Opcion no habilitada",Toast.LENGTH_SHORT).show();
            }
        });
    }

    class AdaptadorAlertas extends ArrayAdapter<Alertas> {

        AdaptadorAlertas(Context context) {
            // Passing datos makes the adapter read and count the fragment's own list, so changes
            // to datos show up after notifyDataSetChanged.
            super(context, R.layout.listitem_alertas, datos);
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.listitem_alertas, null);
                holder = new ViewHolder();
                holder.toolbarCard = convertView.findViewById(R.id.toolbarCard);
                // The card menu is inflated only when a row is first built; recycled rows keep it,
                // so menu items are not added twice.
                holder.toolbarCard.inflateMenu(R.menu.alertas_menu);
                holder.LblText = convertView.findViewById(R.id.LblText);
                holder.LblFecha = convertView.findViewById(R.id.LblFecha);
                holder.LblDistancia = convertView.findViewById(R.id.LblDistancia);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //mifecha
            holder.LblFecha.setText(datos.get(position).getFechaAlertas());
            //mi nombre
            holder.LblText.setText(datos.get(position).getNombreAlertas());
            //Distancia
            String mimetroTexto=datos.get(position).getDistanciaAlertas();
            // A distance of "0" hides the label; any other value gets a unit suffix, for example
            // "12" becomes "12 Km".
            if (mimetroTexto.equals("0"))
                mimetroTexto="";
            else
                mimetroTexto+=" Km";

            holder.LblDistancia.setText(mimetroTexto);
            return(convertView);
        }
    }



}
