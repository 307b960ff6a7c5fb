/*
 * Drives the sign-in screens under Robolectric. It covers the splash's permission request and its
 * routing on the stored login, QR and manual login with device activation, the server's refusals,
 * and the e-mail prompts for accounts that are not yet usable. Each test starts an activity
 * through helpers inherited from AppTest, acts on its views, then waits on the toasts, dialogs or
 * popups that appear once replies arrive. showQr and frame let a test show a QR code to the camera
 * preview, and MainTest reuses showQr for its own reader.
 */
package it.proxima.prowebmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.app.DialogFragment;
import android.hardware.Camera;
import android.view.View;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void firstStartAsksPermissionsThenGoesToLogin() {
        // With the camera denied, the splash has to ask for permissions, and the request code it
        // uses is checked next.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        SplashScreenActivity splash = launch(SplashScreenActivity.class);
        assertEquals(2003, shadowOf(splash).getLastRequestedPermission().requestCode);
        // the system's permission screen covers the splash; an interrupted request answers nothing
        pauseAndResume(splash, () -> splash.onRequestPermissionsResult(2003, new String[0], new int[0]));
        assertFalse(splash.isFinishing());
        // Grants the camera and answers the permissions the splash actually asked for with four
        // results of 0, which is PackageManager.PERMISSION_GRANTED, so the splash can move on.
        pauseAndResume(splash, () -> {
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
            splash.onRequestPermissionsResult(2003, shadowOf(splash).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0, 0});
        });
        follow(splash, LoginActivity.class);
        // Drains every intent still queued after the followed one, so a second LoginActivity
        // start, for example from the resume, fails here.
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertNotEquals("login opened once", new ComponentName(app, LoginActivity.class), next.getComponent());
        }
    }

    @Test
    public void deniedPermissionClosesTheSplash() {
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        SplashScreenActivity splash = launch(SplashScreenActivity.class);
        // -1 is PackageManager.PERMISSION_DENIED, and one refused result among the four is enough
        // to show the toast and close the splash.
        splash.onRequestPermissionsResult(2003, shadowOf(splash).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0, -1});
        assertEquals(app.getString(R.string.splash_nopermission), toast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void persistentLoginRoutesOnTheServersLoginStatus() {
        MainActivity main = login("U1001", "101");
        // Finishing main makes the next splash route afresh from the stored login.
        main.finish();
        // logged: straight to the main screen
        follow(launch(SplashScreenActivity.class), MainActivity.class);

        // another device id: the device must be activated again
        Pref pref = new Pref(app);
        // The device id is kept so it can be restored before the third case, which would otherwise
        // stop at the activation dialog again.
        String uuid = pref.getUUID();
        pref.storeUUID("another-device");
        launch(SplashScreenActivity.class);
        waitForDialog(R.id.dialog_deviceactivation_confirm);

        // an account the server does not know: toast and login
        pref.storeUUID(uuid);
        // With the device id valid again, only the unknown user makes the login status fail.
        pref.setMainUser("U9999");
        SplashScreenActivity splash = launch(SplashScreenActivity.class);
        follow(splash, LoginActivity.class);
        assertEquals(app.getString(R.string.toast_loginstatus_error), toast());
    }

    @Test
    public void qrCodeFromTheCameraLogsIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // Opening the QR entry adds the reader dialog under the "readcode" tag that showQr looks
        // up.
        click(login.getWindow().getDecorView(), R.id.login_activity_qr_linear);
        // Three colon-separated parts, user code, app code and datasource, are accepted; the
        // device activation dialog follows.
        showQr(login, "readcode", "U1001:101:ACQ");
        Dialog activation = waitForDialog(R.id.dialog_deviceactivation_confirm);
        click(activation.getWindow().getDecorView(), R.id.dialog_deviceactivation_confirm);
        follow(login, MainActivity.class);
        assertEquals("U1001", new Pref(app).getMainUser());
    }

    @Test
    public void wrongQrCodeIsRefused() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login.getWindow().getDecorView(), R.id.login_activity_qr_linear);
        // With only two parts the code is refused before any activation, and no main user is
        // stored, so Pref still reads "not found".
        showQr(login, "readcode", "U1001:101");
        assertEquals(app.getString(R.string.toast_wrong_qrcode), toast());
        assertEquals("not found", new Pref(app).getMainUser());
    }

    @Test
    public void manualLoginStoresTheAccountsAndOpensMain() {
        login("U1001", "101");
        InnerDb db = new InnerDb(app);
        ArrayList<Utenza> accounts = db.getUserList();
        // The login stores the main account and its sub-account 102/U1002, with the account logged
        // in as the active one.
        assertEquals(2, accounts.size());
        assertEquals("U1001", db.getActiveUser().getUserCode());
        assertTrue(db.userExist("102", "U1002"));
        Pref pref = new Pref(app);
        // Pref also keeps the active account's display name.
        assertEquals("Mario Rossi", pref.getUtUtent());
    }

    @Test
    public void refusedActivationLeavesTheAccountInactive() throws Exception {
        typeLogin("U1001", "101");
        Dialog activation = waitForDialog(R.id.dialog_deviceactivation_confirm);
        // the stand-in refuses a device without an id
        new Pref(app).storeUUID("");
        click(activation.getWindow().getDecorView(), R.id.dialog_deviceactivation_confirm);
        // The refusal is known only once the activation request returns, hence the wait.
        waitFor("refused", () -> "Impossibile attivare il dispositivo".equals(toast()));
        assertNull(new InnerDb(app).getActiveUser());

        // The empty device id is still stored, so the QR route is refused as well: the login
        // screen closes and no account is active.
        LoginActivity login = launch(LoginActivity.class);
        click(login.getWindow().getDecorView(), R.id.login_activity_qr_linear);
        showQr(login, "readcode", "U1001:101:ACQ");
        activation = waitForDialog(R.id.dialog_deviceactivation_confirm);
        click(activation.getWindow().getDecorView(), R.id.dialog_deviceactivation_confirm);
        waitFor("refused", login::isFinishing);
        assertNull(new InnerDb(app).getActiveUser());
    }

    @Test
    public void emptyFieldIsRefused() {
        ManualLoginActivity manual = launch(ManualLoginActivity.class);
        View root = manual.getWindow().getDecorView();
        // The app code field stays empty, and the toast is asserted without waiting, so the check
        // runs before any request.
        type(root, R.id.manual_login_activity_userid_edittext, "U1001");
        type(root, R.id.manual_login_activity_datasource_edittext, "ACQ");
        click(root, R.id.manual_login_loginbutton_textview);
        assertEquals(app.getString(R.string.toast_empty_fields), toast());
    }

    @Test
    public void refusedLoginsShowTheirToast() {
        ManualLoginActivity manual = typeLogin("U0000", "101");
        waitFor("user not found", () -> app.getString(R.string.toast_login_usernotfound).equals(toast()));
        // The screen returned by typeLogin is reused, so only the user and app code are replaced
        // for the second attempt.
        type(manual.getWindow().getDecorView(), R.id.manual_login_activity_userid_edittext, "U2001");
        type(manual.getWindow().getDecorView(), R.id.manual_login_activity_appcode_edittext, "201");
        click(manual.getWindow().getDecorView(), R.id.manual_login_loginbutton_textview);
        waitFor("not verified", () -> app.getString(R.string.toast_login_usernotverified).equals(toast()));
    }

    @Test
    public void inactiveAccountCanAskForTheActivationMailAgain() {
        typeLogin("U3001", "301");
        // An account that is not yet activated gets a popup offering to resend the mail instead of
        // a login.
        waitFor("resend popup", () -> popup() != null && popup().isShowing());
        PopupWindow resend = popup();
        assertEquals(app.getString(R.string.resendpopit_header), text(resend.getContentView(), R.id.resendmail_pop_it_header_textview));
        click(resend.getContentView(), R.id.resendmail_pop_it_resendbutton_textview);
        // Comparing against the first popup's instance makes sure the header checked below belongs
        // to the new popup.
        waitFor("sent popup", () -> popup() != resend && popup().isShowing());
        assertEquals(app.getString(R.string.popit_sentemail_header), text(popup().getContentView(), R.id.pop_it_header_textview));
    }

    @Test
    public void missingEmailIsAskedCheckedAndSent() {
        typeLogin("U4001", "401");
        Dialog ask = waitForDialog(R.id.dialog_askforemail_confirm);
        View root = ask.getWindow().getDecorView();
        // Checks run in order, each stopping with its own toast before anything is sent: empty
        // fields, then an address without a domain, then two different addresses.
        click(root, R.id.dialog_askforemail_confirm);
        assertEquals("E' necessario riempire i campi richiesti", toast());
        type(root, R.id.dialog_askforemail_email_edittext, "sara.fontana");
        type(root, R.id.dialog_askforemail_repeatemail_edittext, "sara.fontana");
        click(root, R.id.dialog_askforemail_confirm);
        assertEquals("Indirizzo email non valido", toast());
        type(root, R.id.dialog_askforemail_email_edittext, "sara@example.it");
        type(root, R.id.dialog_askforemail_repeatemail_edittext, "sara.f@example.it");
        click(root, R.id.dialog_askforemail_confirm);
        assertEquals("Gli indirizzi inseriti non non sono uguali", toast());
        type(root, R.id.dialog_askforemail_repeatemail_edittext, "sara@example.it");
        click(root, R.id.dialog_askforemail_confirm);
        waitFor("sent popup", () -> popup() != null && popup().isShowing());
        assertEquals(app.getString(R.string.popit_sentemail_header), text(popup().getContentView(), R.id.pop_it_header_textview));
        // the address now waits for its confirmation
        typeLogin("U4001", "401");
        // Only the resend popup has this button, so its presence shows that the login now stops at
        // the pending confirmation.
        waitFor("resend popup", () -> popup().getContentView().findViewById(R.id.resendmail_pop_it_resendbutton_textview) != null);
    }

    @Test
    public void subAccountLoginOpensTheMainAccount() {
        MainActivity main = login("U1001", "101");
        main.finish();
        // U1002 is the sub-account stored by the first login.
        ManualLoginActivity manual = typeLogin("U1002", "102");
        follow(manual, MainActivity.class);
        // Main opens on the main account, which is recorded as the last user, not the sub-account
        // that was typed in.
        assertEquals("U1001", new Pref(app).getLastUser());
    }

    /** The camera sees a QR code: its surface comes up and a preview frame holds the code. */
    static void showQr(android.app.Activity activity, String tag, String text) throws Exception {
        // Runs the click's fragment transaction so the reader dialog exists before it is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment reader = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(reader);
        // The surface has to be up before the camera field is read and a frame is delivered.
        surfaceUp(reader.getView().findViewById(R.id.qrreader_dialog_preview_surfaceview));
        // The dialog keeps its camera in a private field, read here by reflection. The fragment
        // under the tag must therefore be a QrReaderDialog, or get throws
        // IllegalArgumentException.
        Field field = QrReaderDialog.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(reader);
        // The frame must match the camera's preview size, since NV21 data is decoded with those
        // dimensions.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        // Runs what the decode posted to the main thread, after which the reader must have
        // dismissed itself.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(reader.isAdded());
    }

    /** An NV21 frame: the code in the luminance plane, neutral chroma. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // QRCodeWriter returns a 300x300 matrix with the quiet zone included.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full-size luminance plane followed by interleaved chroma at quarter
        // resolution. For a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is neutral chroma; the loop below writes only the luminance plane, so the chroma
        // keeps this value.
        java.util.Arrays.fill(nv21, (byte) 128);
        // Centres the code: for 640x480, left = (640 - 300) / 2 = 170 and top = (480 - 300) / 2 =
        // 90. A preview smaller than 300 gives a negative offset, and the code's edges fall
        // outside the frame.
        int left = (width - qr.getWidth()) / 2, top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int qx = x - left, qy = y - top;
                // Pixels outside the code count as light, so the result is a black-on-white code
                // on a white frame.
                boolean dark = qx >= 0 && qy >= 0 && qx < qr.getWidth() && qy < qr.getHeight() && qr.get(qx, qy);
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }
}
