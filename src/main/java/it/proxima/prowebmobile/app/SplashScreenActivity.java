package it.proxima.prowebmobile.app;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;

public class SplashScreenActivity extends AppCompatActivity {

    private Pref pref;
    private InnerDb innerDb;
    private ProgressBar pbar;
    private BroadcastReceiver mainBR;

    /*
       onCreate
       Viene eseguito quando l'activity viene creata
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is not registered here but in onResume, so it is registered again each time
        // the activity comes back to the foreground.
        super.onCreate(savedInstanceState);
        // Setto la view
        setContentView(R.layout.activity_splashscreen);
        FirebaseApp.initializeApp(this.getApplicationContext());
        initialize();
    }


    private void initialize() {
        pref = new Pref(this);
        innerDb = new InnerDb(this);
        pbar = findViewById(R.id.activity_splash_progressBar);
        pbar.setIndeterminate(true);
    }

    /*
        startCheck
        Controlla i permessi e decide se mostrare il layout di login o se verificare
        lo stato del login sul server
     */
    private void startCheck() {
        // All three permissions must be granted before any login routing happens. If any one is
        // missing, all of them are requested again through request code 2003.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Verifico se esiste un utente che ha fatto il login
            if (pref.lastUserExist()) {
                // ESISTE UN UTENTE CHE HA GIA' FATTO IL LOGIN
                // Verifico che l'utente abbia selezionato la persistenza del login per vedere se effettuare il checkuserloginstatus
                if (pref.isLoginPersistent()) {
                    // IL LOGIN è PERSISTENTE
                    // L'applicazione sarà in grado di effettuare il login automatico.
                    // Prima però dovrò verificare che l'utente abbia un UUID valido.
                    // Controllo UUID
                    if (pref.getUUID().matches("not found")) {
                        // UUID NON RINTRACCIATO, necessario generare un nuovo UUID
                        String appCode = pref.getAppCode();
                        String UUID = pref.generateUUID(appCode);
                        pref.storeUUID(UUID);
                    }
                    // The response does not come back from this call. It arrives as a local
                    // broadcast handled by mainBR, which onResume registers before calling
                    // startCheck.
                    HashMap<String, String> hm = pref.getMainInformationHashMap();
                    hm.put("action", "checkUserLoginStatus");
                    hm.put("utidgoogle", pref.getUtIdGoogle());
                    hm.put("UUID", pref.getUUID());
                    Connection db = new Connection(hm, "MainControl.php", "checkUserLoginStatus", this);
                    db.go();
                } else {
                    // APRO LOGIN NON PERSISTENTE
                    goToLoginScreen();
                }
            } else {
                // APRO LA SCHERMATA DI LOGIN PER LA PRIMA VOLTA
                goToLoginScreen();
            }
        } else {
            // Ho trovato un problema di permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS}, 2003);

        }
    }

    private void goToLoginScreen() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private void goToMainScreen() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Shows a confirmation dialog for activating this device. Confirming only sends the request;
     * the result arrives later as the activatedevice broadcast.
     * Cancelling closes the splash screen.
     */
    private void askForDeviceActivation() {
        final Dialog ask = new Dialog(this);
        ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ask.setContentView(R.layout.dialog_askfordeviceactivation);
        TextView ok = ask.findViewById(R.id.dialog_deviceactivation_confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> hm = pref.getMainInformationHashMap();
                hm.put("action", "activateDevice");
                hm.put("UUID", pref.getUUID());
                Connection db = new Connection(hm, "MainControl.php", "activateDevice", SplashScreenActivity.this);
                db.go();
                // The success branch of the receiver marks the user active locally.
                ask.dismiss();

            }
        });
        TextView cancel = ask.findViewById(R.id.dialog_deviceactivation_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask.dismiss();
                finish();
            }
        });
        ask.show();
    }

    /*
     onResume
      Registra il receiver locale e avvia i controlli iniziali
      */
    @Override
    public void onResume() {
        // This runs on every resume, so the permission and login check is repeated each time the
        // activity becomes visible again.
        super.onResume();
        Helper.resumeActivity();
        // The receiver must exist before startCheck sends its request, or the response broadcast
        // would have no listener.
        initLocalReceiver();
        startCheck();
    }

    /*
    onPause
    Sospende l'activity e rimuove il receiver locale
     */
    @Override
    public void onPause() {
        super.onPause();
        Helper.pauseActivity();
        // This undoes the three registrations made in restoreBroadCastIntents. Responses that
        // arrive while the activity is paused are not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBR);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case 2003:
                // An interrupted request answers with no results; onResume asks again.
                if (grantResults.length == 0) {
                    break;
                }
                // grantResults follows the order of the array passed in startCheck. Index 2
                // (external storage) is not checked, so denying only that one still continues.
                boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean readPhoneAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean postnoticeAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                Log.d("PERMISSIONI", "" + cameraAccepted);
                Log.d("PERMISSIONI", "" + readPhoneAccepted);
                Log.d("PERMISSIONI", "" + postnoticeAccepted);
                // Granted: onResume, which follows this answer, runs startCheck.
                if (!(cameraAccepted && readPhoneAccepted && postnoticeAccepted)) {
                    Toast.makeText(this, getResources().getString(R.string.splash_nopermission), Toast.LENGTH_LONG).show();
                    finish();
                }
        }
    }

    /**
     * Builds the single receiver for all three actions and then registers it. A new instance is
     * created on every resume.
     */
    private void initLocalReceiver() {
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.matches("it.proxima.prowebmobile.checkuserloginstatus.response")) {
                    String responseResult = intent.getStringExtra("result");
                    // The Google id update is sent whatever the result is, as long as the extra is
                    // present.
                    if (intent.hasExtra("needutidgoogle")) {
                        HashMap<String, String> hm = pref.getMainInformationHashMap();
                        hm.put("action", "updateUtIdGoogle");
                        hm.put("utidgoogle", pref.getUtIdGoogle());
                        Connection db = new Connection(hm, "MainControl.php", "updateUtIdGoogle", SplashScreenActivity.this);
                        db.go();
                    }

                    // matches needs the whole string to match, so each branch fires only on
                    // exactly that result word. Any result not listed below falls through to the
                    // login screen.
                    if (responseResult.matches("error")) {
                        // ERRORE O COMUNICAZIONE PERSA
                        Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.toast_loginstatus_error), Toast.LENGTH_LONG).show();
                        goToLoginScreen();
                    } else {
                        if (responseResult.matches("notsecure")) {
                            // The activity stays open here; what happens next depends on the
                            // buttons of the activation dialog.
                            askForDeviceActivation();
                        } else {
                            if (responseResult.matches("logged")) {
                                if (intent.hasExtra("ututent")) {
                                    // ututent is stored only when the server sends it; otherwise
                                    // the earlier stored value is kept.
                                    pref.setUtUtent(intent.getStringExtra("ututent"));
                                }
                                innerDb.activateUser(pref.getAppCode(), pref.getLastUser());
                                goToMainScreen();
                            } else {
                                goToLoginScreen();
                            }
                        }
                    }

                } else {
                    if (action.matches("it.proxima.prowebmobile.activatedevice.response")) {
                        if (intent.getStringExtra("result").matches("success")) {
                            innerDb.activateUser(pref.getAppCode(), pref.getLastUser());
                            // A successful activation goes to the login screen, not the main
                            // screen.
                            goToLoginScreen();
                        } else {
                            Toast.makeText(SplashScreenActivity.this, "Impossibile attivare il dispositivo", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        if (action.matches("it.proxima.prowebmobile.connection.notavailable")) {
                            finish();
                        }
                    }
                }
            }
        };
        restoreBroadCastIntents();
    }

    private void restoreBroadCastIntents() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.checkuserloginstatus.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.activatedevice.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.connection.notavailable"));
    }
}
