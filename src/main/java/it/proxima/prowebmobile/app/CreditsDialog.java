/*
 * Shows the credits layout in a dialog without a title bar, fills in the version text and closes
 * on the close text view.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/*
 * Crediti dell'applicazione, aperti dal menu laterale
 */
public class CreditsDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_credits, container, false);
        TextView version = (TextView) rootView.findViewById(R.id.credits_dialog_version_textview);
        // credits_version is a format string that takes the build's VERSION_NAME as its argument,
        // so the shown version always follows the one set at build time.
        version.setText(getResources().getString(R.string.credits_version, BuildConfig.VERSION_NAME));
        rootView.findViewById(R.id.credits_dialog_close_textview).setOnClickListener(new View.OnClickListener() {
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
        // Requested before the window gets its content, as Android requires for window features.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
