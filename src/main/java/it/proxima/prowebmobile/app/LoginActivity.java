/*
 * Runs the QR-code login screen. A tap opens a QR reader dialog, and a local broadcast receiver,
 * registered only while the screen is resumed, handles the scanned code and every server reply. A
 * scanned code of the form user:appcode:datasource is sent to MainControl.php as a loginWithQrCode
 * request, together with a device UUID that is created on first use. The reply's result chooses
 * the path: success and subuser store the user and open the main screen, while notsecure and
 * notsecuresubuser first ask to activate the device and wait for that reply. Other results open
 * the email prompt, the resend-mail popup, an error popup or a toast, and the manual button
 * switches to a separate login screen.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends AppCompatActivity {

    //Properties
    private LinearLayout qr_login_button,manual_login_button;
    /**
     * Created in initialize and used by every response branch. It supplies and stores the UUID and
     * the main and current appcode, user, datasource and ututent values that later requests and
     * activateUser calls read back.
     */
    private Pref pref;
    /**
     * Local user table. Each login branch calls userExist before addUser, so an appcode/user pair
     * is only added if it is not already there, and activateUser marks the signed-in pair.
     */
    private InnerDb innerDb;

    //Broadcast receiver for QR reader results and server responses
    private BroadcastReceiver mainBR;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs after setContentView because the findViewById lookups in initialize need the
        // inflated activity_login layout. Called earlier, they would return null and the listener
        // calls would throw.
        initialize();


    }


    /**
     * Creates the helpers and wires the two layout buttons. It runs once per onCreate, while the
     * receiver is rebuilt on every resume.
     */
    private void initialize(){
        pref = new Pref(this);
        innerDb = new InnerDb(this);

        // The QR button only opens the reader dialog. The scanned text comes back later through
        // the qrresult broadcast, not as a return value.
        qr_login_button = (LinearLayout) findViewById(R.id.login_activity_qr_linear);
            qr_login_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchQrDialog();
                }
            });


        manual_login_button = (LinearLayout) findViewById(R.id.login_activity_manual_linear);
            manual_login_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   goToManualLoginScreen();
                }
            });





    }


    /**
     * Checks only the shape of the code: after splitting on ':', exactly three parts (user,
     * appcode, datasource) must remain. For example, "U1:APP:DS" gives three parts and passes.
     * "U1:APP" gives two parts and fails.
     */
    private boolean qrSanityCheck(String qrCode){
        boolean isCorrect;

        // String.split drops trailing empty strings, so "U1:APP:" yields two parts and is
        // rejected. "U1::DS" keeps its middle empty part, yields three parts and passes.
        String[] split = qrCode.split(":");

        if(split.length == 3){
            //qrcode is ok a minimal verification will come from server
            isCorrect = true;
        }else{
            //the qrcode has something wrong
            isCorrect = false;
        }

      return isCorrect;
    }




    /**
     *
     * Works with qrReaderDialog.java
     *
     */
    private void launchQrDialog(){
        // Shows the reader as a dialog fragment under the tag readcode. The bundle carries
        // where=login, and a result is only handled here while the receiver for the qrresult
        // action is registered.
        QrReaderDialog readerDialog = new QrReaderDialog();
            Bundle bndl = new Bundle();
            bndl.putString("where","login");
            readerDialog.setArguments(bndl);
             readerDialog.show(getFragmentManager(), "readcode");

    }



    /**
     * Calls finish after startActivity, so the login screen leaves the back stack and Back from
     * the manual screen does not return to it.
     */
    private void goToManualLoginScreen(){
        Intent i = new Intent(this,ManualLoginActivity.class);
        startActivity(i);
        finish();

    }

    /**
     * Called only after the user has been written to preferences and activated in innerDb, so the
     * main screen starts with the stored configuration. finish removes this screen from the back
     * stack.
     */
    private void goToMainScreen(){
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
        finish();

    }


    private void test(){
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
        finish();
    }


    /**
     *
     * Launched when asking for the user email.
     * Thrown when qr login returns "noemailfound".
     * Works with the updateEmail action in MainControl.php
     */
    private void askForEmail(final String usercode,final String appcode, final String datasource,final String UUID){

        // The four arguments come from the loginwithqrcode response extras and are sent back
        // unchanged with the entered email. The dialog has no title bar and uses the
        // dialog_askforemail layout.
        final Dialog ask = new Dialog(this);
        ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ask.setContentView(R.layout.dialog_askforemail);

        final EditText emailEdit = (EditText) ask.findViewById(R.id.dialog_askforemail_email_edittext);
        final EditText repeatEmailEdit = (EditText) ask.findViewById(R.id.dialog_askforemail_repeatemail_edittext);

        final TextView ok = (TextView) ask.findViewById(R.id.dialog_askforemail_confirm);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Emptiness Check
                    if(!emailEdit.getText().toString().matches("") && !repeatEmailEdit.getText().toString().matches("")){
                        //Email Check
                        if(emailEdit.getText().toString().contains("@") && repeatEmailEdit.getText().toString().contains("@")){
                            //Equality Check
                            if(!emailEdit.getText().toString().equals(repeatEmailEdit.getText().toString())){
                                Toast.makeText(LoginActivity.this,"Gli indirizzi inseriti non non sono uguali",Toast.LENGTH_SHORT).show();
                            }else{
                                //EVERYTHING IS GOOD WE CAN SEND THE REQUEST!
                                HashMap<String,String> hm = new HashMap<>();

                                // The server reads the user code under the key user here, while
                                // the resend-mail parameters use usercode.
                                hm.put("action","updateEmail");
                                hm.put("user",usercode);
                                hm.put("appcode",appcode);
                                hm.put("datasource",datasource);
                                hm.put("UUID", UUID);
                                hm.put("email",emailEdit.getText().toString());

                                // The third argument, updateEmail, matches the action that the
                                // receiver later handles as updateemail.response, where success
                                // shows the sent-email popup.
                                Connection db = new Connection(hm,"MainControl.php","updateEmail",LoginActivity.this);
                                db.go();
                                // The dialog is dismissed only after a valid send, so a rejected
                                // input keeps it open for correction.
                                ask.dismiss();
                            }


                        }else{
                            Toast.makeText(LoginActivity.this,"Indirizzo email non valido",Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        Toast.makeText(LoginActivity.this,"E' necessario riempire i campi richiesti",Toast.LENGTH_SHORT).show();
                    }


                }

            });
        final TextView cancel = (TextView) ask.findViewById(R.id.dialog_askforemail_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ask.dismiss();
                    // Cancel closes both the dialog and the whole login screen, so the user has to
                    // start over.
                    LoginActivity.this.finish();
                }
            });



        ask.show();

    }



    /**
     *
     * Launched when showing the PopIt
     *  which ask for resend email
     *
     */
    private void showResendEmail(String usercode,String appcode,String datasource,String UUID){

        // Packs the login extras into the parameter map for the popup. Any resend request and its
        // resendactivationmail.response reply are handled by the receiver below.
        HashMap<String,String> params = new HashMap<>();
        params.put("usercode",usercode);
        params.put("appcode",appcode);
        params.put("datasource",datasource);
        params.put("UUID",UUID);

        // The header and body texts come from string resources, and "blue" is passed as the
        // popup's color argument.
        ResendMailPopIt repop = new ResendMailPopIt(
                getResources().getString(R.string.resendpopit_header),
                getResources().getString(R.string.resendpopit_body),"blue",this ,params);
        repop.show();





    }


    /**
     *
     * Launches an ask for device activation
     * when the qrcode login is succesfull
     * but the used device is not paired.
     *
     */
    private void askForDeviceActivation(){
        // Shown after a notsecure or notsecuresubuser reply, once preferences and the local user
        // rows are already saved. Confirming sends activateDevice, and the receiver opens the main
        // screen only if that reply is success.
        final Dialog ask = new Dialog(this);
        ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ask.setContentView(R.layout.dialog_askfordeviceactivation);

        final TextView ok = (TextView) ask.findViewById(R.id.dialog_deviceactivation_confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts from the main information map stored in preferences, rather
                // than from intent extras. It then adds the action and the UUID that the QR login
                // stored.
                HashMap<String,String> hm = pref.getMainInformationHashMap();
                hm.put("action","activateDevice");
                hm.put("UUID",pref.getUUID());

                Connection db = new Connection(hm,"MainControl.php","activateDevice",LoginActivity.this);
                    db.go();

                // The user is marked active locally by the "success" activatedevice response,
                // before the main screen opens.

                ask.dismiss();
            }
        });

        TextView cancel = (TextView) ask.findViewById(R.id.dialog_deviceactivation_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog, and the screen stays open. The preferences and
                // user rows written by the notsecure branch remain, but activateUser is not
                // called.
                ask.dismiss();
            }
        });

        ask.show();

    }





    /**
     *
     * Launched when showing the PopIt
     *  which confirms the succesfully send
     *  email.
     *
     */
    private void showSentEmail(){

        // Used for the success reply of both updateemail and resendactivationmail. It shows a
        // green popup with texts from string resources.
        PopIt pop = new PopIt(
                getResources().getString(R.string.popit_sentemail_header),
                getResources().getString(R.string.popit_sentemail_body),"green",this);
        pop.show();

    }



    /**
     *
     * All the resume stuff
     */
    @Override
    public void onResume(){
        // The paired Helper calls bracket the visible period of the screen. Because
        // initLocalReceiver runs here, a new receiver is built and registered on every resume.
        super.onResume();
        Helper.resumeActivity();
        initLocalReceiver();
    }
    @Override
    public void onPause(){
        super.onPause();
        Helper.pauseActivity();
        // Unregistering removes the receiver from every filter it was registered with, so
        // broadcasts sent while the screen is paused are not delivered to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBR);
    }






    /**
     *
     * Set up broadcastReceiver to intercept intent from
     * other activities.
     *
     */
    private void initLocalReceiver(){

        // A single receiver handles every action. It tests the action with matches, which compares
        // the whole string as a regular expression, so each branch needs the full action name.
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // The QR reader result arrives with the scanned text in the qrcode extra.
                if(action.matches("it.proxima.prowebmobile.qrresult")){

                    String qrResult = intent.getStringExtra("qrcode");

                    if(qrSanityCheck(qrResult)){

                        // Split again with the same separator as qrSanityCheck, which guarantees
                        // split[0] to split[2] exist.
                        String[] split = qrResult.split(":");

                        //Check if UUID exist, otherwise generate one
                        if(pref.getUUID().matches("not found")){
                            //NO UUID
                            //GENERATE ONE FROM APPCODE (split[1])
                            String appCode = split[1];
                            // A UUID is generated only when pref returns "not found", which is
                            // derived from the appcode in split[1] and stored. Later scans reuse
                            // the stored value, even if they carry a different appcode.
                            String UUID = pref.generateUUID(appCode);

                            pref.storeUUID(UUID);
                        }




                        //Build hashmap inner data
                        HashMap<String,String> hm = new HashMap<>();

                        // Qrcode Splitted inner data
                        hm.put("action","loginWithQrCode");
                        // The fields go into the request in the order the QR code holds them:
                        // user, appcode, datasource. The stored UUID is added after them.
                        hm.put("user",split[0]);
                        hm.put("appcode",split[1]);
                        hm.put("datasource",split[2]);
                        //Loads UUID
                        hm.put("UUID",pref.getUUID());

                        // The tag loginWithQrCode pairs with the loginwithqrcode.response action
                        // handled in the next branch.
                        Connection db = new Connection(hm,"MainControl.php","loginWithQrCode",LoginActivity.this);
                            db.go();


                        Log.d("LoginActivity","QrCode found");
                    }else{
                        Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.toast_wrong_qrcode),Toast.LENGTH_LONG).show();
                    }


                }else if(action.matches("it.proxima.prowebmobile.loginwithqrcode.response")){

                    /*
                        PART COMES FROM LOGIN WITH QRCODE
                        REDIRECT CORRECTLY THE USER IF THE QRCODE IS CORRECT AND COULD LOGIN !
                     */



                    String responseResult = intent.getStringExtra("result");

                    // Any error reply opens an error-report popup. Its map holds the standard
                    // preference information plus the server's errmsg, so the report carries both.
                    if(intent.getStringExtra("result").matches("error")){
                        //ERRORE GESTISTO LA RISPOSTA
                        HashMap<String,String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg",intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto","red",LoginActivity.this,error);
                        errorPop.show();

                    }else if(responseResult.matches("notsecure")){
                        //Save main user data
                        pref.setMainAppCode(intent.getStringExtra("appcode"));
                        // For a notsecure login, the main and current user data are saved and
                        // persistent login is set. UserLogged is not set in this branch, and the
                        // main screen waits for a successful device activation.
                        pref.setMainUser(intent.getStringExtra("user"));
                        pref.setMainDataSource(intent.getStringExtra("datasource"));
                        pref.setMainUtUtent(intent.getStringExtra("ututent"));


                        // Unlike the success branch, ututent is written without a hasExtra check.
                        pref.setUtUtent(intent.getStringExtra("ututent"));

                        pref.setLastUser(intent.getStringExtra("user"));
                        pref.setPersistentLogin(true);

                        //set current configuration to last one inserted in the qrcode
                        pref.setAppCode(intent.getStringExtra("appcode"));
                        pref.setDataSource(intent.getStringExtra("datasource"));

                        //check if user exists
                        if(!innerDb.userExist(intent.getStringExtra("appcode"),intent.getStringExtra("user"))){
                            // The existence check uses the intent extras, while the insert reads
                            // the same values back through pref after they were just stored. Both
                            // therefore refer to the same appcode/user pair.
                            innerDb.addUser(pref.getAppCode(),pref.getLastUser(),pref.getDataSource(),pref.getUtUtent());

                        }


                        // Sub-users arrive as a serializable ArrayList of Utenza under
                        // subuserlist. Each one is inserted only if its appcode/user pair is not
                        // yet in innerDb.
                        if(intent.hasExtra("subuserlist")){
                            //CHECK & INSERT eventually SUBUSERS
                            ArrayList<Utenza> utenze = (ArrayList<Utenza>) intent.getSerializableExtra("subuserlist");
                            // For example, a list of three sub-users where one is already stored
                            // leads to two addUser calls. Repeated logins add nothing new.
                            int c = utenze.size();
                            for(int i=0;i<c;i++){
                                Utenza utenza = utenze.get(i);
                                //check if user exists
                                if(!innerDb.userExist(utenza.getAppCode(),utenza.getUserCode())){
                                    innerDb.addUser(utenza.getAppCode(),utenza.getUserCode(),utenza.getDataSource(),utenza.getUtutent());
                                }


                            }
                        }

                        //ask for device activation
                        askForDeviceActivation();



                    }else if(responseResult.matches("usernotfound")){
                        // A usernotfound or notverified result only shows a toast. No data is
                        // stored and the screen stays on login.
                        Toast.makeText(LoginActivity.this,LoginActivity.this.getResources().getString(R.string.toast_login_usernotfound),Toast.LENGTH_LONG).show();
                    }else if(responseResult.matches("notverified")) {
                        Toast.makeText(LoginActivity.this,LoginActivity.this.getResources().getString(R.string.toast_login_usernotverified),Toast.LENGTH_LONG).show();
                    }else if(responseResult.matches("accountnotactive")){
                        //SHOW POP IT ACCOUNT NOT ACTIVE
                        showResendEmail(intent.getStringExtra("user"),intent.getStringExtra("appcode"),intent.getStringExtra("datasource"),intent.getStringExtra("UUID"));

                    }else if(responseResult.matches("noemailfound")){
                        //CALL TO ENTER EMAIL
                        askForEmail(intent.getStringExtra("user"),intent.getStringExtra("appcode"),intent.getStringExtra("datasource"),intent.getStringExtra("UUID"));


                    }else if(responseResult.matches("success")){

                        //Save main user data
                        pref.setMainAppCode(intent.getStringExtra("appcode"));
                        // For success, the values are saved as in notsecure. utapidpro and ututent
                        // are written only when present, so without a ututent extra, addUser
                        // receives whatever getUtUtent already returns.
                        pref.setMainUser(intent.getStringExtra("user"));
                        pref.setMainDataSource(intent.getStringExtra("datasource"));
                        pref.setMainUtUtent(intent.getStringExtra("ututent"));
                        if(intent.hasExtra("utapidpro")){pref.setUtApIdPro(intent.getStringExtra("utapidpro"));}

                        if(intent.hasExtra("ututent")){pref.setUtUtent(intent.getStringExtra("ututent"));}
                        pref.setLastUser(intent.getStringExtra("user"));
                        //set current configuration to last one inserted in the qrcode
                        pref.setAppCode(intent.getStringExtra("appcode"));
                        pref.setDataSource(intent.getStringExtra("datasource"));
                            pref.setPersistentLogin(true);
                            // Both persistent login and the logged-in flag are set here, unlike
                            // the notsecure branches.
                            pref.setUserLogged(true);

                        //check if user exists
                        if(!innerDb.userExist(intent.getStringExtra("appcode"),intent.getStringExtra("user"))){
                            // Same check-then-insert as in the notsecure branch, so a repeated
                            // login does not add a second row.
                            innerDb.addUser(pref.getAppCode(),pref.getLastUser(),pref.getDataSource(),pref.getUtUtent());

                        }


                        if(intent.hasExtra("subuserlist")){
                            //CHECK & INSERT eventually SUBUSERS
                            ArrayList<Utenza> utenze = (ArrayList<Utenza>) intent.getSerializableExtra("subuserlist");
                            int c = utenze.size();
                            for(int i=0;i<c;i++){
                                Utenza utenza = utenze.get(i);
                                //check if user exists
                                if(!innerDb.userExist(utenza.getAppCode(),utenza.getUserCode())){
                                    innerDb.addUser(utenza.getAppCode(),utenza.getUserCode(),utenza.getDataSource(),utenza.getUtutent());
                                }


                            }
                        }


                        //activate user inlocal db before mainscreen start!
                        innerDb.activateUser(pref.getAppCode(),pref.getLastUser());




                        // Runs only after the user and sub-users are stored and activateUser has
                        // been called. Main screen setup can therefore rely on this state.
                        goToMainScreen();
                    }else if(responseResult.matches("subuser")){
                        //Save main user data
                        pref.setMainAppCode(intent.getStringExtra("appcode"));
                        // A subuser reply is handled exactly like success: the same preference
                        // writes, user inserts, activation and move to the main screen.
                        pref.setMainUser(intent.getStringExtra("user"));
                        pref.setMainDataSource(intent.getStringExtra("datasource"));
                        pref.setMainUtUtent(intent.getStringExtra("ututent"));
                        if(intent.hasExtra("utapidpro")){pref.setUtApIdPro(intent.getStringExtra("utapidpro"));}

                        if(intent.hasExtra("ututent")){pref.setUtUtent(intent.getStringExtra("ututent"));}
                        pref.setLastUser(intent.getStringExtra("user"));
                        //set current configuration to last one inserted in the qrcode
                        pref.setAppCode(intent.getStringExtra("appcode"));
                        pref.setDataSource(intent.getStringExtra("datasource"));
                        pref.setPersistentLogin(true);
                        pref.setUserLogged(true);

                        //check if user exists
                        if(!innerDb.userExist(intent.getStringExtra("appcode"),intent.getStringExtra("user"))){
                            innerDb.addUser(pref.getAppCode(),pref.getLastUser(),pref.getDataSource(),pref.getUtUtent());

                        }


                        if(intent.hasExtra("subuserlist")){
                            //CHECK & INSERT eventually SUBUSERS
                            ArrayList<Utenza> utenze = (ArrayList<Utenza>) intent.getSerializableExtra("subuserlist");
                            int c = utenze.size();
                            for(int i=0;i<c;i++){
                                Utenza utenza = utenze.get(i);
                                //check if user exists
                                if(!innerDb.userExist(utenza.getAppCode(),utenza.getUserCode())){
                                    innerDb.addUser(utenza.getAppCode(),utenza.getUserCode(),utenza.getDataSource(),utenza.getUtutent());
                                }


                            }
                        }


                        //activate user inlocal db before mainscreen start!
                        innerDb.activateUser(pref.getAppCode(),pref.getLastUser());


                        goToMainScreen();


                    }else if(responseResult.matches("notsecuresubuser")){
                        //Save main user data

                        pref.setMainAppCode(intent.getStringExtra("appcode"));
                        // A notsecuresubuser reply repeats the notsecure handling: it saves the
                        // data without setting UserLogged, then asks for device activation.
                        pref.setMainUser(intent.getStringExtra("user"));
                        pref.setMainDataSource(intent.getStringExtra("datasource"));
                        pref.setMainUtUtent(intent.getStringExtra("ututent"));

                        pref.setUtUtent(intent.getStringExtra("ututent"));

                        pref.setLastUser(intent.getStringExtra("user"));
                        pref.setPersistentLogin(true);

                        //set current configuration to last one inserted in the qrcode
                        pref.setAppCode(intent.getStringExtra("appcode"));
                        pref.setDataSource(intent.getStringExtra("datasource"));

                        //check if user exists
                        if(!innerDb.userExist(intent.getStringExtra("appcode"),intent.getStringExtra("user"))){
                            innerDb.addUser(pref.getAppCode(),pref.getLastUser(),pref.getDataSource(),pref.getUtUtent());

                        }


                        if(intent.hasExtra("subuserlist")){
                            //CHECK & INSERT eventually SUBUSERS
                            ArrayList<Utenza> utenze = (ArrayList<Utenza>) intent.getSerializableExtra("subuserlist");
                            int c = utenze.size();
                            for(int i=0;i<c;i++){
                                Utenza utenza = utenze.get(i);
                                //check if user exists
                                if(!innerDb.userExist(utenza.getAppCode(),utenza.getUserCode())){
                                    innerDb.addUser(utenza.getAppCode(),utenza.getUserCode(),utenza.getDataSource(),utenza.getUtutent());
                                }


                            }
                        }

                        //ask for device activation
                        askForDeviceActivation();






                    }



                    // Logs the raw result for every loginwithqrcode reply, including results no
                    // branch handles, which otherwise change nothing.
                    Log.d("LoginActivity",intent.getStringExtra("result"));
                }else if(action.matches("it.proxima.prowebmobile.updateemail.response")){



                    // The reply to the updateEmail request. Error opens the report popup, success
                    // shows the sent-email popup, and any other result is ignored.
                    String responseResult = intent.getStringExtra("result");

                    if(intent.getStringExtra("result").matches("error")){
                        //ERRORE GESTISTO LA RISPOSTA
                        HashMap<String,String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg",intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto","red",LoginActivity.this,error);
                        errorPop.show();

                    }else if(responseResult.matches("success")) {
                        //Tell Activity to show an inner popup of sended email

                        //show POPIT
                        showSentEmail();
                    }
                }else if(action.matches("it.proxima.prowebmobile.resendactivationmail.response")){



                    // The reply to a resend-activation-mail request is handled the same way as
                    // updateemail.
                    String responseResult = intent.getStringExtra("result");

                    if(intent.getStringExtra("result").matches("error")){
                        //ERRORE GESTISTO LA RISPOSTA
                        HashMap<String,String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg",intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto","red",LoginActivity.this,error);
                        errorPop.show();

                    }else if(responseResult.matches("success")) {
                        //Tell Activity to show an inner popup of sended email

                        //show POPIT
                        showSentEmail();
                    }
                }else if(action.matches("it.proxima.prowebmobile.activatedevice.response")) {
                        // Completes the notsecure path. On success, the user saved in preferences
                        // by that branch is activated in innerDb and the main screen opens. Any
                        // other result shows a toast and closes the login screen.
                        String responseResult = intent.getStringExtra("result");
                        if(responseResult.matches("success")){

                            //Activate user in InnerDb
                            innerDb.activateUser(pref.getAppCode(),pref.getLastUser());

                            goToMainScreen();
                        }else{
                            Toast.makeText(LoginActivity.this,"Impossibile attivare il dispositivo",Toast.LENGTH_LONG).show();
                            LoginActivity.this.finish();
                        }

                }else if(action.matches("it.proxima.prowebmobile.connection.notavailable")){
                        // When no connection is available, the login screen simply closes.
                        LoginActivity.this.finish();
                }
            }
        };
        // Registration must come after mainBR is assigned. Otherwise the filters would be
        // registered for the old receiver or for null, and onPause would unregister the wrong one.
        restoreBroadCastIntents();


    }




    /**
     *
     * Register the receiver for all handled intents.
     *
     */
    private void restoreBroadCastIntents(){

        // The same receiver is registered once per action, six filters in all. Every action it
        // tests is covered, and one unregisterReceiver call in onPause removes them all.
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR,
                new IntentFilter("it.proxima.prowebmobile.qrresult"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mainBR,
                     new IntentFilter("it.proxima.prowebmobile.loginwithqrcode.response"));
                LocalBroadcastManager.getInstance(this).registerReceiver(mainBR,
                        new IntentFilter("it.proxima.prowebmobile.updateemail.response"));
                    LocalBroadcastManager.getInstance(this).registerReceiver(mainBR,
                            new IntentFilter("it.proxima.prowebmobile.resendactivationmail.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR,
                new IntentFilter("it.proxima.prowebmobile.connection.notavailable"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR,
                new IntentFilter("it.proxima.prowebmobile.activatedevice.response"));

    }

}
