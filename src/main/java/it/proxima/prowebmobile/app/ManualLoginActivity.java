/*
 * Runs the manual login screen. The user enters a user code, an app code and a data source, and
 * the activity posts them with a device UUID to MainControl.php through Connection. Each server
 * reply comes back as a local broadcast and is handled by a single receiver. That receiver stores
 * the returned identity in Pref and records accounts in InnerDb. It then either opens
 * MainActivity, asks to activate the device, asks for an email, offers to resend the activation
 * mail, or shows an error. The receiver is created and registered in onResume and unregistered in
 * onPause, so replies are acted on only while the screen is in the foreground.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ManualLoginActivity extends AppCompatActivity {

    /**
     * The three input fields are read by fieldsReady for validation and again by
     * startLoginSequence to build the request.
     */
    private EditText userEdit, appCodeEdit, dataSourceEdit;
    private TextView loginButton;
    /**
     * Pref holds the device UUID and the logged-in identity that the receiver branches write.
     */
    private Pref pref;
    /**
     * A new receiver instance is assigned here on every onResume, and onPause unregisters that
     * same instance.
     */
    private BroadcastReceiver mainBR;
    /**
     * InnerDb is the local list of accounts, keyed by app code and user code, which the login
     * branches add to and activate.
     */
    private InnerDb innerDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_login);
        // initialize must come after setContentView, because the findViewById calls inside it need
        // the inflated layout.
        initialize();
    }

    private void initialize() {
        pref = new Pref(this);
        innerDb = new InnerDb(this);
        userEdit = (EditText) findViewById(R.id.manual_login_activity_userid_edittext);
        appCodeEdit = (EditText) findViewById(R.id.manual_login_activity_appcode_edittext);
        dataSourceEdit = (EditText) findViewById(R.id.manual_login_activity_datasource_edittext);
        // Any editor action on the last field, such as the keyboard's done key, starts the login.
        // Returning false leaves the default handling of that action in place.
        dataSourceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                startLoginSequence();
                return false;
            }
        });
        loginButton = (TextView) findViewById(R.id.manual_login_loginbutton_textview);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginSequence();
            }
        });
    }

    /**
     * String.matches treats its argument as a regular expression over the whole text. The empty
     * pattern therefore matches only a field with no characters, so a field holding only spaces
     * counts as filled. The method returns true only when all three fields are non-empty.
     */
    private boolean fieldsReady() {
        boolean result = !userEdit.getText().toString().matches("") && !appCodeEdit.getText().toString().matches("") &&
                !dataSourceEdit.getText().toString().matches("");
        return result;
    }

    private void startLoginSequence() {
        if(fieldsReady()) {
            // A UUID is generated from the app code only when Pref reports none stored, as the
            // text "not found". Later attempts reuse the stored UUID even if a different app code
            // is typed.
            if(pref.getUUID().matches("not found")) {
                String appCode = appCodeEdit.getText().toString();
                String UUID = pref.generateUUID(appCode);
                pref.storeUUID(UUID);
            }
            // The request map carries the action name, the three field values and the UUID. The
            // reply is handled in initLocalReceiver under the loginwithmanualcode.response action.
            HashMap<String, String> hm = new HashMap<>();
            hm.put("action", "loginWithManualCode");
            hm.put("user", userEdit.getText().toString());
            hm.put("appcode", appCodeEdit.getText().toString());
            hm.put("datasource", dataSourceEdit.getText().toString());
            hm.put("UUID", pref.getUUID());
            Connection db = new Connection(hm, "MainControl.php", "loginWithManualCode", this);
            db.go();
        } else {
            // An empty field sends nothing and only shows the toast.
            Toast.makeText(this, getResources().getString(R.string.toast_empty_fields), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calling finish after starting MainActivity removes this screen from the back stack, so back
     * from the main screen does not return here.
     */
    private void goToMainScreen() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Reached from the notsecure and notsecuresubuser replies, after those branches have written
     * the identity into Pref. The request is built from Pref's main information map, not from the
     * text fields.
     */
    private void askForDeviceActivation() {
        final Dialog ask = new Dialog(this);
        ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ask.setContentView(R.layout.dialog_askfordeviceactivation);
        TextView ok = (TextView) ask.findViewById(R.id.dialog_deviceactivation_confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This map depends on the Main values stored by the receiver just before the
                // dialog opened. The UUID is added on top of it.
                HashMap<String, String> hm = pref.getMainInformationHashMap();
                hm.put("action", "activateDevice");
                hm.put("UUID", pref.getUUID());
                Connection db = new Connection(hm, "MainControl.php", "activateDevice", ManualLoginActivity.this);
                db.go();
                // The activatedevice response marks the user active locally on success.
                ask.dismiss();
            }
        });
        // Cancelling only closes the dialog and leaves the user on this screen. Persistent login
        // stays set in Pref, but userLogged is not set and the account is not activated.
        TextView cancel = (TextView) ask.findViewById(R.id.dialog_deviceactivation_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask.dismiss();
            }
        });
        ask.show();
    }

    /**
     * Opened for the noemailfound reply. The four values come from that broadcast's extras, not
     * from the input fields, so the update targets the account the server named.
     */
    private void askForEmail(final String usercode, final String appcode, final String datasource, final String UUID) {
        final Dialog ask = new Dialog(this);
        ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ask.setContentView(R.layout.dialog_askforemail);
        final EditText emailEdit = (EditText) ask.findViewById(R.id.dialog_askforemail_email_edittext);
        final EditText repeatEmailEdit = (EditText) ask.findViewById(R.id.dialog_askforemail_repeatemail_edittext);
        TextView ok = (TextView) ask.findViewById(R.id.dialog_askforemail_confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: both fields non-empty, both containing "@", then equal.
                // For example, "a@b" and "a@c" pass the first two checks and get the mismatch
                // toast, while "ab" in either field gets the invalid-address toast. Only the
                // presence of "@" is checked.
                if(!emailEdit.getText().toString().matches("") && !repeatEmailEdit.getText().toString().matches("")) {
                    if (emailEdit.getText().toString().contains("@") && repeatEmailEdit.getText().toString().contains("@")) {
                        if (!emailEdit.getText().toString().equals(repeatEmailEdit.getText().toString())) {
                            Toast.makeText(ManualLoginActivity.this, "Gli indirizzi inseriti non non sono uguali", Toast.LENGTH_SHORT).show();
                        } else {
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("action", "updateEmail");
                            hm.put("user", usercode);
                            hm.put("appcode", appcode);
                            hm.put("datasource", datasource);
                            hm.put("UUID", UUID);
                            hm.put("email", emailEdit.getText().toString());
                            // The dialog closes as soon as the request is sent. A successful
                            // updateemail.response reply then shows the sent-email popup.
                            Connection db = new Connection(hm, "MainControl.php", "updateEmail", ManualLoginActivity.this);
                            db.go();
                            ask.dismiss();
                        }
                    }
                    else {
                        Toast.makeText(ManualLoginActivity.this, "Indirizzo email non valido", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ManualLoginActivity.this, "E' necessario riempire i campi richiesti", Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView cancel = (TextView) ask.findViewById(R.id.dialog_askforemail_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the activation dialog, cancelling here also closes the activity, ending
                // the manual login attempt.
                ask.dismiss();
                finish();
            }
        });
        ask.show();
    }

    /**
     * Shown for the accountnotactive reply. The user goes under the key "usercode" here, whereas
     * the login and email requests use "user", so the keys passed to ResendMailPopIt follow its
     * own naming.
     */
    private void showResendEmail(String usercode, String appcode, String datasource, String UUID) {
        HashMap<String, String> params = new HashMap<>();
        params.put("usercode", usercode);
        params.put("appcode", appcode);
        params.put("datasource", datasource);
        params.put("UUID", UUID);
        ResendMailPopIt repop = new ResendMailPopIt(getResources().getString(R.string.resendpopit_header), getResources().getString(R.string.resendpopit_body), "blue", this, params);
        repop.show();
    }

    /**
     * Shared by the updateemail and resendactivationmail success branches.
     */
    private void showSentEmail() {
        PopIt pop = new PopIt(getResources().getString(R.string.popit_sentemail_header), getResources().getString(R.string.popit_sentemail_body), "green", this);
        pop.show();
    }

    /** TODO
     * Queste funzioni sono standard del ciclo di vita delle activities. Se abiliti i listener devi registrarli qui.
     * */
    @Override
    public void onResume() {
        // A fresh receiver is built and registered on each resume, after Helper is told the
        // activity is in the foreground.
        super.onResume();
        Helper.resumeActivity();
        initLocalReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.pauseActivity();
        // Unregistering the receiver removes every filter it was registered with in
        // restoreBroadCastIntents. Replies that arrive while paused are therefore not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBR);
    }

    @Override
    public void onBackPressed(){
        // Back always opens LoginActivity explicitly and finishes this screen, rather than popping
        // whatever screen was below it.
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Builds the one receiver that handles all five broadcast actions and then registers it. Which
     * branch runs depends first on the action and then on the "result" extra.
     */
    private void initLocalReceiver(){
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.matches("it.proxima.prowebmobile.loginwithmanualcode.response")) {
                    String responseResult = intent.getStringExtra("result");
                    // The error result is tested before any other. It shows a report popup that
                    // combines Pref's standard information with the server's errmsg extra.
                    if(intent.getStringExtra("result").matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ManualLoginActivity.this, error);
                        errorPop.show();
                    }
                    else if(responseResult.matches("notsecure")) {
                        pref.setMainAppCode(intent.getStringExtra("appcode"));
                        pref.setMainUser(intent.getStringExtra("user"));
                        pref.setMainDataSource(intent.getStringExtra("datasource"));
                        pref.setMainUtUtent(intent.getStringExtra("ututent"));
                        pref.setUtUtent(intent.getStringExtra("ututent"));
                        pref.setLastUser(intent.getStringExtra("user"));
                        pref.setPersistentLogin(true);
                        pref.setAppCode(intent.getStringExtra("appcode"));
                        pref.setDataSource(intent.getStringExtra("datasource"));
                        // The main account is added only if InnerDb has no row for this app code
                        // and user, so repeated logins do not duplicate it. The values come back
                        // out of Pref, which was filled just above.
                        if(!innerDb.userExist(intent.getStringExtra("appcode"), intent.getStringExtra("user"))) {
                            innerDb.addUser(pref.getAppCode(), pref.getLastUser(), pref.getDataSource(), pref.getUtUtent());
                        }
                        // The optional subuserlist extra is a serialized list of Utenza. Each
                        // entry is added under the same exists-check, so only accounts not yet
                        // known are inserted.
                        if(intent.hasExtra("subuserlist")) {
                            ArrayList<Utenza> utenze = (ArrayList<Utenza>) intent.getSerializableExtra("subuserlist");
                            int c = utenze.size();
                            for(int i = 0; i < c; i++) {
                                Utenza utenza = utenze.get(i);
                                if(!innerDb.userExist(utenza.getAppCode(), utenza.getUserCode())) {
                                    innerDb.addUser(utenza.getAppCode(), utenza.getUserCode(), utenza.getDataSource(), utenza.getUtutent());
                                }
                            }
                        }
                        askForDeviceActivation();
                    }
                    else if(responseResult.matches("usernotfound")) {
                        // A user-not-found reply only informs the user, and nothing is stored.
                        Toast.makeText(ManualLoginActivity.this, getResources().getString(R.string.toast_login_usernotfound), Toast.LENGTH_LONG).show();
                    }
                    else if(responseResult.matches("notverified")) {
                        Toast.makeText(ManualLoginActivity.this, getResources().getString(R.string.toast_login_usernotverified), Toast.LENGTH_LONG).show();
                    }
                    else if(responseResult.matches("accountnotactive")) {
                        // The resend popup gets the account identifiers from the reply extras,
                        // including the UUID the server returned.
                        showResendEmail(intent.getStringExtra("user"), intent.getStringExtra("appcode"), intent.getStringExtra("datasource"), intent.getStringExtra("UUID"));
                    }
                    else if(responseResult.matches("noemailfound")) {
                        askForEmail(intent.getStringExtra("user"), intent.getStringExtra("appcode"), intent.getStringExtra("datasource"), intent.getStringExtra("UUID"));
                    }
                    else if(responseResult.matches("success")) {
                        // inizio login con successo senza ututent secondario //
                        pref.setMainAppCode(intent.getStringExtra("appcode"));
                        pref.setMainUser(intent.getStringExtra("user"));
                        pref.setMainDataSource(intent.getStringExtra("datasource"));
                        pref.setMainUtUtent(intent.getStringExtra("ututent"));
                        if(intent.hasExtra("utapidpro")) {
                            pref.setUtApIdPro(intent.getStringExtra("utapidpro"));
                        }
                        if(intent.hasExtra("ututent")) {
                            pref.setUtUtent(intent.getStringExtra("ututent"));
                        }
                        pref.setLastUser(intent.getStringExtra("user"));
                        pref.setAppCode(intent.getStringExtra("appcode"));
                        pref.setDataSource(intent.getStringExtra("datasource"));
                        pref.setPersistentLogin(true);
                        pref.setUserLogged(true);
                        if(!innerDb.userExist(intent.getStringExtra("appcode"), intent.getStringExtra("user"))) {
                            innerDb.addUser(pref.getAppCode(), pref.getLastUser(), pref.getDataSource(), pref.getUtUtent());
                        }
                        if(intent.hasExtra("subuserlist")) {
                            ArrayList<Utenza> utenze = (ArrayList<Utenza>) intent.getSerializableExtra("subuserlist");
                            int c = utenze.size();
                            for(int i = 0; i < c; i++) {
                                Utenza utenza = utenze.get(i);
                                if(!innerDb.userExist(utenza.getAppCode(), utenza.getUserCode())) {
                                    innerDb.addUser(utenza.getAppCode(), utenza.getUserCode(), utenza.getDataSource(), utenza.getUtutent());
                                }
                            }
                        }
                        // Activation runs after the insertions above, so the main account row
                        // exists by the time it is activated.
                        innerDb.activateUser(pref.getAppCode(), pref.getLastUser());
                        goToMainScreen();
                        //fine login con successo senza ututent secondario //
                    }
                    else if(responseResult.matches("subuser")) {
                        // inizio login con successo con ututent secondario //
                        if(intent.hasExtra("utapidpro")) {
                            pref.setUtApIdPro(intent.getStringExtra("utapidpro"));
                        }
                        if(intent.hasExtra("ututent")) {
                            pref.setUtUtent(intent.getStringExtra("ututent"));
                        }
                        pref.setMainAppCode(intent.getStringExtra("appcode"));
                        pref.setMainUser(intent.getStringExtra("user"));
                        pref.setMainDataSource(intent.getStringExtra("datasource"));
                        pref.setMainUtUtent(intent.getStringExtra("ututent"));
                        pref.setLastUser(intent.getStringExtra("user"));
                        pref.setAppCode(intent.getStringExtra("appcode"));
                        pref.setDataSource(intent.getStringExtra("datasource"));
                        pref.setPersistentLogin(true);
                        pref.setUserLogged(true);
                        if(!innerDb.userExist(intent.getStringExtra("appcode"), intent.getStringExtra("user"))) {
                            innerDb.addUser(pref.getAppCode(), pref.getLastUser(), pref.getDataSource(), pref.getUtUtent());
                        }
                        if(intent.hasExtra("subuserlist")) {
                            ArrayList<Utenza> utenze = (ArrayList<Utenza>) intent.getSerializableExtra("subuserlist");
                            int c = utenze.size();
                            for(int i = 0; i < c; i++) {
                                Utenza utenza = utenze.get(i);
                                if(!innerDb.userExist(utenza.getAppCode(), utenza.getUserCode())) {
                                    innerDb.addUser(utenza.getAppCode(), utenza.getUserCode(), utenza.getDataSource(), utenza.getUtutent());
                                }
                            }
                        }
                        innerDb.activateUser(pref.getAppCode(), pref.getLastUser());
                        goToMainScreen();
                        //fine login con successo con ututent secondario //
                    }
                    else if(responseResult.matches("notsecuresubuser")) {
                        pref.setMainAppCode(intent.getStringExtra("appcode"));
                        pref.setMainUser(intent.getStringExtra("user"));
                        pref.setMainDataSource(intent.getStringExtra("datasource"));
                        pref.setMainUtUtent(intent.getStringExtra("ututent"));
                        pref.setUtUtent(intent.getStringExtra("ututent"));
                        pref.setLastUser(intent.getStringExtra("user"));
                        pref.setPersistentLogin(true);
                        pref.setAppCode(intent.getStringExtra("appcode"));
                        pref.setDataSource(intent.getStringExtra("datasource"));
                        if (!innerDb.userExist(intent.getStringExtra("appcode"), intent.getStringExtra("user"))) {
                            innerDb.addUser(pref.getAppCode(), pref.getLastUser(), pref.getDataSource(), pref.getUtUtent());
                        }
                        if (intent.hasExtra("subuserlist")) {
                            ArrayList<Utenza> utenze = (ArrayList<Utenza>) intent.getSerializableExtra("subuserlist");
                            int c = utenze.size();
                            for (int i = 0; i < c; i++) {
                                Utenza utenza = utenze.get(i);
                                if (!innerDb.userExist(utenza.getAppCode(), utenza.getUserCode())) {
                                    innerDb.addUser(utenza.getAppCode(), utenza.getUserCode(), utenza.getDataSource(), utenza.getUtutent());
                                }
                            }
                        }
                        askForDeviceActivation();
                    }
                    // Every login reply is logged after its branch runs. A result matching none of
                    // the branches falls through to this line and nothing else happens.
                    Log.d("LoginActivity", intent.getStringExtra("result"));
                } else if(action.matches("it.proxima.prowebmobile.updateemail.response")) {
                    String responseResult = intent.getStringExtra("result");
                    // The update-email reply uses the same error popup as login. For any result
                    // other than error or success, nothing happens.
                    if(intent.getStringExtra("result").matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ManualLoginActivity.this, error);
                        errorPop.show();
                    }
                    else if(responseResult.matches("success")) {
                        showSentEmail();
                    }
                } else if(action.matches("it.proxima.prowebmobile.resendactivationmail.response")) {
                    // The resend-activation reply is handled the same way as updateemail: an error
                    // report on error and the sent-email popup on success.
                    String responseResult = intent.getStringExtra("result");
                    if(intent.getStringExtra("result").matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ManualLoginActivity.this, error);
                        errorPop.show();
                    }
                    else if(responseResult.matches("success")) {
                        showSentEmail();
                    }
                } else if(action.matches("it.proxima.prowebmobile.activatedevice.response")) {
                    String responseResult = intent.getStringExtra("result");
                    // On success, the account last stored in Pref by the notsecure branches is
                    // activated and the main screen opens. Any other result closes this screen
                    // after the toast.
                    if(responseResult.matches("success")) {
                        innerDb.activateUser(pref.getAppCode(), pref.getLastUser());
                        goToMainScreen();
                    }
                    else {
                        Toast.makeText(ManualLoginActivity.this, "Impossibile attivare il dispositivo", Toast.LENGTH_LONG).show();
                        finish();
                    }

                } else if(action.matches("it.proxima.prowebmobile.connection.notavailable")) {
                    // When a connection-unavailable broadcast arrives, this screen closes without
                    // a message of its own.
                    finish();
                }
            }
        };
        // Registration happens only after mainBR is assigned, so the receiver built above is the
        // one onPause later unregisters.
        restoreBroadCastIntents();
    }

    private void restoreBroadCastIntents() {
        // One receiver is registered once per action. It must listen to all five, because replies
        // to the login, email, resend and activation requests and the connection notice each
        // arrive under their own action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.loginwithmanualcode.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.updateemail.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.resendactivationmail.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.connection.notavailable"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.activatedevice.response"));
    }
}
