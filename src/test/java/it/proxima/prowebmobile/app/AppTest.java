package it.proxima.prowebmobile.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.FirebaseApp;

import it.proxima.prowebmobile.stub.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone: the stand-in server answers, the user has granted the permissions, WorkManager
 * is set up as its startup provider would, and activities are started the way the system does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void host() throws Exception {
        StubServer.ensureRunning(new File(System.getProperty("stubs.dir", "stubs")));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // what androidx.startup's provider does on a phone, with a fresh in-memory database
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // a phone has its public Download folder
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Helper.pauseActivity();
        Helper.setNoticeCount(0);
        Helper.setNeedGoogleIdUpdate(false);
    }

    @After
    public void restore() throws Exception {
        controllers.clear();
        // the receivers of this test's activities stay registered in this static singleton
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        FirebaseApp.clearInstancesForTest();
        ConnectionController.getInstance().getRequestQueue().stop();
    }

    /** Runs the main looper until the condition holds: server replies arrive on it. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    protected static <T extends Activity> T launch(Class<T> cls) {
        return bringUp(Robolectric.buildActivity(cls));
    }

    private static <T extends Activity> T bringUp(ActivityController<T> controller) {
        T activity = controller.setup().get();
        controllers.put(activity, controller);
        return activity;
    }

    /** The user leaves the activity and comes back to it. */
    protected static void pauseAndResume(Activity activity) {
        pauseAndResume(activity, () -> { });
    }

    /** The system rebuilds the activity, as on a rotation. */
    protected static void recreate(Activity activity) {
        controllers.get(activity).recreate();
    }

    /** The activity is covered, what happens meanwhile happens, and it comes back. */
    protected static void pauseAndResume(Activity activity, Runnable meanwhile) {
        controllers.get(activity).pause();
        meanwhile.run();
        controllers.get(activity).resume();
    }

    /** The activity that `from` has started, brought up as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
        return bringUp(Robolectric.buildActivity(expected, next));
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("no view " + root.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps a row of a list, such as the drawer's. */
    protected static void pick(AdapterView<?> list, int position) {
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera's preview surface comes up, as the system tells its callbacks. */
    protected static void surfaceUp(SurfaceView surface) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dialog on screen that holds the view. */
    protected static Dialog waitForDialog(int viewId) {
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The user types the codes on the manual login screen and confirms. */
    protected static ManualLoginActivity typeLogin(String user, String appcode) {
        ManualLoginActivity manual = launch(ManualLoginActivity.class);
        View root = manual.getWindow().getDecorView();
        type(root, R.id.manual_login_activity_userid_edittext, user);
        type(root, R.id.manual_login_activity_appcode_edittext, appcode);
        type(root, R.id.manual_login_activity_datasource_edittext, "ACQ");
        click(root, R.id.manual_login_loginbutton_textview);
        return manual;
    }

    /** Manual login that ends on the main screen: first the device is activated, as a user does. */
    protected MainActivity login(String user, String appcode) {
        ManualLoginActivity manual = typeLogin(user, appcode);
        click(waitForDialog(R.id.dialog_deviceactivation_confirm).getWindow().getDecorView(), R.id.dialog_deviceactivation_confirm);
        return follow(manual, MainActivity.class);
    }
}
