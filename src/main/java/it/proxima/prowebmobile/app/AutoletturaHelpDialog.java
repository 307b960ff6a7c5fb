/*
 * Shows the meter-reading help layout in a dialog without a title bar, which the close text view
 * dismisses.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/*
 * Istruzioni per leggere il contatore e fotografarlo
 */
public class AutoletturaHelpDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_autolettura_help, container, false);
        rootView.findViewById(R.id.autolettura_help_close_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is attached to the window, so this runs
        // here, before the framework attaches the view built in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
