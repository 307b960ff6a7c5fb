/*
 * Runs as a WorkManager job that asks the server whether deferred messages are waiting for one
 * account. doWork builds the request map from the input data and gets a host with getRedirectLink.
 * It then posts the map to that host plus the MainControl.php path through checkLazyNotices. Each
 * call blocks on a Volley future for up to 60 seconds, which a Worker allows because doWork runs
 * off the main thread. Only a "success" result ends the work; any other result makes WorkManager
 * retry.
 */
package it.proxima.prowebmobile.app;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeWorker extends Worker {
    public final static int JOB_ID = 0;
    private Context context;
    private InnerDb innerDb;

    private String appcode;
    private String usercode;
    private String datasource;

    private HashMap<String, String> hm;

    private String currentUrl;
    private Data data;

    public NoticeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        innerDb = new InnerDb(getApplicationContext());
        context = getApplicationContext();

        data = getInputData();

        // hm must be filled before checkLazyNotices, which sends it as the request body. The input
        // keys appcode, usercode and datasource are sent as appcode, userid and datasource.
        hm = new HashMap<>();
        appcode = getInputData().getString("appcode");
        usercode = getInputData().getString("usercode");
        datasource = getInputData().getString("datasource");

        hm.put("userid", usercode);
        hm.put("appcode", appcode);
        hm.put("datasource", datasource);
        hm.put("action", "checkMessaggiDifferiti");
        // The current time is sent in dd-MM-yyyy HH:mm form.
        hm.put("datetime", Helper.getDate(System.currentTimeMillis(), "dd-MM-yyyy HH:mm"));



        JSONObject test = new JSONObject(hm);
        Log.d("NoticeWorker", "Test JSON: " + test );

        currentUrl = Helper.getDbLink() + "MainControl.php";

        // On failure an empty string comes back, which leaves the URL as the bare database link.
        String ipfound = getRedirectLink(getApplicationContext());
        Log.d("NoticeWorker", "Ip found: "+ipfound);

        String result = checkLazyNotices(getApplicationContext(), ipfound + currentUrl);


        // An empty result from a failed or timed-out request also leads to retry.
        if (result.equals("success")){

            return Result.success();

        }else {

           return Result.retry();

        }
    }

    public String getRedirectLink(Context ctx) {

        JSONObject response = null;

        RequestQueue requestQueue = Volley.newRequestQueue(ctx);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        // With no body, Volley sends a GET. The same future is both the listener and the error
        // listener, so request errors come out of get as ExecutionException.
        JsonObjectRequest request = new JsonObjectRequest(
                Helper.getRedirectIp(), null, future, future);

        requestQueue.add(request);

        String result = "";

        try {
            response = future.get(60L, TimeUnit.SECONDS);


        } catch (InterruptedException e) {
            Log.d("NoticeWorker", "interrupted");

        } catch (ExecutionException e) {
            Log.d("NoticeWorker", "execution");

        } catch (TimeoutException e) {

            e.printStackTrace();

        }
        // this run's queue is done: its dispatcher threads end
        requestQueue.stop();

        // no response when the request failed or timed out
        if (response == null) {
            return result;
        }

        Log.d("NoticeWorker", response.toString());

        try {
            // The "ip" value is trimmed before it is put in front of the URL; a missing key leaves
            // the empty result.
            result = response.getString("ip").trim();

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return result;
    }

    public String checkLazyNotices(Context ctx, String url) {

        JSONObject response = null;

        RequestQueue requestQueue = Volley.newRequestQueue(ctx);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();


        // A non-null JSON body makes Volley send a POST that carries hm.
        JsonObjectRequest request = new JsonObjectRequest(
                url, (new JSONObject(hm)), future, future);

        requestQueue.add(request);

        String result = "";

        try {
            response = future.get(60L, TimeUnit.SECONDS);

        } catch (InterruptedException e) {
            Log.d("NoticeWorker", "interrupted");

        } catch (ExecutionException e) {
            Log.d("NoticeWorker", "execution");

        } catch (TimeoutException e) {

            e.printStackTrace();

        }
        requestQueue.stop();

        // no response when the request failed or timed out
        if (response == null) {
            return result;
        }

        try {
            // A missing "result" key leaves the empty string, which doWork treats as a retry.
            result = response.getString("result");

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return result;
    }

}
