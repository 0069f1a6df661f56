package com.gallerex.movipdriver.sos;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.gallerex.movipdriver.R;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private static final String TAG = "CustomInfoWindowAdapter";

    private LayoutInflater inflater;

    public CustomInfoWindowAdapter(LayoutInflater i) {
        inflater = i;
    }

    @Override
    // Defines the contents of the InfoWindow
    public View getInfoContents(Marker marker) {

        // Getting view from the layout file infowindow_sos
        View v = inflater.inflate(R.layout.infowindow_sos, null);

        // Getting the Sos attached to the marker
        Sos refsos = (Sos) marker.getTag();
        // Getting reference to the TextView to set the date
        TextView txtDate = v.findViewById(R.id.LblFecha);

        // Getting reference to the TextView to set the address
        TextView txtDirecc = v.findViewById(R.id.LblGps);

        TextView txtPlate = v.findViewById(R.id.LblPlaca);

        if (refsos == null) {
            // Markers without an Sos tag use the default contents
            return null;
        }

        // Setting the date
        txtDate.setText(refsos.getDate());

        // Setting the address
       txtDirecc.setText(refsos.getDirecc());

        txtPlate.setText(refsos.getPlate());
        // Returning the view containing InfoWindow contents
        return v;

    }

    @Override
    // Defines the InfoWindow (popup window) itself
    // If null custom method "getInfoContents" will be called
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
