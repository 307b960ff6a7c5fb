/*
 * Shows a dialog that asks only for the personal details the caller marks as missing, and sends
 * them back by local broadcast. The caller's argument Bundle uses the keys birthday, comune, piva
 * and codfisc, with the value "need" for each field to show. onCreateView binds the views and then
 * toggleVisibility reads those arguments. Confirm runs sendMail, which checks the fields through
 * fieldsReady and, if they pass, broadcasts the values and closes; cancel just closes. setAct must
 * be called before the dialog is used, because the Activity it stores opens the date picker and
 * shows every validation toast.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MissingInformationDialog extends DialogFragment {

    private Button birthday;
    private EditText comune;
    private EditText piva;
    private TextView confirm;
    private TextView cancel;
    private Dialog dialog;
    private Activity ac;

    private Bundle args;

    public MissingInformationDialog() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_askmissinginformation, container, false);

        // The caller must have set arguments; toggleVisibility, sendMail and fieldsReady all read
        // args without a null check.
        args = getArguments();

        comune = (EditText) rootView.findViewById(R.id.dialog_askmissinginformation_comune_edittext);
        piva = (EditText) rootView.findViewById(R.id.dialog_askmissinginformation_piva_edittext);

        birthday = (Button) rootView.findViewById(R.id.dialog_askmissinginformation_birthday_button);
        confirm = (TextView) rootView.findViewById(R.id.dialog_askmissinginformation_confirm);
        cancel = (TextView) rootView.findViewById(R.id.dialog_askmissinginformation_cancel);

        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseBirthday();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendMail();
            }
        });

        // Runs after every view has been found, because it changes their visibility, input type
        // and hint.
        toggleVisibility();

        return rootView;
    }

    public void setAct(Activity ac){

        this.ac = ac;
    }

    /**
     * matches compares the whole string, so only a value of exactly "need" shows a field. The one
     * piva EditText serves both tax fields: piva wins, and codfisc is used only when piva is not
     * requested.
     */
    private void toggleVisibility() {

        if (args.containsKey("birthday") && args.getString("birthday").matches("need"))
            birthday.setVisibility(View.VISIBLE);

        else birthday.setVisibility(View.GONE);

        if (args.containsKey("comune") && args.getString("comune").matches("need"))
            comune.setVisibility(View.VISIBLE);

        else comune.setVisibility(View.GONE);

        if (args.containsKey("piva") && args.getString("piva").matches("need")) {
            piva.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Caps typing at 11 characters, and fieldsReady rejects fewer, so exactly 11 digits
            // are accepted.
            setEditMaxLenght(piva, 11);
            piva.setVisibility(View.VISIBLE);
            piva.setHint("Inserisci la partita iva");

        } else if (args.containsKey("codfisc") && args.getString("codfisc").matches("need")) {
            piva.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            setEditMaxLenght(piva, 16);
            piva.setVisibility(View.VISIBLE);
            piva.setHint("Inserisci il codice fiscale");

        } else piva.setVisibility(View.GONE);

    }

    /**
     * Replaces all filters already on the EditText with this single length cap.
     */
    private void setEditMaxLenght(EditText edit,int leng){

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(leng);
        edit.setFilters(FilterArray);
    }

    private void chooseBirthday(){

        // Uses ac, so setAct must have run first; with a null ac this call throws.
        DatePickerDialog dpd = new DatePickerDialog();
        dpd.show(ac.getFragmentManager(), "Scegli la data");
    }

    /**
     * The date goes into the birthday button's label, which is where fieldsReady and sendMail read
     * it from.
     */
    public void setBirthday(String birthdayString){

        birthday.setText(birthdayString);
    }

    /**
     * When any check fails, nothing is sent and the dialog stays open.
     */
    private void sendMail() {


        if (fieldsReady()) {

            Intent intent = new Intent("it.proxima.prowebmobile.missinginformation.response");

            // Extras follow whether the key is present in the arguments, not its "need" value, so
            // a present key adds its field's current text.
            if (args.containsKey("birthday"))intent.putExtra("birthday", birthday.getText().toString()) ;


            if (args.containsKey("piva"))intent.putExtra("piva", piva.getText().toString()) ;

            // codfisc is read from the piva EditText, which toggleVisibility set up for the tax
            // code.
            if (args.containsKey("codfisc"))intent.putExtra("codfisc", piva.getText().toString()) ;

            if (args.containsKey("comune"))intent.putExtra("comune", comune.getText().toString()) ;

            // A local broadcast reaches only receivers registered inside this app for this action.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            dismiss();

        }
    }

    /**
     * The checks form one else-if chain, so at most one toast appears, for the first failing
     * field. Example: piva is requested and "1234" is typed; it is not empty, but length 4 is less
     * than 11, so the 11-character toast shows and false is returned.
     */
    private boolean fieldsReady() {

        boolean ready = true;

        // Helper.isValidDate decides whether the button text counts as a valid birthday.
        if (args.containsKey("birthday") && !Helper.isValidDate(birthday.getText().toString())){

            Toast.makeText(ac, "Si prega di selezionare la data di nascita", Toast.LENGTH_SHORT).show();
            ready = false;
        }else

        if (args.containsKey("comune") && comune.getText().toString().matches("")) {

            Toast.makeText(ac, "Si prega di inserire il comune di nascita", Toast.LENGTH_SHORT).show();
            ready = false;
        } else
        if (args.containsKey("piva") && piva.getText().toString().matches("")) {

            Toast.makeText(ac, "Si prega di inserire la partita iva", Toast.LENGTH_SHORT).show();
            ready = false;
        } else
        if (args.containsKey("piva") && piva.getText().toString().length()<11) {

            Toast.makeText(ac, "La partita iva deve essere di 11 caratteri", Toast.LENGTH_SHORT).show();
            ready = false;
        } else
        if (args.containsKey("codfisc") && piva.getText().toString().matches("")) {

            Toast.makeText(ac, "Si prega di inserire il codice fiscale", Toast.LENGTH_SHORT).show();
            ready = false;
        } else
        if (args.containsKey("codfisc") && piva.getText().toString().length()<16) {

            Toast.makeText(ac, "Il codice fiscale deve essere di 16 caratteri", Toast.LENGTH_SHORT).show();
            ready = false;
        }


        return ready;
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
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }
}
