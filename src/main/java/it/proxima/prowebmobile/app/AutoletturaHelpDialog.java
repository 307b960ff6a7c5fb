package it.proxima.prowebmobile.app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
 * Istruzioni per leggere il contatore e fotografarlo
 */
public class AutoletturaHelpDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.autolettura_help_header);
        View rootView = inflater.inflate(R.layout.dialog_autolettura_help, container, false);
        rootView.findViewById(R.id.autolettura_help_close_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
