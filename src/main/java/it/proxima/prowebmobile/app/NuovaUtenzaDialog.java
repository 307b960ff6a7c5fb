/*
 * Shows a title-less dialog that collects an app code, a user code and a data source for another
 * account. When all three are filled, the add button sends them to MainControl.php with Pref's
 * standard request fields and the action verifyNewUtenzaExist, then closes. If any is empty, a
 * toast asks for them instead. The QR option opens QrReaderDialog and closes this dialog. onStart
 * stretches the window to full width.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class NuovaUtenzaDialog extends DialogFragment {

    private TextView addUtenza;
    private LinearLayout addUtenzaWithQr;
    private EditText appcodeEdit;
    private EditText usercodeEdit;
    private EditText datasourceEdit;
    private Dialog dialog;

    private Pref pref;

    private Bundle args;

    public NuovaUtenzaDialog(){


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_nuova_utenza, container, false);

        args = getArguments();

        pref = new Pref(getActivity());

        appcodeEdit =  (EditText) rootView.findViewById(R.id.nuova_utenza_appcode_edittext);
        usercodeEdit =  (EditText)  rootView.findViewById(R.id.nuova_utenza_userid_edittext);
        datasourceEdit =  (EditText) rootView.findViewById(R.id.nuova_utenza_datasource_edittext);

        addUtenza = (TextView)  rootView.findViewById(R.id.nuova_utenza_addbutton_textview);
        addUtenza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // matches("") is true only for empty text, so a field that holds only spaces
                // counts as filled.
                if(fieldsReady()){
                    HashMap<String, String> hm = pref.getStandardInformationHashMap();
                    hm.put("action", "verifyNewUtenzaExist");
                    hm.put("veryusercode", usercodeEdit.getText().toString());
                    hm.put("veryappcode", appcodeEdit.getText().toString());
                    hm.put("verydatasource", datasourceEdit.getText().toString());

                    // Connection gets getActivity(), so this must run while the fragment is
                    // attached. The dialog is dismissed right after go() and does not wait for the
                    // reply here.
                    Connection db = new Connection(hm, "MainControl.php", "verifyNewUtenzaExist",getActivity());
                    db.go();

                    dismiss();

                }else

                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_empty_fields),Toast.LENGTH_LONG).show();
            }
        });


        addUtenzaWithQr = (LinearLayout)  rootView.findViewById(R.id.nuova_utenza_qr_linear);

        addUtenzaWithQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchQrDialog();
            }
        });

        return rootView;
    }

    private boolean fieldsReady(){

        return !appcodeEdit.getText().toString().matches("") &&
                !usercodeEdit.getText().toString().matches("") &&
                !datasourceEdit.getText().toString().matches("");
    }

    private void launchQrDialog(){

        QrReaderDialog diag = new QrReaderDialog();
        Bundle argu = new Bundle();
        // The reader gets the argument where set to utenza. It is shown through the activity's
        // fragment manager, and this dialog closes right after.
        argu.putString("where","utenza");
        diag.setArguments(argu);

        diag.show(getActivity().getFragmentManager(),"utenzaqr");

        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog can return null, so the layout change is guarded. The width follows the parent
        // and the height wraps the content.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            dialog.getWindow().setLayout(width, height);
        }
    }


}
