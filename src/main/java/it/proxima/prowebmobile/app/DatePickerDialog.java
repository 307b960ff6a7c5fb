/*
 * Dialog without a title bar in which the user picks a date no later than today. Only the confirm
 * button sends the date, as a local broadcast, and then closes the dialog; closing it any other
 * way sends nothing.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

/**
 * Date of birth for MissingInformationDialog. On confirm the chosen date goes out as
 * "choosendate" (Helper.DATE_PATTERN) with the choosedate.response action.
 */
public class DatePickerDialog extends DialogFragment {

    private DatePicker picker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_datepicker, container, false);
        picker = (DatePicker) rootView.findViewById(R.id.datepicker_dialog_datepicker);
        // Caps the picker at the current moment, so no future date can be chosen.
        picker.setMaxDate(System.currentTimeMillis());
        rootView.findViewById(R.id.datepicker_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the current time and replaces only year, month and day; the time of
                // day left over does not matter because the pattern keeps only the date. Calendar
                // months are zero-based, so month 2 from the picker comes out as 03 in the string.
                Calendar chosen = Calendar.getInstance();
                chosen.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                Intent rcv = new Intent("it.proxima.prowebmobile.choosedate.response");
                rcv.putExtra("choosendate", Helper.getDate(chosen.getTimeInMillis(), Helper.DATE_PATTERN));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rcv);
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
