/*
 * Schedules NoticeWorker to run about once an hour for one account, passing the account's three
 * codes as input data and requiring a network connection.
 */
package it.proxima.prowebmobile.app;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class LazyNoticeJob {

    private String appcode, usercode, datasource;
    private int rID;
    private Context ac;
    private Pref pref;

    public LazyNoticeJob(String appcode, String usercode, String datasource, Context ac) {
        this.ac = ac;
        this.appcode = appcode;
        this.usercode = usercode;
        this.datasource = datasource;
        // appcode must be numeric text, or Integer.valueOf throws NumberFormatException and the
        // object is never built.
        this.rID = Integer.valueOf(appcode);
        this.pref = new Pref(ac);
    }

    public void scheduleNoticeCheck() {
        Data data = new Data.Builder().putString("appcode", appcode)
                .putString("usercode", usercode).putString("datasource", datasource).build();
        Constraints constraint = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        // A 60-minute period with a 5-minute flex lets each run happen in the last five minutes of
        // its hour.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(NoticeWorker.class, 60, TimeUnit.MINUTES, 5, TimeUnit.MINUTES).setConstraints(constraint).setInputData(data).build();

        WorkManager workManager = WorkManager.getInstance();
        // The unique name is fixed and the policy is KEEP, so a job already scheduled stays as it
        // is, and a call for another account replaces neither it nor its input data.
        workManager.enqueueUniquePeriodicWork("noticeworker_proxima", ExistingPeriodicWorkPolicy.KEEP, workRequest);

        Log.d("LazyNoticeJob", "Job scheduled: " + data.getString("usercode"));
    }
}
