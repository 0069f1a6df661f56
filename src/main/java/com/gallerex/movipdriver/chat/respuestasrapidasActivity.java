/*
 * Shows a fixed list of short status phrases and hands the tapped phrase back to the activity that
 * opened this screen. The phrase is returned as the "result" extra with RESULT_OK, and the screen
 * then closes.
 */
package com.gallerex.movipdriver.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.movipdriver.R;

public class respuestasrapidasActivity extends AppCompatActivity {

    String MIURL;
    String TOKEN;
    SharedPreferences prefs;
    private ImageButton buttonatras;
    private TextView textView1;
    private ListView LstOpciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_respuestasrapidas);
        LstOpciones = findViewById(R.id.LstOpciones);
        prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        MIURL = prefs.getString("urlmainkey","");
        TOKEN = prefs.getString("tokenkey","");
        buttonatras = findViewById(R.id.buttonatras);
        textView1 = findViewById(R.id.textView1);
        // The back button closes the screen without calling setResult, so the caller receives
        // RESULT_CANCELED and no "result" extra.
        buttonatras.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Instanciamos un ArrayAdapter
        final String[] datos =
                new String[]{"Activo", "Inactivo", "Varado",
                        "Estrellado", "Recibido-entendido –copiado",
                        "Viaje en curso", "Problema",
                        "Pasajero sospechoso", "Atraco", "Herido", "Muerto",
                        "Policía de tránsito", "Policía",
                        "Ayuda", "Solicitar llamada telefónica","Mensaje","Viaje finalizado o, cumplido"};

        // simple_list_item_1 draws each string of datos as one text row, in array order.
        ArrayAdapter<String> adaptador =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, datos);

        LstOpciones.setAdapter(adaptador);
        LstOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                // The adapter holds the same array in the same order, so position indexes datos
                // directly. For example, tapping the third row gives position 2, which returns
                // "Varado".
                intent.putExtra("result", datos[position]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
