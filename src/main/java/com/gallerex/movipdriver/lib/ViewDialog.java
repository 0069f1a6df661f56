package com.gallerex.movipdriver.lib;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a message with its title and a button that closes the dialog.
 */
public class ViewDialog {

    public void showDialog(Activity activity, String mensaje, String titulo) {
        new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton("Aceptar", null)
                .show();
    }
}
