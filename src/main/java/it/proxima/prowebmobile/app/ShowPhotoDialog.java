/*
 * Shows, in a dialog without a title bar, a bitmap passed in through setMainPhoto and the file
 * name from the "fileName" argument; the close text view dismisses it.
 */
package it.proxima.prowebmobile.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Mostra la foto di una lettura scaricata dall'FTP, con il nome del file
 */
public class ShowPhotoDialog extends DialogFragment {

    /**
     * Kept only in this field, not in the arguments or saved state, so setMainPhoto has to be
     * called before the view is created; after the fragment is recreated the field is null and the
     * image view stays empty.
     */
    private Bitmap mainPhoto;

    public void setMainPhoto(Bitmap photo) {
        mainPhoto = photo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_showphoto, container, false);
        ((ImageView) rootView.findViewById(R.id.showphoto_dialog_photo_imageview)).setImageBitmap(mainPhoto);
        ((TextView) rootView.findViewById(R.id.showphoto_dialog_filename_textview)).setText(getArguments().getString("fileName"));
        rootView.findViewById(R.id.showphoto_dialog_close_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
