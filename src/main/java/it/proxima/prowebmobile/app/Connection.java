/*
 * Sends the app's JSON requests through Volley and turns each server reply into a local broadcast
 * that screens listen for. A caller builds one Connection with a parameter map, a server path, the
 * name of a follow-up method and an Activity. The constructor adds a timestamp, prefixes the path
 * with Helper.getDbLink() and records whether the network was up. go() asks Helper.getRedirectIp()
 * for an address, prepends it to the path and then calls the named request method by reflection.
 * Each request method checks the stored flag, may show the shared progress dialog, and on reply
 * fills an Intent whose action names the operation; transport errors show a popup instead.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one server operation. Its fields hold the parameters, the full URL, the
 * follow-up name and the Activity used for dialogs, popups and broadcasts, and the asynchronous
 * listeners read them again when the reply arrives, so they must stay in place until then. Every
 * request method below go has the same shape: an offline check, an optional progress dialog, a
 * request whose body is new JSONObject(params), a listener that fills an Intent, and an error
 * listener that shows a popup. Receivers tell outcomes apart by the "result" string extra.
 */
public class Connection {

    //retry policy shared by all requests
    public static DefaultRetryPolicy rp= new DefaultRetryPolicy(
        35000, //timeout
        0, //retry
        1.0f //multiplier
    );

    /**
     * Shared controller from ConnectionController.getInstance(). Both constructors set it, and
     * every request is queued and cancelled through it.
     */
    private ConnectionController CC;

    /**
     * Request body fields. The constructor and setParamsWithContext add a "datetime" entry to this
     * very map. Several listeners read values back from it, such as user, appcode, datasource and
     * UUID, to echo them in broadcasts, so the caller's map should stay unchanged while a request
     * is pending.
     */
    private HashMap<String, String> params;
    /**
     * Full request URL. It starts as Helper.getDbLink() plus the caller's path, and a successful
     * go() also prefixes it with the redirect address.
     */
    private String currentUrl;
    /**
     * Exact name of the no-argument method that go() invokes on self once the redirect address
     * arrives, for example "getNotices".
     */
    private String nextCall;
    /**
     * Activity used to build the dialog, read string resources, show toasts and popups, and obtain
     * the LocalBroadcastManager for every reply.
     */
    private Activity ac;
    /**
     * Set to this by the four-argument constructor. go() reflects on its runtime class to find
     * nextCall.
     */
    private Object self;
    /**
     * One progress dialog reused by go() and by the follow-up request. It is cancelable, which is
     * why every dismissal first checks isShowing().
     */
    private ProgressDialog dialog;
    /**
     * Connectivity snapshot taken when the parameters were set. The request methods test this
     * stored value, not the live network state, so a long-lived instance can act on a stale
     * reading.
     */
    private boolean internetAvailable;
    /**
     * Context given to setParamsWithContext. In this class it is read only for the connectivity
     * check there.
     */
    private Context con;

    /**
     * Sets up only the controller and leaves params, URL, activity and dialog null. haltAll and
     * haltByTag work after this alone, while setParamsWithContext fills in params, URL and the
     * connectivity flag.
     */
    public Connection(){
        CC = ConnectionController.getInstance();
    }

    /**
     * Prepares a request. It checks connectivity, stamps the parameters, builds the URL, creates
     * the progress dialog on the activity and records this as the reflection target. Nothing is
     * sent until go() or a request method is called.
     */
    public Connection(HashMap<String, String> params, String currentUrl, String nextCall, Activity ac){

        // Read once here. If the device goes offline after construction, the request methods still
        // see true, and Volley's error listener handles the failure instead.
        if (!Helper.isInternetAvailable(ac)) {
            internetAvailable = false;
        }
        else{
            internetAvailable = true;
        }

        this.params = params;
        // Writes into the caller's map itself, so the caller sees the new key too, and any
        // existing "datetime" value is replaced. The pattern stops at minutes, so two requests
        // made in the same minute carry the same stamp.
        this.params.put("datetime", Helper.getDate(System.currentTimeMillis(),"dd-MM-yyyy HH:mm"));
        Log.d("Connection DateTime", params.get("datetime"));
        // Holds only the server base plus path for now; go() later prepends the redirect address.
        // A request method called directly, without go(), posts to this value as it stands.
        this.currentUrl = Helper.getDbLink() + currentUrl;
        this.nextCall = nextCall;
        this.ac = ac;
        // Created once per instance on the activity. setCancelable(true) lets the user close it
        // with back, so a reply can arrive after the dialog is already gone.
        dialog=new ProgressDialog(ac);
        dialog.setCancelable(true);
        CC = ConnectionController.getInstance();

        // Built only to log the parameters as JSON, including the datetime just added. It is not
        // sent.
        JSONObject test = new JSONObject(params);
        // go() calls self.getClass(), so for a subclass instance the follow-up lookup runs on the
        // subclass.
        self = this;

        Log.d("Connection", "Test JSON: " + test);
    }

    /**
     * Alternative setup for an instance made with the no-argument constructor. It stamps and
     * stores params, builds the URL and refreshes the connectivity flag from con. Unlike the
     * four-argument constructor, it sets neither nextCall nor self nor the dialog.
     */
    public void setParamsWithContext(HashMap<String, String> params, String currentUrl, Context con){
        this.params = params;
        this.params.put("datetime", Helper.getDate(System.currentTimeMillis(),"dd-MM-yyyy HH:mm"));
        this.currentUrl = Helper.getDbLink() + currentUrl;
        this.con = con;

        JSONObject test = new JSONObject(params);

        Log.d("Connection", "Test JSON: " + test);

        // The flag replaces whatever an earlier setup recorded, so calling this again re-reads
        // connectivity at that moment.
        if (!Helper.isInternetAvailable(con)) {
            internetAvailable = false;
        }
        else{
            internetAvailable = true;
        }
    }

    /**
     * Called by every request method when the stored flag says offline. It shows a long toast on
     * ac and broadcasts the action ending in "connection.notavailable" with no extras, so a
     * listening screen can react even though no request was made.
     */
    public void notifyNoConnection(){
        Toast.makeText(ac,"ProWeb Mobile non può funzionare offline. Verificare la connessione internet", Toast.LENGTH_LONG).show();
        Intent rcv = new Intent("it.proxima.prowebmobile.connection.notavailable");
        LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
    }

