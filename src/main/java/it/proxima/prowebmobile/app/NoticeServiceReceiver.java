/*
 * On any broadcast, reads the stored main account from Pref. Unless its app code is "not found",
 * it schedules the notice check through LazyNoticeJob with that account's app code, user and data
 * source.
 */
package it.proxima.prowebmobile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NoticeServiceReceiver extends BroadcastReceiver {

    private Pref pref;

    @Override
    public void onReceive(Context context, Intent intent) {

        pref = new Pref(context);

        if(!pref.getMainAppCode().equals("not found")) {

            LazyNoticeJob job = new LazyNoticeJob(
                    pref.getMainAppCode(),
                    pref.getMainUser(),
                    pref.getMainDataSource(),
                    context);
            job.scheduleNoticeCheck();

            Log.d("NoticeServiceReceiver", "Received broadcast - Setting NoticeWorker with main user code: " + pref.getMainUser());
        }
    }
}
