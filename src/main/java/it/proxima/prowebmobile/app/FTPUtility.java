/*
 * Wraps an Apache Commons FTPClient to download a photo from, or upload one to, a per-year
 * directory on the server named in BuildConfig. The constructor connects and logs in at once, and
 * getImageFile and uploadPhoto both disconnect before returning, so each instance carries one
 * transfer. The logged flag set by connectFtp records whether login succeeded: uploadPhoto refuses
 * to transfer without it, while getImageFile does not check it and returns null when its retrieve
 * fails. Failures are printed and reported through a null bitmap or a false result rather than
 * thrown.
 */
package it.proxima.prowebmobile.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPUtility {

    private FTPClient fClient;
    private AppCompatActivity ac;
    /**
     * True only after a successful login; it decides whether disconnectFtp logs out and whether
     * uploadPhoto tries a transfer.
     */
    private boolean logged;

    public FTPUtility(AppCompatActivity ac) {
        this.ac = ac;
        this.fClient = new FTPClient();
        connectFtp();
    }

    public FTPClient getFClient() {
        return fClient;
    }

    /**
     * Downloads filename from the server directory named by fotoanno into the public Downloads
     * folder under the same name, then decodes that file. It returns null when the retrieve fails,
     * and the decode itself yields null for a file that is not a readable image.
     */
    public Bitmap getImageFile(String filename, String fotoanno) { //fotoanno deve contenere l'anno

        File tmpMediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);
        OutputStream outputStream = null;
        boolean success = false;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(tmpMediaFile));
            // The year directory is relative to the login directory, so a fotoanno of X reads from
            // ./X/.
            fClient.changeWorkingDirectory("./" + fotoanno + "/");
            success = fClient.retrieveFile(filename, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // the whole file is written out before it is read, and the connection ends either way
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            disconnectFtp();
        }
        if (!success) {
            Log.e("DownloadImageFTP", "Failed: " + success);
            return null;
        } else {
            BitmapFactory.Options bOptions = new BitmapFactory.Options();
            // Gives the decoder a 16 KiB scratch buffer (16 * 1024 = 16384 bytes).
            bOptions.inTempStorage = new byte[16 * 1024];

            Log.d("MediaFile", tmpMediaFile.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(tmpMediaFile.getPath(), bOptions);

            return bitmap;
        }
    }

    private void connectFtp(){
        // Reset first, so a failed connect or login leaves uploads disabled.
        logged = false;
        try {
            fClient.connect(BuildConfig.SERVER_HOST, 14147);
            logged = fClient.login(BuildConfig.FTP_USER, BuildConfig.FTP_PASSWORD);
            // Passive mode has the client open the data connection itself, and binary type keeps
            // image bytes unchanged in transfer.
            fClient.enterLocalPassiveMode();
            fClient.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out only after a successful login and disconnects only an open socket; an IOException
     * in either step is printed and not thrown.
     */
    private void disconnectFtp() {
        if(logged) {
            try {
                fClient.logout();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(fClient.isConnected()) {
            try {
                fClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the local file at photoPath into the server directory for the current year, under
     * the file's own name, and returns storeFile's result. It returns false with no transfer when
     * not logged in or when the file cannot be opened.
     */
    public boolean uploadPhoto(String photoPath) {
        FileInputStream in = null;
        boolean result = false;
        File f = new File(photoPath);

        if(!logged) {
            // the upload runs off the main thread, where a toast can't be made
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ac, "Connessione al server interrotta. Si prega di riprovare", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            try {
                in = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                disconnectFtp();
                e.printStackTrace();
                return result;
            }
            try {
                // The target year comes from the device clock at upload time, not from the photo.
                fClient.changeWorkingDirectory("./" + Calendar.getInstance().get(Calendar.YEAR) + "/");
                Log.d("fotoanno upload",String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
                result = fClient.storeFile(f.getName(), in);
            } catch (IOException e) {
                disconnectFtp();
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs on every path that gets here, the not-logged-in one included, so the connection is
        // closed once the call ends.
        disconnectFtp();
        return result;
    }
}
