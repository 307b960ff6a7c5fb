/*
 * The camera follows the preview surface: it is opened into the surface when the surface is
 * created and released when the surface is destroyed or the dialog is dismissed. Each preview
 * frame goes to a ZXing QR reader. Once a frame decodes, the found flag stops any further
 * decoding, the text is broadcast and the dialog dismisses itself. Any value of "where" other than
 * "utenza" selects the login action.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and reads QR codes from its frames. The first code found is broadcast
 * as "qrcode": to LoginActivity when the argument "where" is "login", to MainActivity as a new
 * account when it is "utenza". Then the dialog closes.
 */
public class QrReaderDialog extends DialogFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView preview;
    private TextView close;
    private Camera camera;
    private Dialog dialog;
    private String where;
    /**
     * Set once a frame decodes and never cleared, so one dialog instance reports at most one code.
     */
    private boolean found;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_qrreader, container, false);
        where = getArguments().getString("where");
        preview = (SurfaceView) rootView.findViewById(R.id.qrreader_dialog_preview_surfaceview);
        // Registers this fragment so that the surface callbacks open and release the camera.
        preview.getHolder().addCallback(this);
        close = (TextView) rootView.findViewById(R.id.qrreader_dialog_close_textview);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("QrReaderDialog", "preview: " + e);
        }
        // Rotates only the on-screen preview; the frames passed to onPreviewFrame keep the
        // sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /*
     * Ogni fotogramma NV21 dell'anteprima: la luminanza (primo piano del buffer) va a ZXing
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (found) {
            return;
        }
        // The crop is the whole frame from the origin, so the reader takes the first width*height
        // bytes, e.g. 307200 for 640x480.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Set before broadcasting and dismissing, so any frame that arrives before the camera
            // is released returns at once.
            found = true;
            Intent rcv = new Intent("utenza".equals(where) ? "it.proxima.prowebmobile.qrresult.newutenza" : "it.proxima.prowebmobile.qrresult");
            rcv.putExtra("qrcode", result.getText());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rcv);
            dismiss();
        } catch (ReaderException e) {
            // nessun codice QR in questo fotogramma
        } finally {
            // Runs after every attempt, whether or not it succeeded, so each frame starts from a
            // fresh reader state.
            reader.reset();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed before stopping, and camera is set to null, so a second
            // release from onDismiss or surfaceDestroyed does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        releaseCamera();
        super.onDismiss(dialog);
    }
}
