/*
 * Robolectric tests that log in through the manual screen and then follow background paths end to
 * end. Two of them send error reports, one from the popup and one from the crash handler. The main
 * screen is checked to enqueue the unique notice work with the user code as input, and the notice
 * worker is run by hand for a known and an unknown user. A boot broadcast is checked to enqueue
 * that work only after a login.
 */
package it.proxima.prowebmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** Error reports, the background notice check and the boot receiver. */
public class BackgroundTest extends AppTest {

    @Test
    public void serverErrorCanBeReported() {
        MainActivity main = login("U1001", "101");
        // Saves a user code other than the logged-in one through Pref; the test expects the third
        // drawer row to end in the error popup.
        new Pref(app).setLastUser("U9999");
        ListView drawer = main.findViewById(R.id.left_drawer_list);
        drawer.performItemClick(null, 2, 2);
        waitFor("error popup", () -> popup() != null && popup().isShowing());
        click(popup().getContentView(), R.id.error_report_pop_it_sendreport_textview);
        waitFor("report sent", () -> "Segnalazione errori inviata con successo".equals(toast()));
    }

    @Test
    public void crashOpensTheReportThatIsSentThenRestarts() {
        MainActivity main = login("U1001", "101");
        // After login the app's ExceptionHandler is the default handler; it is called directly
        // rather than by throwing on a thread.
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(crash instanceof ExceptionHandler);
        SecurityManager none = System.getSecurityManager();
        // the process ends after the report screen is started: here the end is refused
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            crash.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException ended) {
            // The handler ends with status 10 after it starts the report screen; finally restores
            // the previous security manager either way.
            assertEquals("exit 10", ended.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        // The report activity was started before the exit and carries the exception text in its
        // "error" extra.
        ErrorReportActivity report = follow(main, ErrorReportActivity.class);
        assertTrue(report.getIntent().getStringExtra("error").contains("boom"));
        click(report.getWindow().getDecorView(), R.id.error_activity_reporterror_textview);
        waitFor("report sent", () -> "Segnalazione errori inviata con successo".equals(toast()));
        click(report.getWindow().getDecorView(), R.id.error_activity_restartproweb_textview);
        follow(report, SplashScreenActivity.class);
    }

    @Test
    public void mainScreenSchedulesTheNoticeCheckThatAsksTheServer() throws Exception {
        login("U1001", "101");
        // Work is looked up by its unique name; exactly one enqueued entry means the main screen
        // scheduled it once.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("noticeworker_proxima").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // WorkInfo does not expose a worker's input, so the input is read from the work spec in
        // WorkManager's database.
        Data input = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString()).input;
        assertEquals("U1001", input.getString("usercode"));

        long threads = volleyThreads();
        assertEquals(ListenableWorker.Result.success(), runNoticeWorker(input));
        Data unknown = new Data.Builder().putAll(input).putString("usercode", "U9999").build();
        // An unknown user code makes the worker ask for a retry instead of reporting success.
        assertEquals(ListenableWorker.Result.retry(), runNoticeWorker(unknown));
        // each run ends the request queues it started
        waitFor("the worker's queues to stop", () -> volleyThreads() <= threads);
    }

    private static long volleyThreads() {
        // Counts live threads whose class is in Volley's package, which covers each queue's
        // dispatcher threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void bootSchedulesTheNoticeCheckForTheMainAccount() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("noticeworker_proxima").get().isEmpty());

        login("U1001", "101");
        // Cancels and prunes the work that login enqueued, so the entry checked below can only
        // come from the boot broadcast.
        WorkManager.getInstance(app).cancelUniqueWork("noticeworker_proxima").getResult().get();
        WorkManager.getInstance(app).pruneWork().getResult().get();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("noticeworker_proxima").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    /** WorkManager runs the worker off the main thread; Volley answers on the main looper. */
    private ListenableWorker.Result runNoticeWorker(Data input) throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // Parameters are built by hand: a random id, the given input, no tags, first attempt,
        // WorkManager's executors, and no progress or foreground updater.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, wm.getConfiguration().getExecutor(), wm.getWorkTaskExecutor(),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        NoticeWorker worker = (NoticeWorker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, NoticeWorker.class.getName(), params);
        assertNotNull(worker);
        // doWork runs on its own thread while waitFor keeps turning the main looper; calling it on
        // the test thread would hold back the replies it waits for.
        Future<ListenableWorker.Result> result = Executors.newSingleThreadExecutor().submit(worker::doWork);
        waitFor("worker", result::isDone);
        return result.get();
    }
}
