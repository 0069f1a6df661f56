/*
 * Shows a date picker that opens on today's date and hands the chosen date to a listener. The
 * listener is given through newInstance and kept in a field, and onCreateDialog passes it straight
 * to the DatePickerDialog.
 */
package com.gallerex.movipdriver.informes;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Dialogo con la fecha de hoy; la fecha elegida pasa al listener dado.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.getInstance uses the default time zone. Its MONTH value is zero-based, which is
        // the same convention DatePickerDialog expects, so no adjustment is needed.
        final Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), listener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
