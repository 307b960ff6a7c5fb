/*
 * Full-screen dialog that shows a live camera preview, takes a photo on demand, stamps the capture
 * time on it and saves it as a PNG, then reports the result by local broadcast. The preview
 * surface's lifecycle drives the camera: creating the surface opens and configures it, and
 * destroying the surface releases it. Each shot replaces the preview image and the held bitmap,
 * and sets the date fields that the later save uses for the file name. Saving is refused until a
 * shot exists, runs on a background task, and ends with the broadcast and the dialog closing.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ScattaPhotoDialog extends DialogFragment implements SurfaceHolder.Callback {

	private Button scatta;
	private TextView salvaFoto;
	private SurfaceHolder surfaceHolder;
	private SurfaceView cameraSurface;
	private ImageView anteprimaScatto;
	private Camera camera;
	private Dialog dialog;
	private ProgressDialog pdiag;
	private Pref pref;
	private String dateFoto;
	private String timeFoto;
	private String dateTimeFoto;
	private Bundle bndl;
	private Bitmap currentBitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_scattaphoto, container, false);

		bndl = getArguments();
		pref = new Pref(getActivity());
		
		scatta = (Button) rootView.findViewById(R.id.scattaphoto_dialog_scatta_button);
		salvaFoto = (TextView) rootView.findViewById(R.id.scattaphoto_dialog_salvafoto_textview);
		cameraSurface = (SurfaceView) rootView.findViewById(R.id.scattaphoto_dialog_fotosurface_surfaceview);
		anteprimaScatto = (ImageView) rootView.findViewById(R.id.scattaphoto_dialog_anteprima_imageview);

		// La snapshot è in formato landscape, bisogna ruotarla in modo da ottenere il formato portrait
		rawCallback = new Camera.PictureCallback() {
			// Passed as the third argument of takePicture, which is the JPEG callback, so the
			// bytes are a compressed image that BitmapFactory can decode.
			public void onPictureTaken(byte[] rawData, Camera camera) {

				Bitmap bm = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);

				Matrix matrix = new Matrix();
				// Rotating by 90 degrees swaps the sides, so a 1024x768 capture becomes a 768x1024
				// bitmap.
				matrix.postRotate(90);
				Bitmap dest = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				SimpleDateFormat sdfData = new SimpleDateFormat("ddMMyyyy");
				SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm");
				
				// The three fields read the clock separately. dateFoto and timeFoto only go into
				// the file name, while dateTimeFoto is drawn on the picture and sent with the
				// broadcast.
				dateTimeFoto = sdf.format(Calendar.getInstance().getTime());
				dateFoto = sdfData.format(Calendar.getInstance().getTime());
				timeFoto = sdfTime.format(Calendar.getInstance().getTime());
				
				// Draws into the rotated bitmap itself, so the saved picture carries the timestamp
				// in blue 48-pixel text near its top-left corner.
				Canvas cs = new Canvas(dest);
				Paint tPaint = new Paint();
				tPaint.setTextSize(48);
				tPaint.setColor(Color.BLUE);
				tPaint.setStyle(Style.FILL);
				cs.drawBitmap(dest, 0f, 0f, null);
				float height = tPaint.measureText("yY");
				cs.drawText(dateTimeFoto, 20f, height+15f, tPaint);
				
				anteprimaScatto.setImageBitmap(dest);
				
				currentBitmap = dest;
				
				// The camera stops its preview while taking a picture, so it is restarted here to
				// allow the next shot.
				camera.startPreview();
			}
		};

		surfaceHolder = cameraSurface.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		shutterCallback = new Camera.ShutterCallback() {
			public void onShutter() {
				Log.i("Log", "onShutter'd");
			}
		};

		jpegCallback = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				FileOutputStream outStream = null;

				try{
					String s = String.format("/sdcard/%d.jpg", System.currentTimeMillis());

					outStream = new FileOutputStream(s);
					outStream.write(data);
					outStream.close();

					Log.d("Log", "onPictureTaken - wrote bytes: " + data.length);
				} catch (FileNotFoundException e){
					e.printStackTrace();
				} catch (IOException e){
					e.printStackTrace();
				}

				Log.d("Log", "onPictureTaken - jpeg");
			}
		};










		/**
		 * 
		 * LISTENERS SOTTOSTANTI
		 * 
		 * */
		scatta.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only a JPEG callback is given, so the shutter and raw stages are skipped. The
				// camera field is set in surfaceCreated, so this relies on the preview surface
				// having been created.
				camera.takePicture(null, null, rawCallback);
			}
		});

		// Salva la foto presa e chiudi il dialog
		salvaFoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if(currentBitmap == null)
					Toast.makeText(getActivity(), "Nessuna foto scattata", Toast.LENGTH_LONG).show();
				else {
					SalvaFoto savep = new SalvaFoto();
					// Passes the held bitmap to the background save. The dateFoto and timeFoto
					// values from the same shot give the file name.
					savep.execute(currentBitmap);
				}

			}
		});

		return rootView;
	}
	Camera.ShutterCallback shutterCallback;
	Camera.PictureCallback rawCallback;
	Camera.PictureCallback jpegCallback;



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		// Window features must be requested before content is added, which is why this is done
		// while the dialog is being created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// The window is sized only once the dialog starts, so the full-screen layout is set
			// here rather than in onCreateDialog.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}


































	/**
	 * 
	 * 
	 * GESTIONE DELLA PREVIEW DELLA FOTOCAMERA
	 * 
	 * 
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

	public void surfaceCreated(SurfaceHolder holder) {
		prepareCamera();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here frees the camera whenever the surface goes away, for instance when the
		// dialog closes.
		camera.release();
		camera = null;
	}


	/**
	 * 
	 * Imposta i parametri della camera prima di fare attivare la preview.
	 * 
	 * */
	private void prepareCamera() {

		// Releases a camera still held from an earlier surface before opening again, since an open
		// camera cannot be opened a second time.
		if (camera != null){
			camera.release();
			camera = null;
		}

		camera = Camera.open();

		Camera.Parameters params = camera.getParameters();


		List<Camera.Size> sizes = params.getSupportedPictureSizes();

		// Defaults to the first listed size, which is used when no width falls in 601 to 1024.
		// Otherwise the first size in that range wins, so from 1920x1080, 1280x720 and 800x600 the
		// choice is 800x600.
		Camera.Size sz = sizes.get(0);

		for(int i =0; i<sizes.size(); i++) {
			Log.d("CameraSizes", "Width: "+sizes.get(i).width+" Height: "+sizes.get(i).height+" Prog: "+i);

			if(sizes.get(i).width < 1025 && sizes.get(i).width > 600) {
				sz = sizes.get(i);
				break;
			}
		}

		params.setPictureSize(sz.width, sz.height);

		// A camera refuses a mode it does not list (one without a flash lists none)
		if (supports(params.getSupportedFlashModes(), "auto"))
			params.setFlashMode("auto");
		if (supports(params.getSupportedFocusModes(), "continuous-picture"))
			params.setFocusMode("continuous-picture");
		if (supports(params.getSupportedSceneModes(), "auto"))
			params.setSceneMode("auto");

		if (supports(params.getSupportedWhiteBalance(), "auto"))
			params.setWhiteBalance("auto");
		params.setExposureCompensation(0);

		params.setPictureFormat(ImageFormat.JPEG);

		params.setJpegQuality(100);

		// Rotation 0 leaves the JPEG unrotated. The turn to portrait is done on the bitmap in the
		// picture callback, and setDisplayOrientation only turns the preview.
		params.setRotation(0);

		camera.setParameters(params);

		try{
			camera.setPreviewDisplay(surfaceHolder);

			camera.setDisplayOrientation(90);
			camera.startPreview();
		} catch (Exception ex) {
			Log.e("ProvaCamera", "init_camera: " + ex);
		}
	}

	/**
	 * A null list, which the camera returns for a feature it lacks, counts as not supported.
	 */
	private static boolean supports(List<String> modes, String mode) {
		return modes != null && modes.contains(mode);
	}

	private File getOutputMediaFile() {

		// Folder under the public Pictures directory. It is created on first use, and null is
		// returned if that fails.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Android/data/" + getActivity().getPackageName() + "/Files");  

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs())
				return null;
		}

		// Named from the last logged user and the shot's day and minute, so two saves by the same
		// user in the same minute get the same name and the later replaces the earlier. Without a
		// stored user the name starts with not found.
		String mImageName = pref.getLastUser()+"_"+dateFoto+"_"+timeFoto+".png";

		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);

		return mediaFile;
	}

	private void deletePhoto(String path) {

		File fdelete = new File(path);
		if (fdelete.exists()) {
			if (fdelete.delete()) {
				System.out.println("file Deleted :" + path);
			} else {
				System.out.println("file not Deleted :" + path);
			}
		}
	}

	/**
	 * Writes the bitmap off the main thread while a non-cancelable progress dialog covers the
	 * screen. It then sends the result broadcast and closes this dialog.
	 */
	private class SalvaFoto extends AsyncTask<Bitmap, Integer, Void> {

		private Intent rcv;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdiag = new ProgressDialog(getActivity());
			pdiag.setCancelable(false);
			pdiag.setMessage("Salvataggio foto in corso...");
			pdiag.show();

			rcv = new Intent("it.proxima.prowebmobile.takephoto.response");
		}

		@Override
		protected Void doInBackground(Bitmap... bitmapPhoto) {

			File pictureFile = getOutputMediaFile();
			if (pictureFile == null) {
				Log.d("FotoLettura", "Error creating media file, check storage permissions: ");
			} else {
				try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
					// PNG is lossless, so the quality value 90 has no effect.
					boolean written = bitmapPhoto[0].compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
					// photopath is added only for a photo written whole. Else only datetimephoto
					// is sent, so receivers must check that photopath is present.
					if (written)
						rcv.putExtra("photopath", pictureFile.getPath());
				} catch (FileNotFoundException e) {
					Log.d("FotoLettura", "File not found: " + e.getMessage());
				} catch (IOException e) {
					Log.d("FotoLettura", "Error accessing file: " + e.getMessage());
				}  

				Log.d("FotoLettura", "Fotopath: "+pictureFile.getPath());
			}
			
			rcv.putExtra("datetimephoto", dateTimeFoto);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Sent on the main thread after the background work ends, so receivers see every extra
			// added in doInBackground.
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rcv);
			pdiag.dismiss();

			dismiss();
			
			Log.d("SalvaFoto", "Done");
			
		}
	}

}
