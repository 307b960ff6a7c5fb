/*
 * Each call runs one AsyncTask. A non-cancelable progress dialog appears on the UI thread, the URL
 * is copied over HttpURLConnection into the app-specific external Downloads folder, and back on
 * the UI thread the file is offered to a PDF viewer through a FileProvider URI, or a toast reports
 * the failure. The activity given to the constructor supplies the dialog, the folder, the toasts
 * and the launch.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a document into the app's Download folder, as filePrefix + the URL's file name, and
 * opens it with the PDF viewer the user has.
 */
public class DocsDownloadManager {

    private Activity ac;
    private String filePrefix;

    public DocsDownloadManager(Activity ac, String filePrefix) {
        this.ac = ac;
        this.filePrefix = filePrefix;
    }

    public void downloadPdfBolletta(String url) {
        new DownloadDoc().execute(url);
    }

    private class DownloadDoc extends AsyncTask<String, Integer, File> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ac);
            progressDialog.setMessage(ac.getResources().getString(R.string.pd_downloading_doc));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected File doInBackground(String... urls) {
            // The local name is the prefix followed by the URL's last path segment, e.g. prefix
            // "doc_" and a URL ending in /123.pdf give doc_123.pdf; FileOutputStream overwrites an
            // existing file of that name.
            File doc = new File(ac.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filePrefix + Uri.parse(urls[0]).getLastPathSegment());
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Any status other than 200 returns null before a file is opened, so the user sees
                // the failure toast.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(doc)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies in 8 KB chunks until read returns -1 at end of stream;
                    // try-with-resources closes both streams even when a write throws.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                return doc;
            } catch (IOException e) {
                Log.e("DocsDownloadManager", "Download failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File doc) {
            // The dialog cannot be cancelled by the user, so it has to be dismissed here on both
            // the success and the failure paths.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (doc == null) {
                Toast.makeText(ac, "Download del documento non riuscito. Si prega di riprovare", Toast.LENGTH_LONG).show();
                return;
            }
            Intent view = new Intent(Intent.ACTION_VIEW);
            // The authority is the application id plus ".fileprovider", which must match the
            // declared FileProvider; the read grant lets the viewer open the content URI.
            view.setDataAndType(FileProvider.getUriForFile(ac, BuildConfig.APPLICATION_ID + ".fileprovider", doc), "application/pdf");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                ac.startActivity(view);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ac, "Nessuna applicazione per aprire i file PDF", Toast.LENGTH_LONG).show();
            }
        }
    }
}
