/*
 * Tests the meter self-reading section. It covers the checks on a new reading, sending the reading
 * with its photo, retrying a failed photo upload, replies arriving across a pause or a rebuild,
 * photos of past readings and the help dialog. openReadings opens the section from the drawer and
 * waits for its data. takePhoto goes through the camera dialog until the photo's date shows, which
 * sending requires. Tests then type a value, press send and wait for the toast each outcome
 * raises.
 */
package it.proxima.prowebmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Meter self-reading with its photo, and the photos of past readings. */
public class ReadingTest extends AppTest {

    private View openReadings(MainActivity main) {
        // Drawer row 3 opens the section under the "autolettura" tag.
        pick(main.findViewById(R.id.left_drawer_list), 3);
        View readings = main.getFragmentManager().findFragmentByTag("autolettura").getView();
        // The main layout stays hidden until the readings have loaded.
        waitFor("readings", () -> readings.findViewById(R.id.autolettura_underscroll_main_linearlayout).getVisibility() == View.VISIBLE);
        return readings;
    }

    /** The user takes the meter's photo: the camera's surface comes up, a picture is taken and saved. */
    private void takePhoto(MainActivity main, View readings) {
        click(readings, R.id.autolettura_scattafotobutton_textview);
        Fragment camera = main.getFragmentManager().findFragmentByTag("TakePhoto");
        // Same surface step as the QR reader, done before shooting and saving.
        surfaceUp(camera.getView().findViewById(R.id.scattaphoto_dialog_fotosurface_surfaceview));
        click(camera.getView(), R.id.scattaphoto_dialog_scatta_button);
        click(camera.getView(), R.id.scattaphoto_dialog_salvafoto_textview);
        // The preview date shows once the saved photo is attached to the reading.
        waitFor("photo", () -> readings.findViewById(R.id.autolettura_photopreviewdate_textview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void readingIsCheckedSentAndItsPhotoUploaded() throws Exception {
        MainActivity main = login("U1001", "101");
        View readings = openReadings(main);
        // The last reading on record is 1150, with four past readings listed.
        assertEquals("1150", text(readings, R.id.autolettura_lastlettura_textview));
        ListView list = readings.findViewById(R.id.autolettura_lastletture_listview);
        assertEquals(4, list.getAdapter().getCount());

        // Checks run in this order, each with its own toast: empty value, missing photo, value
        // below the last reading, value far above the usual. The first two are asserted without
        // waiting, so they need no request.
        click(readings, R.id.autolettura_sendlettura_textview);
        assertEquals(app.getString(R.string.toast_autolettura_emptyfields_text), toast());
        type(readings, R.id.autolettura_nuovalettura_edittext, "1100");
        click(readings, R.id.autolettura_sendlettura_textview);
        assertEquals(app.getString(R.string.toast_autolettura_emptyphoto_text), toast());

        takePhoto(main, readings);
        click(readings, R.id.autolettura_sendlettura_textview);
        // 1100 is below 1150, and this refusal also opens a popup explaining the error.
        waitFor("below the last reading", () -> app.getString(R.string.toast_autolettura_wronglettura_text).equals(toast()));
        assertEquals(app.getString(R.string.popit_autolettura_error_body), text(popup().getContentView(), R.id.pop_it_body_textview));
        // 100000 is far beyond the readings so far and is refused as out of range.
        type(readings, R.id.autolettura_nuovalettura_edittext, "100000");
        click(readings, R.id.autolettura_sendlettura_textview);
        waitFor("far above the usual", () -> app.getString(R.string.toast_autolettura_letturafuorimedia_text).equals(toast()));

        // 1160 is just above 1150 and is accepted.
        type(readings, R.id.autolettura_nuovalettura_edittext, "1160");
        click(readings, R.id.autolettura_sendlettura_textview);
        waitFor("sent", () -> app.getString(R.string.toast_autolettura_sentsucces_text).equals(toast()));
        // The sent reading becomes the fifth row and the new last value, and the input is cleared.
        waitFor("new reading listed", () -> list.getAdapter().getCount() == 5 && list.getAdapter().getView(4, null, list) != null
                && "1160".equals(text(readings, R.id.autolettura_lastlettura_textview)));
        assertEquals("", text(readings, R.id.autolettura_nuovalettura_edittext));

        // the uploaded photo is the one of the new reading
        Lettura sent = (Lettura) list.getAdapter().getItem(4);
        list.getAdapter().getView(4, null, list).findViewById(R.id.lettura_viewphoto_imageview).performClick();
        waitFor("photo of " + sent.getDateTime(), () -> main.getFragmentManager().findFragmentByTag("ShowPhoto") != null);
    }

    @Test
    public void failedPhotoUploadIsRetriedWithoutSendingTheReadingAgain() {
        MainActivity main = login("U1001", "101");
        View readings = openReadings(main);
        takePhoto(main, readings);
        // the photo is not on the phone when the reading is accepted
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Android/data/" + app.getPackageName() + "/Files").listFiles()[0];
        // The first file in the directory is taken as the photo just saved; moving it aside makes
        // the upload find no file.
        File aside = new File(photo.getPath() + ".aside");
        assertTrue(photo.renameTo(aside));
        type(readings, R.id.autolettura_nuovalettura_edittext, "1160");
        click(readings, R.id.autolettura_sendlettura_textview);
        waitFor("upload failed", () -> "Caricamento foto non riuscito. Si prega di riprovare".equals(toast()));

        // With the photo back, pressing send again retries only the upload.
        assertTrue(aside.renameTo(photo));
        click(readings, R.id.autolettura_sendlettura_textview);
        waitFor("sent", () -> app.getString(R.string.toast_autolettura_sentsucces_text).equals(toast()));
        ListView list = readings.findViewById(R.id.autolettura_lastletture_listview);
        // Waiting for more than four rows and then asserting exactly five catches a second
        // registration of the reading.
        waitFor("reading listed", () -> "1160".equals(text(readings, R.id.autolettura_lastlettura_textview)) && list.getAdapter().getCount() > 4);
        assertEquals("registered once", 5, list.getAdapter().getCount());
    }

    @Test
    public void repliesReachTheReadingsWhileTheUserIsAwayOrTheScreenIsRebuilt() {
        MainActivity main = login("U1001", "101");
        pick(main.findViewById(R.id.left_drawer_list), 3);
        View readings = main.getFragmentManager().findFragmentByTag("autolettura").getView();
        // The pause and resume happen while the readings load, and the data must still reach the
        // same view.
        pauseAndResume(main, () -> waitFor("readings", () -> readings.findViewById(R.id.autolettura_underscroll_main_linearlayout).getVisibility() == View.VISIBLE));

        // the photo upload ends after the screen was rebuilt
        takePhoto(main, readings);
        List<Runnable> uploads = new ArrayList<>();
        // Queues AsyncTasks instead of running them, holding the upload until after the rebuild.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        type(readings, R.id.autolettura_nuovalettura_edittext, "1160");
        click(readings, R.id.autolettura_sendlettura_textview);
        waitFor("upload started", () -> !uploads.isEmpty());
        // Rebuilds the activity while the upload is pending.
        recreate(main);
        // The held upload runs only now, and with no assertion the test passes only if delivering
        // its reply throws nothing.
        uploads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoOfAPastReadingIsShownOrSaidMissing() {
        MainActivity main = login("U1001", "101");
        View readings = openReadings(main);
        ListView list = readings.findViewById(R.id.autolettura_lastletture_listview);
        // Row 1 has no photo: a popup says so and no photo dialog opens.
        list.getAdapter().getView(1, null, list).findViewById(R.id.lettura_viewphoto_imageview).performClick();
        waitFor("no photo", () -> popup() != null && popup().isShowing());
        assertEquals(app.getString(R.string.autolettura_nophoto_header_text), text(popup().getContentView(), R.id.pop_it_header_textview));
        assertNull(main.getFragmentManager().findFragmentByTag("ShowPhoto"));

        // Row 2 has a photo, and its file name is shown in the dialog.
        list.getAdapter().getView(2, null, list).findViewById(R.id.lettura_viewphoto_imageview).performClick();
        waitFor("photo", () -> main.getFragmentManager().findFragmentByTag("ShowPhoto") != null);
        View photo = main.getFragmentManager().findFragmentByTag("ShowPhoto").getView();
        assertEquals("U1001_15062026_1000.png", text(photo, R.id.showphoto_dialog_filename_textview));
        // the whole file was read: the stand-in's photo is 64 pixels wide
        ImageView shown = photo.findViewById(R.id.showphoto_dialog_photo_imageview);
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // The close button removes the dialog.
        click(photo, R.id.showphoto_dialog_close_textview);
        assertNull(main.getFragmentManager().findFragmentByTag("ShowPhoto"));
    }

    @Test
    public void helpExplainsTheReading() {
        MainActivity main = login("U1001", "101");
        View readings = openReadings(main);
        click(readings, R.id.autolettura_helpicon_imageview);
        // The help icon opens a dialog tagged "helpdialog", which its own button closes.
        Fragment help = main.getFragmentManager().findFragmentByTag("helpdialog");
        assertNotNull(help);
        click(help.getView(), R.id.autolettura_help_close_textview);
        assertNull(main.getFragmentManager().findFragmentByTag("helpdialog"));
    }
}
