/*
 * Covers the main screen after a login: drawer and home navigation with back handling, the
 * credits, the missing-data warning, notices, accounts added by form or QR code, selected and
 * removed, logout and the push token. Each test signs in through AppTest's login, then acts on
 * drawer rows, menu items, fragments found by tag and popups. The private helpers find a visible
 * fragment and read the options menu after the main looper has run. They also fill the new-account
 * form and post a login-status request directly to the server to see whether it still asks for a
 * token.
 */
package it.proxima.prowebmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import it.proxima.prowebmobile.stub.StubServer;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MainTest extends AppTest {

    @Test
    public void drawerAndHomeOpenTheSectionsAndBackGoesHome() {
        MainActivity main = login("U1001", "101");
        // The drawer header shows the active account's display name.
        assertEquals("Mario Rossi", text(main.getWindow().getDecorView(), R.id.draw_text_top_user));
        ListView drawer = main.findViewById(R.id.left_drawer_list);
        // Seven drawer rows: this file picks 0 for home, 4 for contacts, 5 for credits and 6 for
        // logout.
        assertEquals(7, drawer.getAdapter().getCount());
        assertEquals(app.getString(R.string.drawer_item_logout), drawer.getAdapter().getItem(6).toString());

        pick(drawer, 4);
        assertTrue(visible(main, "contacts"));
        pick(drawer, 0);
        GridView home = main.findViewById(R.id.home_gridView);
        assertEquals(4, home.getAdapter().getCount());
        // Home offers four tiles, and tile 1 opens the "bollette" section.
        pick(home, 1);
        assertTrue(visible(main, "bollette"));

        // Back from a section returns home, and back from home finishes the activity.
        main.onBackPressed();
        assertTrue(visible(main, "home"));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void creditsOpenFromTheDrawerAndClose() {
        MainActivity main = login("U1001", "101");
        pick(main.findViewById(R.id.left_drawer_list), 5);
        Fragment credits = main.getFragmentManager().findFragmentByTag("Credits");
        // The credits show the build's version name.
        assertTrue(text(credits.getView(), R.id.credits_dialog_version_textview).contains(BuildConfig.VERSION_NAME));
        click(credits.getView(), R.id.credits_dialog_close_textview);
        assertNull(main.getFragmentManager().findFragmentByTag("Credits"));
    }

    @Test
    public void missingContractDataShowsTheWarningThatOpensTheContract() {
        MainActivity main = login("U1001", "101");
        // The warning appears only after a reply, so it is polled; menu() runs the main looper on
        // each poll so a refreshed menu is seen.
        waitFor("warning", () -> menu(main).findItem(R.id.missing_information).isVisible());
        shadowOf(main).clickMenuItem(R.id.missing_information);
        assertTrue(visible(main, "contractinformation"));

        // the sub-account's data are complete
        ListView accounts = main.findViewById(R.id.left_utenze_list);
        // Row 1 of the account list is the sub-account 102/U1002 stored at login.
        pick(accounts, 1);
        assertEquals("U1002", new Pref(app).getLastUser());
        // A pause and resume makes the screen check again for the newly chosen account.
        pauseAndResume(main);
        waitFor("no warning", () -> !menu(main).findItem(R.id.missing_information).isVisible());
    }

    @Test
    public void noticesAreListedAndMarkedRead() {
        MainActivity main = login("U1001", "101");
        // The badge's action view opens the notice panel, whose two rows arrive asynchronously.
        menu(main).findItem(R.id.badge).getActionView().performClick();
        waitFor("notices", () -> ((ListView) popup().getContentView().findViewById(R.id.main_noticer_listview)).getAdapter().getCount() == 2);
        PopupWindow noticer = popup();
        // The counter reads "2", matching the two rows listed.
        assertEquals("2", text(noticer.getContentView(), R.id.main_noticer_message_counter_textview));
        // the unread notice goes back as read while the panel is open: closing it halts what is pending
        waitFor("status sent", () -> ShadowLog.getLogsForTag("Debug ProwebMobile").stream()
                .anyMatch(log -> log.msg.equals("updateNoticeStatusToDb() success")));
        // The row is built through the adapter directly, so the check does not depend on the
        // list's layout having run.
        ListView list = noticer.getContentView().findViewById(R.id.main_noticer_listview);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.notice_footer_email_imageview).getVisibility());
        // The mail icon shares the notice through a chooser intent.
        first.findViewById(R.id.notice_footer_email_imageview).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // Back dismisses the notice panel.
        main.onBackPressed();
        assertFalse(noticer.isShowing());

        menu(main).findItem(R.id.badge).getActionView().performClick();
        waitFor("notices again", () -> ((ListView) popup().getContentView().findViewById(R.id.main_noticer_listview)).getAdapter().getCount() == 2);
        ListView again = popup().getContentView().findViewById(R.id.main_noticer_listview);
        // Reopened, the first notice comes back marked read, with hasBeenRead returning "1".
        assertEquals("1", ((Notice) again.getAdapter().getItem(0)).hasBeenRead());
    }

    @Test
    public void accountWithoutNoticesSaysSo() {
        MainActivity main = login("U1001", "101");
        // The sub-account has no notices, so the panel shows its empty message instead of rows.
        pick(main.findViewById(R.id.left_utenze_list), 1);
        menu(main).findItem(R.id.badge).getActionView().performClick();
        waitFor("no notices", () -> popup().getContentView().findViewById(R.id.main_noticer_nonotices_textview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void accountsAreAddedSelectedAndRemoved() throws Exception {
        MainActivity main = login("U1001", "101");
        InnerDb db = new InnerDb(app);
        // U0000 is not a known user, so only a toast follows.
        addAccount(main, "U0000", "501");
        waitFor("no such account", () -> "Utente non esistente. Si prega di riprovare".equals(toast()));
        // 701/U7001 is not added; instead a popup reports that the action was not completed.
        addAccount(main, "U7001", "701");
        waitFor("main account popup", () -> popup() != null && popup().isShowing());
        assertEquals("Azione non completata", text(popup().getContentView(), R.id.pop_it_header_textview));
        addAccount(main, "U5001", "501");
        waitFor("account added", () -> db.userExist("501", "U5001"));
        ListView accounts = main.findViewById(R.id.left_utenze_list);
        // Three rows: the two accounts from login plus the one just added.
        assertEquals(3, accounts.getAdapter().getCount());
        addAccount(main, "U5001", "501");
        // Adding the same pair again is refused with a toast, and no duplicate row appears.
        waitFor("already there", () -> "Utenza già registrata nell'applicazione".equals(toast()));

        // Selecting a row makes it the active account in InnerDb and names it in a toast.
        pick(accounts, 2);
        assertEquals("U5001", db.getActiveUser().getUserCode());
        assertEquals("Selezionato: Bianchi Lucia Snc", toast());

        View row = accounts.getAdapter().getView(2, null, accounts);
        // The main account's row, index 0, has no remove icon.
        assertEquals(View.GONE, accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.utenza_remove_user_imageview).getVisibility());
        click(row, R.id.utenza_remove_user_imageview);
        // The removal confirmation reuses the device-activation dialog layout, with a body naming
        // the account.
        android.app.Dialog confirm = waitForDialog(R.id.dialog_deviceactivation_confirm);
        assertTrue(text(confirm.getWindow().getDecorView(), R.id.dialog_deviceactivation_body_textview).contains("Bianchi Lucia Snc"));
        click(confirm.getWindow().getDecorView(), R.id.dialog_deviceactivation_confirm);
        waitFor("account removed", () -> !db.userExist("501", "U5001"));
        assertEquals(2, accounts.getAdapter().getCount());
        // Removing the selected account moves the last user back to the main account.
        assertEquals("U1001", new Pref(app).getLastUser());
    }

    @Test
    public void accountIsAddedFromItsQrCode() throws Exception {
        MainActivity main = login("U1001", "101");
        // A two-part code, then a three-part code, each scanned through the new-account dialog and
        // its reader under "utenzaqr".
        for (String code : new String[]{"U5001:501", "U5001:501:ACQ"}) {
            click(main.getWindow().getDecorView(), R.id.main_activity_addutenza_textview);
            Fragment dialog = main.getFragmentManager().findFragmentByTag("newutenza");
            click(dialog.getView(), R.id.nuova_utenza_qr_linear);
            LoginTest.showQr(main, "utenzaqr", code);
        }
        // This is checked before waiting for the add, while the latest toast is still the refusal
        // of the two-part code.
        assertEquals(app.getString(R.string.toast_wrong_qrcode), toast());
        // The three-part code adds 501/U5001 once its request returns.
        waitFor("account added", () -> new InnerDb(app).userExist("501", "U5001"));
    }

    @Test
    public void logoutClearsTheAccountsAndRestarts() {
        MainActivity main = login("U1001", "101");
        // Row 6 is logout.
        pick(main.findViewById(R.id.left_drawer_list), 6);
        SplashScreenActivity splash = follow(main, SplashScreenActivity.class);
        // The store is back to its single placeholder row.
        assertEquals("nouser", new InnerDb(app).getUserList().get(0).getUtutent());
        // With no account left, the splash goes on to login.
        follow(splash, LoginActivity.class);
    }

    @Test
    public void pushTokenIsSentOnResumeAndWhenTheServerAsks() throws Exception {
        MainActivity main = login("U1001", "101");
        // Firebase hands the app a token
        Method delivered = MainActivity.class.getDeclaredMethod("sendTokenToServer", String.class);
        // Calls the private sendTokenToServer directly as the token callback would, and it stores
        // the token in Pref.
        delivered.setAccessible(true);
        delivered.invoke(main, "token-1");
        assertEquals("token-1", new Pref(app).getUtIdGoogle());
        pauseAndResume(main);
        // Sending the token on resume clears the update flag.
        waitFor("token sent", () -> !Helper.needGoogleIdUpdate());

        // a newer token, with the flag as the app left it: only the splash's check can send it
        new Pref(app).storeUtIdGoogle("token-2");
        // A token written straight into Pref leaves the flag false, so a resume alone would not
        // send it.
        assertFalse(Helper.needGoogleIdUpdate());
        main.finish();
        follow(launch(SplashScreenActivity.class), MainActivity.class);
        // The server stops asking once the splash's login-status check has delivered token-2.
        waitFor("the stand-in holds the new token", () -> !standInAsksForToken());
    }

    /** Asks the stand-in, as the splash does, whether it wants this phone's token. */
    private boolean standInAsksForToken() {
        Pref pref = new Pref(app);
        // Starts from the identifying fields Pref supplies for the app's requests, then adds the
        // action, the current token and the device id.
        HashMap<String, String> hm = pref.getMainInformationHashMap();
        hm.put("action", "checkUserLoginStatus");
        hm.put("utidgoogle", pref.getUtIdGoogle());
        hm.put("UUID", pref.getUUID());
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + StubServer.HOST + ":" + StubServer.HTTP_PORT + "/prowebmobile/MainControl.php").openConnection();
            // setDoOutput makes HttpURLConnection send a POST whose body is the JSON written
            // below, encoded as UTF-8.
            conn.setDoOutput(true);
            conn.getOutputStream().write(new JSONObject(hm).toString().getBytes(StandardCharsets.UTF_8));
            // Reads the whole reply, and the presence of the needutidgoogle key means the server
            // still wants a token.
            return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).has("needutidgoogle");
        } catch (Exception e) {
            // Any failure, whether network or parsing, fails the test with its cause instead of
            // reading as "not asking".
            throw new AssertionError(e);
        }
    }

    private static boolean visible(MainActivity main, String tag) {
        Fragment f = main.getFragmentManager().findFragmentByTag(tag);
        // A fragment that was never added is null and counts as not visible.
        return f != null && f.isVisible();
    }

    private static Menu menu(MainActivity main) {
        // Runs pending main-thread work so the options menu reflects the latest changes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu);
        return menu;
    }

    private static void addAccount(MainActivity main, String user, String appcode) {
        click(main.getWindow().getDecorView(), R.id.main_activity_addutenza_textview);
        Fragment dialog = main.getFragmentManager().findFragmentByTag("newutenza");
        type(dialog.getView(), R.id.nuova_utenza_userid_edittext, user);
        type(dialog.getView(), R.id.nuova_utenza_appcode_edittext, appcode);
        // Every account added here uses the ACQ datasource.
        type(dialog.getView(), R.id.nuova_utenza_datasource_edittext, "ACQ");
        click(dialog.getView(), R.id.nuova_utenza_addbutton_textview);
    }
}
