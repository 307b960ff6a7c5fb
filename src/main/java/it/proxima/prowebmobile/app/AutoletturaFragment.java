/*
 * Runs a screen where the user submits a meter reading with a photo and sees earlier readings. One
 * local BroadcastReceiver handles every server reply: startLoading requests the last reading, its
 * success reply requests the readings list, and that list's reply reveals the content. Sending
 * checks the fields, posts the reading, and on a success reply uploads the photo through
 * SynchronizePhoto; a good upload deletes the photo and reloads the screen. The fields
 * sentPhotoPath and uploadPending carry state between these steps, so a failed upload can be
 * retried without sending the reading again. A showphoto broadcast starts GetPhotoFromFTP, which
 * downloads a stored photo and shows it in a dialog.
 */
package it.proxima.prowebmobile.app;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends the platform android.app.Fragment, so its dialogs are shown through the activity's
 * getFragmentManager.
 */
public class AutoletturaFragment extends Fragment {

    private AppCompatActivity ac;
    private Pref pref;
    private TextView lastLettura;
    private EditText newLettura;
    private TextView scattaPhotoView;
    private TextView photopreviewdate;
    private ImageView photopreview;
    private TextView sendLettura;
    private TextView dataToday;
    private TextView dataLastLettura;
    private ScattaPhotoDialog scattaDialog;
    private ShowPhotoDialog showDialog;
    private ImageView expandPhoto;
    /**
     * Replaced by each background task on its worker thread, so the upload and download tasks
     * share this field.
     */
    private FTPUtility ftpUtility;
    private ListView lettureList;
    private LettureAdapter lettureAdapter;
    private LinearLayout underscrollLinear;
    private ProgressBar pbar;
    private ScrollView mainScroll;
    private ImageView helpIcon;
    /**
     * Kept on the fragment so that GetPhotoFromFTP can dismiss it in onPostExecute; starting
     * another download replaces it.
     */
    private ProgressDialog pDiag;

    /**
     * Set only by a takephoto broadcast and cleared by startLoading; fieldsReady refuses to send
     * while it is null or empty.
     */
    private String currentPhotoPath;
    /**
     * Set and cleared together with currentPhotoPath, and sent as photodatetime with the reading.
     */
    private String currentPhotoDateTime;
    // The photo sent with the reading, uploaded once the server accepts it
    private String sentPhotoPath;
    // The server accepted the reading but its photo is not uploaded yet
    private boolean uploadPending;
    /**
     * Filled from the getLastLettura success reply and stays null until that reply arrives;
     * sendNewLettura puts it into every request.
     */
    private String matricolaMisuratore;

    private BroadcastReceiver mainBR;

    /**
     * Written by the showphoto branch just before the download starts, because doInBackground
     * reads it on the worker thread.
     */
    private String currentFotoAnno;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_autolettura, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the host to be an AppCompatActivity; any other host throws ClassCastException
        // here.
        ac = (AppCompatActivity) getActivity();
        this.pref = new Pref(ac);

        dataLastLettura = (TextView) getView().findViewById(R.id.autolettura_datalastlettura_textview);
        lastLettura = (TextView) getView().findViewById(R.id.autolettura_lastlettura_textview);
        helpIcon = (ImageView) getView().findViewById(R.id.autolettura_helpicon_imageview);

        newLettura = (EditText) getView().findViewById(R.id.autolettura_nuovalettura_edittext);
        scattaPhotoView = (TextView) getView().findViewById(R.id.autolettura_scattafotobutton_textview);
        photopreviewdate = (TextView) getView().findViewById(R.id.autolettura_photopreviewdate_textview);
        photopreview = (ImageView) getView().findViewById(R.id.autolettura_photo_imageview);
        expandPhoto = (ImageView) getView().findViewById(R.id.operazioni_fragment_expandphoto_imageview);

        expandPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViewVisibility(photopreview);
                // The chevron is picked after the toggle, so it shows the new state: top when the
                // preview is visible, bottom when it is gone.
                expandPhoto.setImageDrawable(ac.getResources().getDrawable(photopreview.getVisibility() == View.VISIBLE ?
                        R.drawable.chevron_top_grey_6x : R.drawable.chevron_bottom_grey_6x));
            }
        });

        scattaPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is made on each tap with an empty argument bundle; the photo comes
                // back as a takephoto.response broadcast.
                scattaDialog = new ScattaPhotoDialog();
                Bundle tmpBndl = new Bundle();
                scattaDialog.setArguments(tmpBndl);
                scattaDialog.show(ac.getFragmentManager(), "TakePhoto");
            }
        });

        sendLettura = (TextView) getView().findViewById(R.id.autolettura_sendlettura_textview);
        dataToday = (TextView) getView().findViewById(R.id.autolettura_datatoday_textview);
        underscrollLinear = (LinearLayout) getView().findViewById(R.id.autolettura_underscroll_main_linearlayout);
        mainScroll = (ScrollView) getView().findViewById(R.id.autolettura_main_scrollview);
        pbar = (ProgressBar) getView().findViewById(R.id.autolettura_progressbar);
        lettureList = (ListView) getView().findViewById(R.id.autolettura_lastletture_listview);

        // While a finger is on the nested list, the ScrollView is told not to steal the gesture,
        // so the list can scroll; returning false lets the list handle the event as usual.
        lettureList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainScroll.requestDisallowInterceptTouchEvent(true);

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        // Hands interception back to the ScrollView when the finger lifts.
                        mainScroll.requestDisallowInterceptTouchEvent(false);
                        break;
                }

                return false;
            }
        });

        // Starts empty; each getletture success reply replaces its content.
        this.lettureAdapter = new LettureAdapter(this.getActivity(), R.layout.lettura, new ArrayList<Lettura>());
        lettureList.setAdapter(lettureAdapter);

        // Replies are received for as long as the view lives, also while the user is away
        initLocalReceiver();
        // Must run after initLocalReceiver, because initialize calls startLoading, and the reply
        // to that request needs the receiver to be registered already.
        initialize();
    }

    private void initialize() {
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoletturaHelpDialog helpDialog = new AutoletturaHelpDialog();
                helpDialog.show(ac.getFragmentManager(), "helpdialog");
            }
        });

        sendLettura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uploadPending is checked first, so a retry after a failed upload neither checks
                // the fields nor posts the reading again.
                if (uploadPending) {
                    // The server already has this reading: only its photo is sent again
                    new SynchronizePhoto().execute(sentPhotoPath);
                } else if (fieldsReady()) {
                    sendNewLettura();
                }
            }
        });

        startLoading();
    }

    /**
     * Reads photopreview's visibility, not the argument's: GONE becomes VISIBLE, and any other
     * state, INVISIBLE included, becomes GONE.
     */
    private void toggleViewVisibility(View view) {
        view.setVisibility(photopreview.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks run in order and stop at the first failure, so exactly one toast appears; for
     * example, an empty reading and no photo give only the empty-fields toast and move the focus
     * to the input.
     */
    private boolean fieldsReady() {
        boolean ready = true;

        // String.matches("") is true only for the empty string, so a reading of spaces passes this
        // check.
        if (newLettura.getText().toString().matches("")) {
            ready = false;
            Toast.makeText(ac, getResources().getString(R.string.toast_autolettura_emptyfields_text), Toast.LENGTH_LONG).show();
            newLettura.requestFocus();
        } else if (this.currentPhotoPath == null || this.currentPhotoPath.equals("")) {
            ready = false;
            Toast.makeText(ac, getResources().getString(R.string.toast_autolettura_emptyphoto_text), Toast.LENGTH_LONG).show();
        } else if (this.currentPhotoDateTime == null || this.currentPhotoDateTime.equals("")) {
            ready = false;
            Toast.makeText(ac, getResources().getString(R.string.toast_autolettura_emptyphotodatetime_text), Toast.LENGTH_LONG).show();
        }

        return ready;
    }

    /**
     * The reply to this request comes back as a sendnewlettura.response broadcast, which the
     * receiver handles.
     */
    private void sendNewLettura() {
        HashMap<String, String> hm = pref.getStandardInformationHashMap();
        hm.put("action", "registerNewAutoLettura");
        hm.put("newlettura", newLettura.getText().toString());
        hm.put("matricolamisuratore", this.matricolaMisuratore);
        hm.put("photodatetime", this.currentPhotoDateTime);
        hm.put("mainappcode", pref.getMainAppCode());
        // Fixes which file is later uploaded and deleted, so a photo taken while the request is in
        // flight does not change it.
        this.sentPhotoPath = this.currentPhotoPath;

        Connection db = new Connection(hm, "MainControl.php", "sendNewLettura", ac);
        db.go();
    }

    /**
     * Resets the photo state, hides the content behind the progress bar and starts the load chain.
     * The content becomes visible again when a getletture reply or a getLastLettura error arrives.
     */
    private void startLoading() {
        // Hides the content and shows the progress bar until a reply reveals it again.
        this.toggleVisibility(false);
        photopreview.setVisibility(View.GONE);
        // The preview was just set to GONE, so this always sets the bottom chevron.
        expandPhoto.setImageDrawable(ac.getResources().getDrawable(photopreview.getVisibility() == View.VISIBLE ?
                R.drawable.chevron_top_grey_6x : R.drawable.chevron_bottom_grey_6x));
        photopreviewdate.setText("");
        photopreviewdate.setVisibility(View.GONE);
        // Clearing the photo means a new photo must be taken before the next send passes
        // fieldsReady.
        this.currentPhotoDateTime = null;
        this.currentPhotoPath = null;

        HashMap<String, String> hm = pref.getStandardInformationHashMap();
        hm.put("action", "getLastLettura");
        Connection db = new Connection(hm, "MainControl.php", "getLastLettura", ac);
        db.go();
    }

    private void setListaLetture(ArrayList<Lettura> arrayLetture) {
        // Replaces the list instead of appending, so each reload shows only the latest reply.
        this.lettureAdapter.clear();
        this.lettureAdapter.addAll(arrayLetture);
        this.lettureAdapter.notifyDataSetChanged();
    }

    /**
     * The content and the progress bar always get opposite visibilities: true shows the content
     * and hides the bar.
     */
    private void toggleVisibility(boolean visibility) {
        this.underscrollLinear.setVisibility(visibility ? View.VISIBLE : View.GONE);
        this.pbar.setVisibility(visibility ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A single unregisterReceiver drops mainBR from all of its filters; onActivityCreated
        // registers it again when the view is rebuilt.
        LocalBroadcastManager.getInstance(ac).unregisterReceiver(this.mainBR);
    }

    private void initLocalReceiver() {
        this.mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The action string picks one of five branches, one for each registered filter.
                if (action.matches("it.proxima.prowebmobile.getlastlettura.response")) {
                    String responseResult = intent.getStringExtra("result");

                    // On error the popup is shown and the content is revealed, so the screen does
                    // not stay on the progress bar; the readings list is not requested.
                    if (responseResult.matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));

                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto",
                                "red", ac, error);
                        errorPop.show();
                        toggleVisibility(true);
                    } else if (responseResult.matches("success")) {
                        dataLastLettura.setText(intent.getStringExtra("datalastlettura"));
                        lastLettura.setText(intent.getStringExtra("lastlettura"));

                        // Saved for the sends that follow, which put it in their request.
                        matricolaMisuratore = intent.getStringExtra("matricolamisuratore");

                        dataToday.setText(Helper.getDate(System.currentTimeMillis(), Helper.DATE_PATTERN));

                        HashMap<String, String> hm = pref.getStandardInformationHashMap();
                        hm.put("action", "getLetture");
                        Connection db = new Connection(hm, "MainControl.php", "getLetture", ac);
                        db.go();
                    }
                } else if (action.matches("it.proxima.prowebmobile.showphoto.show")) {

                    currentFotoAnno = intent.getStringExtra("fotoanno");
                    GetPhotoFromFTP gftp = new GetPhotoFromFTP();
                    gftp.execute(intent.getStringExtra("photofilename"));
                } else if (action.matches("it.proxima.prowebmobile.getletture.response")) {
                    String responseResult = intent.getStringExtra("result");

                    if (responseResult.matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));

                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto",
                                "red", ac, error);
                        errorPop.show();
                    } else if (responseResult.matches("success")) {
                        // Unchecked cast of the serializable extra to the list type the adapter
                        // expects.
                        ArrayList<Lettura> listaLetture = (ArrayList<Lettura>) intent.getSerializableExtra("letturelist");
                        setListaLetture(listaLetture);
                    }

                    toggleVisibility(true);
                } else if (action.matches("it.proxima.prowebmobile.sendnewlettura.response")) {
                    String responseResult = intent.getStringExtra("result");

                    // On error no upload starts and uploadPending stays false, so the next tap
                    // posts the reading again.
                    if (responseResult.matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));

                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto",
                                "red", ac, error);
                        errorPop.show();
                    } else if (responseResult.matches("success")) {
                        // Uploads the photo via FTP; it is deleted once the upload succeeds
                        SynchronizePhoto synchro = new SynchronizePhoto();
                        // Set before the upload starts, so any tap from now until a good upload
                        // only retries the photo.
                        uploadPending = true;

                        // The photo sent with the reading is uploaded, even if another was taken
                        // in between.
                        synchro.execute(sentPhotoPath);

                    } else if (responseResult.matches("wronglettura")) {
                        PopIt pop = new PopIt(ac.getResources().getString(R.string.popit_autolettura_error_header), ac.getResources().getString(R.string.popit_autolettura_error_body),
                                "red", ac);
                        pop.show();

                        Toast.makeText(ac, getResources().getString(R.string.toast_autolettura_wronglettura_text), Toast.LENGTH_LONG).show();

                    } else if (responseResult.matches("letturafuorimedia")) {
                        PopIt pop = new PopIt(ac.getResources().getString(R.string.popit_autolettura_error_header), ac.getResources().getString(R.string.popit_autolettura_error_body_fuorimedia),
                                "red", ac);
                        pop.show();

                        Toast.makeText(ac, getResources().getString(R.string.toast_autolettura_letturafuorimedia_text), Toast.LENGTH_LONG).show();

                    }

                } else if (action.matches("it.proxima.prowebmobile.takephoto.response")) {
                    currentPhotoPath = intent.getStringExtra("photopath");
                    currentPhotoDateTime = intent.getStringExtra("datetimephoto");

                    // The bitmap is decoded from the path in the intent, the same value stored in
                    // currentPhotoPath just above.
                    photopreview.setImageBitmap(Helper.getBitmapFromPath(intent.getStringExtra("photopath")));
                    photopreviewdate.setText(intent.getStringExtra("datetimephoto"));
                    photopreviewdate.setVisibility(View.VISIBLE);
                }

            }
        };

        // Registration happens right away, as soon as the receiver object exists.
        this.restoreBroadCastIntents();
    }

    private void restoreBroadCastIntents() {
        // One receiver is registered once per filter; the single unregisterReceiver in
        // onDestroyView removes all five.
        LocalBroadcastManager.getInstance(this.ac).registerReceiver((mainBR),
                new IntentFilter("it.proxima.prowebmobile.getlastlettura.response")
        );

        LocalBroadcastManager.getInstance(this.ac).registerReceiver((mainBR),
                new IntentFilter("it.proxima.prowebmobile.sendnewlettura.response")
        );

        LocalBroadcastManager.getInstance(this.ac).registerReceiver((mainBR),
                new IntentFilter("it.proxima.prowebmobile.getletture.response")
        );

        LocalBroadcastManager.getInstance(this.ac).registerReceiver((mainBR),
                new IntentFilter("it.proxima.prowebmobile.showphoto.show")
        );

        LocalBroadcastManager.getInstance(this.ac).registerReceiver(mainBR,
                new IntentFilter("it.proxima.prowebmobile.takephoto.response")
        );
    }


    /**
     * The uploaded photo is deleted, then startLoading clears the photo of the form.
     */
    private void finishOperazione() {
        // Called once the photo upload went well
        Toast.makeText(ac, getResources().getString(R.string.toast_autolettura_sentsucces_text), Toast.LENGTH_LONG).show();

        // Cleared before reloading, so the next tap posts a new reading instead of retrying the
        // upload.
        uploadPending = false;
        newLettura.setText("");
        // sentPhotoPath keeps pointing at the deleted file until the next send overwrites it.
        Helper.deletePhoto(sentPhotoPath);
        startLoading();
    }

    /**
     * Uploads the photo at the given path through FTPUtility behind a non-cancelable progress
     * dialog. On failure the photo is kept, and sending again uploads it again.
     */
    private class SynchronizePhoto extends AsyncTask<String, Integer, Boolean> {
        /**
         * Mirrors the return value of doInBackground; onPostExecute uses its parameter instead.
         */
        private boolean result;
        private Context con;
        private Pref pref;
        private InnerDb innerDb;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Built on the UI thread and not cancelable, so the user cannot tap send again while
            // the upload runs.
            this.progressDialog = new ProgressDialog(ac);
            this.progressDialog.setMessage("Caricamento foto in corso...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();

            this.result = false;
        }

        @Override
        protected Boolean doInBackground(String... photoPaths) {
            // Only the first path is used; every caller passes exactly one.
            String photoPath = photoPaths[0];

            ftpUtility = new FTPUtility(ac);

            this.result = ftpUtility.uploadPhoto(photoPath);

            return this.result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The screen was rebuilt (e.g. rotated) meanwhile: this fragment and its dialog are gone
            if (!isAdded()) {
                return;
            }

            // Hide the progress dialog
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // On success this toast is followed by the one from finishOperazione and a reload; on
            // failure uploadPending stays true, so the next send tap retries only the photo.
            if (result) {
                // Successful FTP Operation

                Toast.makeText(ac, "Foto caricata con successo", Toast.LENGTH_SHORT).show();
                finishOperazione();
            } else {
                // Error while uploading photo

                Toast.makeText(ac, "Caricamento foto non riuscito. Si prega di riprovare", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads the photo named by a showphoto broadcast, using the year in currentFotoAnno, and
     * shows it in a ShowPhotoDialog; a null bitmap leads to a popup and a toast instead.
     */
    private class GetPhotoFromFTP extends AsyncTask<String, Integer, Bitmap> {

        private String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stored in the fragment field pDiag rather than in the task.
            pDiag = new ProgressDialog(ac);
            pDiag.setMessage("Preparazione foto lettura in corso...");
            pDiag.setCancelable(false);
            pDiag.show();
        }

        @Override
        protected Bitmap doInBackground(String... voids) {
            ftpUtility = new FTPUtility(ac);
            // Kept so that onPostExecute can pass the name to the dialog in its arguments bundle.
            this.fileName = voids[0];

            Log.d("FILENAME", this.fileName);
            // May return null, and onPostExecute handles that case.
            Bitmap bitmap = ftpUtility.getImageFile(this.fileName, currentFotoAnno);


            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // If the fragment is gone, the method returns before touching the dialog or the
            // resources.
            if (!isAdded()) {
                return;
            }

            if (pDiag.isShowing()) {
                pDiag.dismiss();
            }

            if (result != null) {
                // The bitmap goes in through a setter, while the file name goes in through the
                // arguments bundle.
                showDialog = new ShowPhotoDialog();
                showDialog.setMainPhoto(result);

                Log.d("Bitmap found in result", result.getByteCount() + "");

                Bundle bndl = new Bundle();
                bndl.putString("fileName", this.fileName);
                showDialog.setArguments(bndl);

                showDialog.show(getFragmentManager(), "ShowPhoto");
            } else {
                PopIt pop = new PopIt(ac.getResources().getString(R.string.autolettura_nophoto_header_text), ac.getResources().getString(R.string.autolettura_nophoto_body_text),
                        "red", ac);
                pop.show();

                Toast.makeText(ac, getResources().getString(R.string.autolettura_nophoto_body_text), Toast.LENGTH_LONG).show();
            }
        }

    }
}