    /**
     * Shown on any Volley error and on redirect failures in go(). It builds a red PopIt from two
     * string resources of ac. This path sends no broadcast, so a receiver waiting for an
     * operation's response action hears nothing.
     */
    private void notifyServerNotResponding(){
        PopIt pop = new PopIt(ac.getResources().getString(R.string.popit_servernotrespond_header),ac.getResources().getString(R.string.popit_servernotrespond_body),"red",ac);
        pop.show();
    }

    /**
     * Cancels what the controller has pending under ConnectionController.TAG. Which requests carry
     * that tag is decided inside ConnectionController.addToRequestQueue.
     */
    public void haltAll(){
        CC.cancelPendingRequests(ConnectionController.TAG);
    }

    /**
     * Cancels pending requests under the given tag. One example is "donotinterrupt", the tag
     * passed by updateUtIdGoogle, updateEmail, updateNoticeStatusToDb and activateDevice.
     */
    public void haltByTag(String TAG){
        CC.cancelPendingRequests(TAG);
    }

    /**
     * First this fetches the redirect value from Helper.getRedirectIp(). On "success" it prefixes
     * currentUrl and then runs the method named by nextCall. This method sends no broadcast of its
     * own. An "error" result or any other value shows the server-not-responding popup, and no
     * follow-up runs.
     */
    public void go(){

        // Offline instances never reach the redirect lookup. The toast and the notavailable
        // broadcast replace both round trips.
        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            // The dialog opened here is dismissed when the redirect reply arrives. Follow-up
            // methods that show it then reopen it with their own message, so the user sees the
            // same dialog with new text.
            dialog.setMessage(ac.getResources().getString(R.string.pd_getredirectip));
            dialog.show();

            // The body is an empty JSONObject, which is not null, so Volley sends a POST. The URL
            // comes from Helper.getRedirectIp(), not from currentUrl. The reply must carry
            // "result", and on success also "ip".
            JsonObjectRequest req = new JsonObjectRequest(Helper.getRedirectIp(), new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // Dismissed before the branches below so that a follow-up which shows
                            // the dialog can reuse it. A dialog the user already cancelled is
                            // skipped by the isShowing() check.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                                // A reply without a "result" key falls through silently: the
                                // dialog is gone, no popup appears and no follow-up runs.
                                if (response != null && response.has("result")) {

                                    try {
                                        // matches() must match the whole string, and "error" holds
                                        // no regex symbols, so this test behaves like
                                        // equals("error"). If "errmsg" is absent, getString throws
                                        // after the popup is already shown, and the catch below
                                        // only prints the trace.
                                        if (response.getString("result").matches("error")) {
                                            /**@ERROR**/
                                            notifyServerNotResponding();
                                            Log.d("Debug ProwebMobile", "getRedirectIp() Error: " + response.getString("errmsg"));
                                        } else if (response.getString("result").equals("success")) {
                                            /**@SUCCESS**/
                                            Log.d("Debug ProwebMobile", "getRedirectIp() Success - ip: " + response.getString("ip"));
                                            // Prepends the trimmed address to the stored URL: with
                                            // ip " A " and currentUrl "B", the result is "AB". A
                                            // second successful go() on the same instance would
                                            // prepend again and give "AAB", so each instance
                                            // should go through go() once. A success reply without
                                            // "ip" throws in the log call above, and then neither
                                            // the follow-up nor the popup runs.
                                            currentUrl = response.getString("ip").trim() + currentUrl;

                                            // invoke the follow-up request named by nextCall
                                            try {
                                                // getDeclaredMethod finds only a no-argument method
                                                // declared directly on the runtime class of self,
                                                // looked up by its exact name. So nextCall must be
                                                // spelled exactly like one of the public request
                                                // methods below, for example "loginWithQrCode".
                                                // Renaming any of those methods breaks every caller
                                                // that passes the old name as a string, and the
                                                // compiler will not catch it. If the name is not
                                                // found or the call fails, no broadcast is sent, so
                                                // the user is told the server did not answer.
                                                Method method = self.getClass().getDeclaredMethod(nextCall);
                                                // Runs synchronously inside this listener, so the
                                                // follow-up's dialog and request are set up before
                                                // this callback returns. Its own reply arrives later
                                                // through its own listener.
                                                method.invoke(self);
                                            } catch (IllegalAccessException e) {
                                                notifyServerNotResponding();
                                                e.printStackTrace();
                                            } catch (InvocationTargetException e) {
                                                notifyServerNotResponding();
                                                e.printStackTrace();
                                            } catch (NoSuchMethodException e) {
                                                notifyServerNotResponding();
                                                e.printStackTrace();
                                            }



                                            Log.d("Debug ProwebMobile", "getRedirectIp() Success");
                                        } else {
                                            /**@ERROR**/
                                            notifyServerNotResponding();
                                            Log.d("Debug ProwebMobile", "getRedirectIp() Error: " + response.getString("errmsg"));
                                        }
                                        // Reached only after the branch above, so on success the
                                        // follow-up request is already queued by now. toString(4)
                                        // can also throw JSONException, which lands in the catch.
                                        VolleyLog.v("Response:%n %s", response.toString(4));
                                    } catch (JSONException e) {
                                        // Any JSON read failure above ends here with only a stack
                                        // trace. Whatever popup or follow-up already happened
                                        // stays in effect.
                                        e.printStackTrace();
                                    }


                                }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }

                    // Network failure, timeout or HTTP error on the redirect lookup leads to the
                    // popup only, with no follow-up and no broadcast.
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            // With the shared policy the redirect lookup gets one attempt of up to 35000 ms, that
            // is 35 seconds, and zero retries.
            req.setRetryPolicy(rp);
            // Queued with the one-argument form, so the tag it carries is the one
            // ConnectionController chooses.
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Posts the login parameters to currentUrl and broadcasts "loginwithmanualcode.response" with
     * a "result" extra. The value is one of error, usernotfound, notverified, accountnotactive,
     * noemailfound, success, notsecure, subuser or notsecuresubuser, or voidresponse for anything
     * else. Which other extras come along depends on that result, so receivers must check "result"
     * before reading the rest. go() can reach this method with nextCall "loginWithManualCode".
     */
    public void loginWithManualCode(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            // Uses the same progress text resource as loginWithQrCode.
            dialog.setMessage(ac.getResources().getString(R.string.pd_loginwithqrcode));
            dialog.show();

            // params becomes the POST body. The listener below later reads user, appcode,
            // datasource and UUID from the same map to echo them back, so those keys are expected
            // in it.
            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // Only replies with a "result" key produce a broadcast. Anything else
                            // leaves listeners waiting, with the dialog already closed.
                            if (response != null && response.has("result")) {

                                // One intent per reply. Exactly one branch below fills it, and it
                                // is sent after the try block.
                                Intent rcv = new Intent("it.proxima.prowebmobile.loginwithmanualcode.response");

                                try {
                                    // Every test calls getString("result") again and uses
                                    // matches(). These patterns contain no regex symbols, so each
                                    // behaves like an exact equals. "subuser" is a whole-string
                                    // match and so does not catch "notsecuresubuser"; the two are
                                    // separate cases.
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        // errmsg is required on error. If it is missing, getString
                                        // throws, "result" stays "error" with no errmsg extra, and
                                        // the broadcast still goes out.
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "loginWithManualCode() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("usernotfound")) {
                                        /**@USERNOTFOUND**/
                                        rcv.putExtra("result", "usernotfound");
                                        Log.d("Debug ProwebMobile", "loginWithManualCode() User not found");
                                    } else if (response.getString("result").matches("notverified")) {
                                        /**@NOTVERIFIED**/
                                        rcv.putExtra("result", "notverified");
                                        Log.d("Debug ProwebMobile", "loginWithManualCode() User not verified");
                                    } else if (response.getString("result").matches("accountnotactive")) {
                                        /**@ACCOUNTNOTACTIVE**/
                                        rcv.putExtra("result", "accountnotactive");
                                        // The four echoed values come from the request map, not
                                        // from the reply. A key absent from params is put as a
                                        // null String extra.
                                        rcv.putExtra("user", params.get("user"));
                                        rcv.putExtra("appcode", params.get("appcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        rcv.putExtra("UUID", params.get("UUID"));
                                        Log.d("Debug ProwebMobile", "loginWithManualCode() User not verified");
                                    } else if (response.getString("result").matches("noemailfound")) {
                                        /**@USERNOEMAILFOUND**/
                                        rcv.putExtra("result", "noemailfound");
                                        rcv.putExtra("user", params.get("user"));
                                        rcv.putExtra("appcode", params.get("appcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        rcv.putExtra("UUID", params.get("UUID"));
                                        Log.d("Debug ProwebMobile", "loginWithManualCode() User not verified");
                                    } else if (response.getString("result").matches("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        // On success user and appcode are echoed from the request.
                                        // utapidpro and ututent are copied only when the reply has
                                        // them, so receivers must allow either to be missing.
                                        rcv.putExtra("user", params.get("user"));
                                        rcv.putExtra("appcode", params.get("appcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        if(response.has("utapidpro")){
                                            rcv.putExtra("utapidpro", response.getString("utapidpro"));
                                        }
                                        if(response.has("ututent")){
                                            rcv.putExtra("ututent", response.getString("ututent"));
                                        }
                                        // Each element of subuserlist becomes a Utenza built from
                                        // its appcode, usercode and ututent plus the request's
                                        // datasource, so every sub-user shares the datasource of
                                        // this login. For a two-element array c is 2, and two
                                        // Utenza go into the list in array order. A missing field
                                        // in any element throws; then no subuserlist extra is
                                        // added, while the earlier extras stay.
                                        if(response.has("subuserlist")){
                                            JSONArray tmpArr = response.getJSONArray("subuserlist");
                                            ArrayList<Utenza> utenze = new ArrayList<Utenza>();
                                            JSONObject obj;
                                            int c = tmpArr.length();
                                            for (int i = 0; i < c; i++) {
                                                obj = tmpArr.getJSONObject(i);
                                                utenze.add(new Utenza(obj.getString("appcode"),obj.getString("usercode"),params.get("datasource"),obj.getString("ututent")));
                                            }
                                            // The ArrayList goes through the Serializable overload
                                            // of putExtra, and the receiver reads it back under
                                            // "subuserlist".
                                            rcv.putExtra("subuserlist",utenze);
                                        }
                                        Log.d("Debug ProwebMobile", "loginWithManualCode() Success");
                                    } else if (response.getString("result").matches("notsecure")) {
                                        /**@NOTSECURE**/
                                        rcv.putExtra("result", "notsecure");
                                        // notsecure echoes the same four request values as
                                        // accountnotactive, plus ututent and subuserlist when
                                        // present, but never utapidpro.
                                        rcv.putExtra("user", params.get("user"));
                                        rcv.putExtra("appcode", params.get("appcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        rcv.putExtra("UUID", params.get("UUID"));
                                        if(response.has("ututent")){
                                            rcv.putExtra("ututent", response.getString("ututent"));
                                        }
                                        if(response.has("subuserlist")){
                                            JSONArray tmpArr = response.getJSONArray("subuserlist");
                                            ArrayList<Utenza> utenze = new ArrayList<Utenza>();
                                            JSONObject obj;
                                            int c = tmpArr.length();
                                            for (int i = 0; i < c; i++) {
                                                obj = tmpArr.getJSONObject(i);
                                                utenze.add(new Utenza(obj.getString("appcode"),obj.getString("usercode"),params.get("datasource"),obj.getString("ututent")));
                                            }
                                            rcv.putExtra("subuserlist",utenze);
                                        }
                                    } else if (response.getString("result").matches("subuser")) {
                                        /**@SUBUSER**/
                                        rcv.putExtra("result", "subuser");
                                        // For a sub-user login the identity sent back is the main
                                        // account's. user and appcode come from mainusercode and
                                        // mainappcode in the reply, and ututent from mainututent.
                                        // Both codes are required: if one is missing, the
                                        // exception leaves only the extras set so far.
                                        rcv.putExtra("user", response.getString("mainusercode"));
                                        rcv.putExtra("appcode", response.getString("mainappcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        if(response.has("utapidpro")){
                                            rcv.putExtra("utapidpro", response.getString("utapidpro"));
                                        }
                                        if(response.has("mainututent")){
                                            rcv.putExtra("ututent", response.getString("mainututent"));
                                        }
                                        if(response.has("subuserlist")){
                                            JSONArray tmpArr = response.getJSONArray("subuserlist");
                                            ArrayList<Utenza> utenze = new ArrayList<Utenza>();
                                            JSONObject obj;
                                            int c = tmpArr.length();
                                            for (int i = 0; i < c; i++) {
                                                obj = tmpArr.getJSONObject(i);
                                                utenze.add(new Utenza(obj.getString("appcode"),obj.getString("usercode"),params.get("datasource"),obj.getString("ututent")));
                                            }
                                            rcv.putExtra("subuserlist",utenze);
                                        }
                                        Log.d("Debug ProwebMobile", "loginWithQrCode() subuser");
                                    } else if (response.getString("result").matches("notsecuresubuser")) {
                                        /**@NOTSECURESUBUSER**/
                                        rcv.putExtra("result", "notsecuresubuser");
                                        // Same extras as the subuser branch; only the result
                                        // string differs.
                                        rcv.putExtra("user", response.getString("mainusercode"));
                                        rcv.putExtra("appcode", response.getString("mainappcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        if(response.has("utapidpro")){
                                            rcv.putExtra("utapidpro", response.getString("utapidpro"));
                                        }
                                        if(response.has("mainututent")){
                                            rcv.putExtra("ututent", response.getString("mainututent"));
                                        }
                                        if(response.has("subuserlist")){
                                            JSONArray tmpArr = response.getJSONArray("subuserlist");
                                            ArrayList<Utenza> utenze = new ArrayList<Utenza>();
                                            JSONObject obj;
                                            int c = tmpArr.length();
                                            for (int i = 0; i < c; i++) {
                                                obj = tmpArr.getJSONObject(i);
                                                utenze.add(new Utenza(obj.getString("appcode"),obj.getString("usercode"),params.get("datasource"),obj.getString("ututent")));
                                            }
                                            rcv.putExtra("subuserlist",utenze);
                                        }
                                        Log.d("Debug ProwebMobile", "loginWithQrCode() notsecuresubuser");
                                    }
                                    else {
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }

                                    // toString(4) pretty-prints with a four-space indent for
                                    // Volley's verbose log. It is evaluated even when verbose
                                    // logging is off, and its JSONException would also land in the
                                    // catch below, after all extras are set.
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    // A JSONException ends the branch early but does not stop the
                                    // broadcast below. The intent carries whatever extras were
                                    // added before the failing read.
                                    e.printStackTrace();
                                }

                                // Sent through LocalBroadcastManager, so only receivers registered
                                // with it in this app process see the reply.
                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }

                    // On transport failure the popup replaces the broadcast, so no
                    // loginwithmanualcode.response is sent in this case.
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            // The same single attempt of at most 35 seconds that every request here uses.
            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Same request and reply handling as loginWithManualCode, with the broadcast action
     * "loginwithqrcode.response". The two differ only in that action and their log text, so keep
     * their result handling in step when changing either one.
     */
    public void loginWithQrCode(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_loginwithqrcode));
            dialog.show();

            // params is both the body and the source of the echoed user, appcode, datasource and
            // UUID values.
            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // A reply lacking "result" sends nothing, as in the manual-code login.
                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.loginwithqrcode.response");

                                try {
                                    // Each branch matches the whole result string, so "subuser"
                                    // and "notsecuresubuser" are separate cases.
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "loginWithQrCode() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("usernotfound")) {
                                        /**@USERNOTFOUND**/
                                        rcv.putExtra("result", "usernotfound");
                                        Log.d("Debug ProwebMobile", "loginWithQrCode() User not found");
                                    } else if (response.getString("result").matches("notverified")) {
                                        /**@NOTVERIFIED**/
                                        rcv.putExtra("result", "notverified");
                                        Log.d("Debug ProwebMobile", "loginWithQrCode() User not verified");
                                    } else if (response.getString("result").matches("accountnotactive")) {
                                        /**@ACCOUNTNOTACTIVE**/
                                        rcv.putExtra("result", "accountnotactive");
                                        // Echoed from params, not from the reply.
                                        rcv.putExtra("user", params.get("user"));
                                        rcv.putExtra("appcode", params.get("appcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        rcv.putExtra("UUID", params.get("UUID"));
                                        Log.d("Debug ProwebMobile", "loginWithManualCode() accountnotactive");
                                    } else if (response.getString("result").matches("noemailfound")) {
                                        /**@USERNOEMAILFOUND**/
                                        rcv.putExtra("result", "noemailfound");
                                        rcv.putExtra("user", params.get("user"));
                                        rcv.putExtra("appcode", params.get("appcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        rcv.putExtra("UUID", params.get("UUID"));
                                        Log.d("Debug ProwebMobile", "loginWithManualCode() noemailfound");
                                    } else if (response.getString("result").matches("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        rcv.putExtra("user", params.get("user"));
                                        rcv.putExtra("appcode", params.get("appcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        if(response.has("utapidpro")){
                                            rcv.putExtra("utapidpro", response.getString("utapidpro"));
                                        }
                                        if(response.has("ututent")){
                                            rcv.putExtra("ututent", response.getString("ututent"));
                                        }
                                        // Sub-user entries take datasource from params. Each
                                        // element must have appcode, usercode and ututent, or the
                                        // whole list is left out.
                                        if(response.has("subuserlist")){
                                            JSONArray tmpArr = response.getJSONArray("subuserlist");
                                            ArrayList<Utenza> utenze = new ArrayList<Utenza>();
                                            JSONObject obj;
                                            int c = tmpArr.length();
                                            for (int i = 0; i < c; i++) {
                                                obj = tmpArr.getJSONObject(i);
                                                utenze.add(new Utenza(obj.getString("appcode"),obj.getString("usercode"),params.get("datasource"),obj.getString("ututent")));
                                            }
                                            rcv.putExtra("subuserlist",utenze);
                                        }
                                        Log.d("Debug ProwebMobile", "loginWithQrCode() Success");
                                    }
                                    else if (response.getString("result").matches("notsecure")) {
                                        /**@NOTSECURE**/
                                        rcv.putExtra("result", "notsecure");
                                        rcv.putExtra("user", params.get("user"));
                                        rcv.putExtra("appcode", params.get("appcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        rcv.putExtra("UUID", params.get("UUID"));
                                        if(response.has("ututent")){
                                            rcv.putExtra("ututent", response.getString("ututent"));
                                        }
                                        if(response.has("subuserlist")){
                                            JSONArray tmpArr = response.getJSONArray("subuserlist");
                                            ArrayList<Utenza> utenze = new ArrayList<Utenza>();
                                            JSONObject obj;
                                            int c = tmpArr.length();
                                            for (int i = 0; i < c; i++) {
                                                obj = tmpArr.getJSONObject(i);
                                                utenze.add(new Utenza(obj.getString("appcode"),obj.getString("usercode"),params.get("datasource"),obj.getString("ututent")));
                                            }
                                            rcv.putExtra("subuserlist",utenze);
                                        }
                                    }
                                    else if (response.getString("result").matches("subuser")) {
                                        /**@SUBUSER**/
                                        rcv.putExtra("result", "subuser");
                                        // Main-account codes from the reply replace the request's
                                        // user and appcode in this broadcast.
                                        rcv.putExtra("user", response.getString("mainusercode"));
                                        rcv.putExtra("appcode", response.getString("mainappcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        if(response.has("utapidpro")){
                                            rcv.putExtra("utapidpro", response.getString("utapidpro"));
                                        }
                                        if(response.has("mainututent")){
                                            rcv.putExtra("ututent", response.getString("mainututent"));
                                        }
                                        if(response.has("subuserlist")){
                                            JSONArray tmpArr = response.getJSONArray("subuserlist");
                                            ArrayList<Utenza> utenze = new ArrayList<Utenza>();
                                            JSONObject obj;
                                            int c = tmpArr.length();
                                            for (int i = 0; i < c; i++) {
                                                obj = tmpArr.getJSONObject(i);
                                                utenze.add(new Utenza(obj.getString("appcode"),obj.getString("usercode"),params.get("datasource"),obj.getString("ututent")));
                                            }
                                            rcv.putExtra("subuserlist",utenze);
                                        }
                                        Log.d("Debug ProwebMobile", "loginWithQrCode() subuser");
                                    }
                                    else if (response.getString("result").matches("notsecuresubuser")) {
                                        /**@NOTSECURESUBUSER**/
                                        rcv.putExtra("result", "notsecuresubuser");
                                        rcv.putExtra("user", response.getString("mainusercode"));
                                        rcv.putExtra("appcode", response.getString("mainappcode"));
                                        rcv.putExtra("datasource", params.get("datasource"));
                                        if(response.has("utapidpro")){
                                            rcv.putExtra("utapidpro", response.getString("utapidpro"));
                                        }
                                        if(response.has("mainututent")){
                                            rcv.putExtra("ututent", response.getString("mainututent"));
                                        }
                                        if(response.has("subuserlist")){
                                            JSONArray tmpArr = response.getJSONArray("subuserlist");
                                            ArrayList<Utenza> utenze = new ArrayList<Utenza>();
                                            JSONObject obj;
                                            int c = tmpArr.length();
                                            for (int i = 0; i < c; i++) {
                                                obj = tmpArr.getJSONObject(i);
                                                utenze.add(new Utenza(obj.getString("appcode"),obj.getString("usercode"),params.get("datasource"),obj.getString("ututent")));
                                            }
                                            rcv.putExtra("subuserlist",utenze);
                                        }
                                        Log.d("Debug ProwebMobile", "loginWithQrCode() notsecuresubuser");
                                    }
                                    else {
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }

                                        VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    // The broadcast below still goes out, carrying the extras set
                                    // before the exception.
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }

                    // Transport failure gives only the popup, with no broadcast.
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Background check without a progress dialog: it posts params and broadcasts
     * "checkuserloginstatus.response". "error" carries errmsg, "notsecure" carries nothing else,
     * and any other result string is passed through unchanged together with an optional
     * needutidgoogle flag. No dialog is involved, so neither listener touches it.
     */
    public void checkUserLoginStatus(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.checkuserloginstatus.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "checkUserLoginStatus() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("notsecure")) {
                                        /**@NOTSECURE**/
                                        rcv.putExtra("result", "notsecure");
                                    } else {
                                        // Unlike the login methods, unknown results are not mapped
                                        // to voidresponse; the server's own string reaches the
                                        // receiver.
                                        rcv.putExtra("result", response.getString("result"));
                                        // Only the presence of the key is tested, so any value,
                                        // even false, produces the extra "need". For a reply
                                        // {"result":"logged","needutidgoogle":false} the intent
                                        // carries result "logged" and needutidgoogle "need". A
                                        // notsecure reply never gets this extra, because that
                                        // branch comes first.
                                        if (response.has("needutidgoogle")) {
                                            rcv.putExtra("needutidgoogle", "need");
                                        }
                                        Log.d("Debug ProwebMobile", "checkUserLoginStatus() " + response.getString("result"));
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Popup without a broadcast, so a screen waiting for this status hears
                    // nothing.
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Posts params without a dialog and broadcasts "updateutidgoogle.response" with the server's
     * result, or "error" plus errmsg. On an exact "success" it also calls
     * Helper.setNeedGoogleIdUpdate(false), and that call happens before the broadcast is sent.
     */
    public void updateUtIdGoogle(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.updateutidgoogle.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "updateUtIdGoogle() Error: " + response.getString("errmsg"));
                                    } else {
                                        rcv.putExtra("result", response.getString("result"));
                                        // Any other non-error result leaves the flag untouched,
                                        // and so does a transport failure.
                                        if (response.getString("result").matches("success")) {
                                            Helper.setNeedGoogleIdUpdate(false);
                                        }
                                        Log.d("Debug ProwebMobile", "updateUtIdGoogle() " + response.getString("result"));
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            // Passes the tag "donotinterrupt" to the controller, so this request can be cancelled,
            // or left alone, apart from those queued with the one-argument form.
            CC.addToRequestQueue(req,"donotinterrupt");
        }
    }

    /**
     * Shows the email-update dialog, posts params and broadcasts "updateemail.response". It
     * carries either "error" plus errmsg or the server's result string unchanged; this method has
     * no voidresponse mapping.
     */
    public void updateEmail(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_update_email));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.updateemail.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "updateEmail() Error: " + response.getString("errmsg"));
                                    } else {
                                        // Any non-error string, including an unexpected one,
                                        // becomes the result, so the receiver decides what counts
                                        // as success.
                                        rcv.putExtra("result", response.getString("result"));
                                        Log.d("Debug ProwebMobile", "updateEmail() " + response.getString("result"));
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            // Queued with the "donotinterrupt" tag, like updateUtIdGoogle, updateNoticeStatusToDb
            // and activateDevice.
            CC.addToRequestQueue(req,"donotinterrupt");
        }
    }

    /**
     * Sends the report the caller put into params, under its own dialog text, and broadcasts
     * "reporterror.response". The intent carries "error" plus errmsg or the raw result string.
     */
    public void reportError(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_reporterror));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.reporterror.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "reportError() Error: " + response.getString("errmsg"));
                                    } else {
                                        // Non-error results pass through verbatim, so the receiver
                                        // decides what counts as success.
                                        rcv.putExtra("result", response.getString("result"));
                                        Log.d("Debug ProwebMobile", "reportError() " + response.getString("result"));
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Asks the server to resend the activation mail and broadcasts
     * "resendactivationmail.response". The action says "mail", not "email", so receivers must
     * register that exact string. Results are "error" with errmsg, or the server's string as is.
     */
    public void resendActivationEmail(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            // Reuses the pd_update_email text, the same message updateEmail shows.
            dialog.setMessage(ac.getResources().getString(R.string.pd_update_email));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.resendactivationmail.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "resendActivationEmail() Error: " + response.getString("errmsg"));
                                    } else {
                                        rcv.putExtra("result", response.getString("result"));
                                        Log.d("Debug ProwebMobile", "resendActivationEmail() " + response.getString("result"));
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Silent status update without a dialog. It broadcasts "updatenoticestatus.response" with
     * "error" plus errmsg or the raw result, and it is queued under "donotinterrupt".
     */
    public void updateNoticeStatusToDb(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.updatenoticestatus.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "updateNoticeStatusToDb() Error: " + response.getString("errmsg"));
                                    } else {
                                        rcv.putExtra("result", response.getString("result"));
                                        Log.d("Debug ProwebMobile", "updateNoticeStatusToDb() " + response.getString("result"));
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport errors still raise the popup, even though no dialog was shown for
                    // this request.
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req,"donotinterrupt");
        }
    }

    /**
     * Fetches notices without a dialog and broadcasts "getnotices.response". "success" adds
     * noticelist, an ArrayList of Notice; "nonotices" adds nothing; "error" adds errmsg. Any other
     * result string is not mapped, so the intent goes out with no "result" extra at all and
     * receivers must handle a missing result.
     */
    public void getNotices(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.getnotices.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "getNotices() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("nonotices")) {
                                        /**@NONOTICES**/
                                        rcv.putExtra("result", "nonotices");
                                        Log.d("Debug ProwebMobile", "getNotices() NONOTICES");
                                    } else if (response.getString("result").matches("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        // On success noticelist is required. If it is absent,
                                        // getJSONArray throws and the broadcast carries result
                                        // "success" with no list, so a receiver reading the list
                                        // must allow null.
                                        JSONArray tmpArr = response.getJSONArray("noticelist");
                                        ArrayList<Notice> noticeList = new ArrayList<Notice>();
                                        JSONObject obj;
                                        int c = tmpArr.length();
                                        for (int i = 0; i < c; i++) {
                                            obj = tmpArr.getJSONObject(i);
                                            // msgidpro is read with getInt, which also accepts
                                            // numeric strings such as "12". The five text fields
                                            // are required, and one bad element drops the whole
                                            // list from the intent while result stays "success".
                                            // Elements keep their array order.
                                            noticeList.add(new Notice(obj.getInt("msgidpro"),obj.getString("datamsg"),obj.getString("testomsg"),obj.getString("speditomsg"),obj.getString("lettomsg"),obj.getString("contattomsg")));
                                        }
                                        // The extra key "noticelist" is the same as the JSON key.
                                        rcv.putExtra("noticelist",noticeList);
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Loads contract details without a dialog and broadcasts "getcontractinformation.response".
     * Only an exact "success" copies the seventeen detail fields; "error" carries errmsg, and
     * anything else becomes voidresponse.
     */
    public void getContractInformation(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.getcontractinformation.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "getContractInformation() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").equals("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        // Fields are copied in this order and each one is
                                        // required. If tariffa is missing, birthdate through
                                        // civicofornitura are already in the intent, tariffa and
                                        // every later key are absent, and result stays "success".
                                        rcv.putExtra("birthdate", response.getString("birthdate"));
                                        rcv.putExtra("birthcity", response.getString("birthcity"));
                                        rcv.putExtra("partitaiva", response.getString("partitaiva"));
                                        rcv.putExtra("codicefiscale", response.getString("codicefiscale"));
                                        rcv.putExtra("ubicazionefornitura", response.getString("ubicazionefornitura"));
                                        rcv.putExtra("indirizzofornitura", response.getString("indirizzofornitura"));
                                        rcv.putExtra("civicofornitura", response.getString("civicofornitura"));
                                        rcv.putExtra("tariffa", response.getString("tariffa"));
                                        rcv.putExtra("numerocomponenti", response.getString("numerocomponenti"));
                                        rcv.putExtra("fognaallontanamento", response.getString("fognaallontanamento"));
                                        rcv.putExtra("fognadepurazione", response.getString("fognadepurazione"));
                                        rcv.putExtra("minimocontrattuale", response.getString("minimocontrattuale"));
                                        rcv.putExtra("unitaimmobiliari", response.getString("unitaimmobiliari"));
                                        rcv.putExtra("matricolamisuratore", response.getString("matricolamisuratore"));
                                        rcv.putExtra("email", response.getString("email"));
                                        rcv.putExtra("tipouten", response.getString("tipouten"));
                                        // commercialemail is the one field copied here that
                                        // checkContractInformation does not copy.
                                        rcv.putExtra("commercialemail", response.getString("commercialemail"));
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // No broadcast on transport failure, so a screen waiting for contract data
                    // gets only the popup.
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Same request shape as getContractInformation, but it broadcasts
     * "checkcontractinformation.response" and copies sixteen fields, ending at tipouten without
     * commercialemail.
     */
    public void checkContractInformation(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.checkcontractinformation.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "checkContractInformation() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").equals("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        // Each getString requires its key. The first absent key
                                        // ends the copying, with result already "success".
                                        rcv.putExtra("birthdate", response.getString("birthdate"));
                                        rcv.putExtra("birthcity", response.getString("birthcity"));
                                        rcv.putExtra("partitaiva", response.getString("partitaiva"));
                                        rcv.putExtra("codicefiscale", response.getString("codicefiscale"));
                                        rcv.putExtra("ubicazionefornitura", response.getString("ubicazionefornitura"));
                                        rcv.putExtra("indirizzofornitura", response.getString("indirizzofornitura"));
                                        rcv.putExtra("civicofornitura", response.getString("civicofornitura"));
                                        rcv.putExtra("tariffa", response.getString("tariffa"));
                                        rcv.putExtra("numerocomponenti", response.getString("numerocomponenti"));
                                        rcv.putExtra("fognaallontanamento", response.getString("fognaallontanamento"));
                                        rcv.putExtra("fognadepurazione", response.getString("fognadepurazione"));
                                        rcv.putExtra("minimocontrattuale", response.getString("minimocontrattuale"));
                                        rcv.putExtra("unitaimmobiliari", response.getString("unitaimmobiliari"));
                                        rcv.putExtra("matricolamisuratore", response.getString("matricolamisuratore"));
                                        rcv.putExtra("email", response.getString("email"));
                                        rcv.putExtra("tipouten", response.getString("tipouten"));
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Fetches contact data without a dialog and broadcasts "getcontacts.response". An exact
     * "success" copies seven phone and mail fields, "error" carries errmsg, and anything else
     * becomes voidresponse.
     */
    public void getContacts(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.getcontacts.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "getContacts() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").equals("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        // The seven keys are required in this order. A missing one
                                        // leaves the earlier ones set and the rest absent.
                                        rcv.putExtra("commercialephone", response.getString("commercialephone"));
                                        rcv.putExtra("commercialemail", response.getString("commercialemail"));
                                        rcv.putExtra("amministrativophone", response.getString("amministrativophone"));
                                        rcv.putExtra("amministrativomail", response.getString("amministrativomail"));
                                        rcv.putExtra("tecnicophone", response.getString("tecnicophone"));
                                        rcv.putExtra("tecnicomail", response.getString("tecnicomail"));
                                        rcv.putExtra("numeroverde", response.getString("numeroverde"));
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Fetches the latest meter reading without a dialog and broadcasts "getlastlettura.response".
     * It carries five fields on an exact "success", errmsg on "error" and voidresponse otherwise.
     */
    public void getLastLettura(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.getlastlettura.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "getLastLettura() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").equals("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        // Each of the five values is copied as a string; getString
                                        // also converts a numeric JSON value to its text.
                                        rcv.putExtra("datalastlettura", response.getString("datalastlettura"));
                                        rcv.putExtra("lastlettura", response.getString("lastlettura"));
                                        rcv.putExtra("matricolamisuratore", response.getString("matricolamisuratore"));
                                        rcv.putExtra("codiceoperatore", response.getString("codiceoperatore"));
                                        rcv.putExtra("flaglettura", response.getString("flaglettura"));
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Fetches the reading history without a dialog and broadcasts "getletture.response". On an
     * exact "success" the JSON array "letture" becomes an ArrayList of Lettura stored under the
     * extra key "letturelist", a different name from the JSON key.
     */
    public void getLetture(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.getletture.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "getLastLettura() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").equals("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        JSONArray tmpArr = response.getJSONArray("letture");
                                        ArrayList<Lettura> lettureList = new ArrayList<Lettura>();
                                        JSONObject obj;
                                        int c = tmpArr.length();
                                        for (int i = 0; i < c; i++) {
                                            obj = tmpArr.getJSONObject(i);
                                            // Each element needs valore, datalettura,
                                            // cautentdescri, matricolamisuratore and flaglettura,
                                            // and one missing field drops the whole list while
                                            // result stays "success". Three elements give c = 3
                                            // and a three-entry list in array order.
                                            lettureList.add(new Lettura(obj.getString("valore"),obj.getString("datalettura"),obj.getString("cautentdescri"),obj.getString("matricolamisuratore"),obj.getString("flaglettura")));
                                        }
                                        rcv.putExtra("letturelist",lettureList);
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Submits a new meter reading under a progress dialog and broadcasts
     * "sendnewlettura.response". The result is success; error with errmsg; wronglettura or
     * letturafuorimedia with the submitted value echoed; or voidresponse.
     */
    public void sendNewLettura(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_sending_autolettura));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.sendnewlettura.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "sendNewLettura() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").equals("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                    }
                                    else if (response.getString("result").equals("wronglettura")) {
                                        /**@WRONGLETTURA**/
                                        rcv.putExtra("result", "wronglettura");
                                        // valorelettura is taken from the "newlettura" entry of
                                        // params, the value the user sent, not from the reply. If
                                        // that key is absent, the extra is null.
                                        rcv.putExtra("valorelettura", params.get("newlettura"));
                                    }
                                    else if (response.getString("result").equals("letturafuorimedia")) {
                                        /**@LETTURAFUORIMEDIA**/
                                        rcv.putExtra("result", "letturafuorimedia");
                                        rcv.putExtra("valorelettura", params.get("newlettura"));
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Checks whether another account can be added, under a dialog, and broadcasts
     * "verifynewutenzaexist.response". The result is success, existasmainuser, noexist, error with
     * errmsg, or voidresponse.
     */
    public void verifyNewUtenzaExist(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_verify_newutenza));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.verifynewutenzaexist.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "verifyNewUtenzaExist() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        // On success the three very-codes are echoed from the
                                        // request map, and the reply's "ututent" is renamed to
                                        // "veryututent". That reply key is required; without it
                                        // the other three extras are set and veryututent is
                                        // missing.
                                        rcv.putExtra("veryusercode", params.get("veryusercode"));
                                        rcv.putExtra("veryappcode", params.get("veryappcode"));
                                        rcv.putExtra("verydatasource", params.get("verydatasource"));
                                        rcv.putExtra("veryututent", response.getString("ututent"));
                                    } else if (response.getString("result").matches("existasmainuser")) {
                                        /**@EXISTASMAINUSER**/
                                        rcv.putExtra("result", "existasmainuser");
                                    } else if (response.getString("result").matches("noexist")) {
                                        /**@NOEXIST**/
                                        rcv.putExtra("result", "noexist");
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Removes an account under a dialog and broadcasts "removeutenza.response". On success it
     * echoes remappcode and remusercode from params, naming the removed entry as the request did;
     * otherwise it sends error with errmsg or voidresponse.
     */
    public void removeUtenza(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_remove_utenza));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.removeutenza.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "removeUtenza() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        rcv.putExtra("remappcode", params.get("remappcode"));
                                        rcv.putExtra("remusercode", params.get("remusercode"));
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Requests a payment token under a dialog and broadcasts "getnewpaymenttoken.response".
     * Success carries the reply's token and the request's payamount; otherwise error with errmsg
     * or voidresponse.
     */
    public void getNewPaymentToken(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_getnewtoken));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.getnewpaymenttoken.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "getNewPaymentToken() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        rcv.putExtra("token", response.getString("token"));
                                        // payamount is echoed from params, not from the reply, so
                                        // the receiver sees the amount the app asked for.
                                        rcv.putExtra("payamount", params.get("payamount"));
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Starts a payment under a dialog and broadcasts "startnewtransaction.response". The result is
     * success plus transactionid, failed plus failmessage, error plus errmsg, or voidresponse.
     */
    public void startNewTransaction(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_dotransaction));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.startnewtransaction.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "startNewTransaction() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        rcv.putExtra("transactionid", response.getString("transactionid"));
                                        // The log call reads transactionstatus and transactionid.
                                        // The extra is put first, so a reply missing
                                        // transactionstatus still delivers transactionid before
                                        // the exception ends the branch.
                                        Log.d("Debug ProwebMobile", "startNewTransaction() Result: "+response.getString("result")+" - "+response.getString("transactionstatus")+" - Id: "+response.getString("transactionid"));
                                    }
                                    else if (response.getString("result").matches("failed")) {
                                        /**@FAILED**/
                                        rcv.putExtra("result", "failed");
                                        // failmessage is put before the log call, which also needs
                                        // transactionstatus and transactionid. If those are
                                        // absent, the exception only skips the log.
                                        rcv.putExtra("failmessage", response.getString("failmessage"));
                                        Log.d("Debug ProwebMobile", "startNewTransaction() Result: "+response.getString("result")+" - "+response.getString("transactionstatus")+" - Id: "+response.getString("transactionid"));
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                        // In the voidresponse case the result is set before this
                                        // log call, so a reply lacking these keys still broadcasts
                                        // voidresponse.
                                        Log.d("Debug ProwebMobile", "startNewTransaction() Result: "+response.getString("result")+" - "+response.getString("transactionstatus")+" - Id: "+response.getString("transactionid"));
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Activates the device under a dialog and broadcasts "activatedevice.response" with the
     * server's result string plus ututent when present, or error with errmsg. It is queued under
     * "donotinterrupt".
     */
    public void activateDevice(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_activation));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.activatedevice.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "activateDevice() Error: " + response.getString("errmsg"));
                                    } else {
                                        rcv.putExtra("result", response.getString("result"));
                                        if(response.has("ututent")){
                                            rcv.putExtra("ututent", response.getString("ututent"));
                                        }
                                        Log.d("Debug ProwebMobile", "updateUtIdGoogle() " + response.getString("result"));
                                    }

                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req,"donotinterrupt");
        }
    }

    /**
     * Lists unpaid bills without a dialog and broadcasts "getbollettedapagare.response": success
     * with listabollette, nobollette, or error with errmsg. Any other result string sends the
     * intent without a "result" extra.
     */
    public void getBolletteDaPagare(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.getbollettedapagare.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "getBolletteDaPagare() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("nobollette")) {
                                        /**@NOBOLLETTE**/
                                        rcv.putExtra("result", "nobollette");
                                    } else if (response.getString("result").matches("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        JSONArray tmpArr = response.getJSONArray("listabollette");
                                        ArrayList<Bolletta> listaBollette = new ArrayList<Bolletta>();
                                        JSONObject obj;
                                        int c = tmpArr.length();
                                        for (int i = 0; i < c; i++) {
                                            obj = tmpArr.getJSONObject(i);
                                            // Each Bolletta takes eleven string fields, all
                                            // required, and one incomplete element drops the whole
                                            // list while result stays "success". The extra key and
                                            // the JSON key are both "listabollette".
                                            listaBollette.add(new Bolletta(obj.getString("blidpro"), obj.getString("blidute"), obj.getString("numerofattura"), obj.getString("periodo"), obj.getString("anno"), obj.getString("dataemissione"), obj.getString("datascadenza"), obj.getString("totalebolletta"), obj.getString("acredito"), obj.getString("pagato"), obj.getString("tipopagamento")));
                                        }
                                        rcv.putExtra("listabollette", listaBollette);
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Asks whether a bill PDF is available, under the document dialog, and broadcasts
     * "checkpdfexist.response". Both "exist" and "notexist" carry pdfurl, numstartpdf and
     * idbolletta from the reply, and "error" carries errmsg. Any other value leaves "result"
     * unset.
     */
    public void checkPdfExist(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_downloading_doc));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.checkpdfexist.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "checkPdfExist() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").matches("exist")) {
                                        /**@EXIST**/
                                        rcv.putExtra("result", "exist");
                                        rcv.putExtra("pdfurl", response.getString("pdfurl"));
                                        rcv.putExtra("numstartpdf", response.getString("numstartpdf"));
                                        rcv.putExtra("idbolletta", response.getString("idbolletta"));
                                    }
                                    else if (response.getString("result").matches("notexist")) {
                                        /**@NOTEXIST**/
                                        rcv.putExtra("result", "notexist");
                                        // notexist still requires the three fields, so the
                                        // receiver gets the same keys as for exist and decides by
                                        // result.
                                        rcv.putExtra("pdfurl", response.getString("pdfurl"));
                                        rcv.putExtra("numstartpdf", response.getString("numstartpdf"));
                                        rcv.putExtra("idbolletta", response.getString("idbolletta"));
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

    /**
     * Logs out under a dialog and broadcasts "logout.response" with an exact "success", error with
     * errmsg, or voidresponse. A transport failure shows the popup without any broadcast, so to a
     * receiver it looks the same as no reply.
     */
    public void logout(){

        if (!internetAvailable) {
            notifyNoConnection();
        }
        else {

            dialog.setMessage(ac.getResources().getString(R.string.pd_logout));
            dialog.show();

            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (response != null && response.has("result")) {

                                Intent rcv = new Intent("it.proxima.prowebmobile.logout.response");

                                try {
                                    if (response.getString("result").matches("error")) {
                                        /**@ERROR**/
                                        rcv.putExtra("result", "error");
                                        rcv.putExtra("errmsg", response.getString("errmsg"));
                                        Log.d("Debug ProwebMobile", "logout() Error: " + response.getString("errmsg"));
                                    } else if (response.getString("result").equals("success")) {
                                        /**@SUCCESS**/
                                        rcv.putExtra("result", "success");
                                        Log.d("Debug ProwebMobile", "logout() Success");
                                    }
                                    else{
                                        /**@VOIDRESPONSE**/
                                        rcv.putExtra("result", "voidresponse");
                                    }
                                    VolleyLog.v("Response:%n %s", response.toString(4));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    notifyServerNotResponding();
                    Log.e("Error ", "- " + error.getMessage());
                }
            });

            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req);
        }
    }

}
