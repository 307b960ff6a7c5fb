/*
 * Builds a centred popup with a header, an HTML-formatted body and a close button, coloured by
 * kind. The constructor inflates and wires everything, so callers then only need show and dismiss.
 * When Helper.isActivityVisible reports false, show uses a long toast instead of the popup.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

public class PopIt {

    private Activity ac;
    private View layout;
    private PopupWindow pop;

    private String headerStr;
    private String bodyStr;
    private String kindStr;

    private LinearLayout main;
    private TextView header;
    private TextView body;
    private ImageView close;


    public PopIt(String header, String body, String kind, Activity ac){

        headerStr = header;
        bodyStr = body;
        kindStr = kind;

        this.ac = ac;

        initialize();

    }

    private void initialize(){

        LayoutInflater inflater = (LayoutInflater) ac.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        layout = inflater.inflate(R.layout.pop_it, null);
        // The false argument makes the popup not focusable.
        pop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);

        Display display =ac. getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The width is the display width less 20 pixels, so 1080 becomes 1060; this replaces the
        // MATCH_PARENT width passed above.
        pop.setWidth(width-20);

        main = (LinearLayout) layout.findViewById(R.id.pop_it_mainlinear);
        header = (TextView) layout.findViewById(R.id.pop_it_header_textview);
        body = (TextView) layout.findViewById(R.id.pop_it_body_textview);
        close = (ImageView) layout.findViewById(R.id.pop_it_closebutton_textview);

        setMainBack();

        header.setText(headerStr);
        body.setText(parseText(bodyStr));

        body.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Copies the rendered text, without HTML tags, to the clipboard. Returning false
                // leaves the long click unconsumed.
                ClipboardManager clipboard = (ClipboardManager) ac.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("transazione", body.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ac, "Testo copiato nella clipboard", Toast.LENGTH_SHORT).show();

                return false;
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
            }
        });
    }

    private Spanned parseText(String text) {

        Spanned parsed = Html.fromHtml(text);


        return parsed;
    }

    /**
     * matches compares the whole string, so only exactly "red" or "green" picks those backgrounds;
     * any other kind gives blue.
     */
    private void setMainBack(){

        if (kindStr.matches("red")) {

            main.setBackgroundResource(R.drawable.back_pop_it_red);

        } else if (kindStr.matches("green")) {

            main.setBackgroundResource(R.drawable.back_pop_it_green);

        } else main.setBackgroundResource(R.drawable.back_pop_it_blue);

    }

    public void show() {

        // When the activity is not visible, the toast shows the header and the raw bodyStr, so any
        // HTML tags appear as text. Otherwise the popup is centred on the activity's decor view
        // with no offset.
        if(!Helper.isActivityVisible()){

            Toast.makeText(ac, headerStr+": "+bodyStr, Toast.LENGTH_LONG).show();

        }else pop.showAtLocation(ac.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss(){

        pop.dismiss();
    }

}
