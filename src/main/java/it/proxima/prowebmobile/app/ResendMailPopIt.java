/*
 * Shows a centered popup with a header, a message and two buttons: one closes it, the other asks
 * the server to send the activation email again and then closes it. The constructor builds the
 * whole view at once, so show and dismiss can be called right after construction. When the
 * activity is not in view, show falls back to a long toast carrying the same text.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class ResendMailPopIt {
	
	private TextView header;
	private TextView body;
	private TextView close;
	private TextView resendButton;
	private LinearLayout main;
	
	private String headerStr;
	private String bodyStr;
	private String kindStr;
	
	private View layout;
	private PopupWindow pop;
	private Activity ac;
	
	/**
	 * Source of the request fields. The resend button reads the keys usercode, appcode, datasource
	 * and UUID from it at click time, not at construction.
	 */
	private HashMap<String,String> params;
	
	public ResendMailPopIt(String header, String body, String kind, Activity ac, HashMap<String,String> params) {
		headerStr = header;
		bodyStr = body;
		kindStr = kind;
		this.ac = ac;
		this.params = params;
		initialize();
	}
	
	private void initialize() {
		
		LayoutInflater inflater = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.resend_mail_popit,null);
		// Created non-focusable with full width and wrapped height. The width is then narrowed to
		// the screen width less 20 pixels, so 1080 becomes 1060.
		pop = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		
		Display display = ac.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		
		pop.setWidth(width-20);
		
		main = (LinearLayout)layout.findViewById(R.id.resendmail_pop_it_mainlinear);
		header = (TextView)layout.findViewById(R.id.resendmail_pop_it_header_textview);
		body = (TextView)layout.findViewById(R.id.resendmail_pop_it_body_textview);
		close = (TextView) layout.findViewById(R.id.resendmail_pop_it_closebutton_textview);
		resendButton = (TextView) layout.findViewById(R.id.resendmail_pop_it_resendbutton_textview);
		
		resendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("action", "resendActivationEmail");
				// The usercode entry is sent under the key user. A key missing from params is sent
				// as null, since HashMap.get returns null for it.
				hm.put("user", params.get("usercode"));
				hm.put("appcode", params.get("appcode"));
				hm.put("datasource", params.get("datasource"));
				hm.put("UUID", params.get("UUID"));
				
				Connection db = new Connection(hm, "MainControl.php", "resendActivationEmail", ac);
				db.go();

				// Chiudi il popup...
				dismiss();
			}
		});

		header.setText(headerStr);
		body.setText(bodyStr);

		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}
	
	public void show() {
		if(!Helper.isActivityVisible()) {
			Toast.makeText(ac, headerStr+": "+bodyStr, Toast.LENGTH_LONG).show();
		} else {
			pop.showAtLocation(ac.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}
	
	public void dismiss() {
		pop.dismiss();
	}
}
