/*
 * Popup for reporting a server error, fully built in the constructor so that show can be called
 * right away. show centres the popup over the activity's window when Helper.isActivityVisible() is
 * true, and otherwise falls back to a long toast with the header and body. The send button posts a
 * reportError request built from params and dismisses the popup; the close icon only dismisses it.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class ErrorReportPopIt{
	
	private String headerStr, bodyStr, kindStr;
	
	private View layout;
	
	private ImageView close;
	
	private PopupWindow pop;
	
	private LinearLayout main;
	
	private TextView header, body, sendButton;
	
	private Activity ac;
	
	/**
	 * Must supply userid, appcode, datasource and errmsg, which the send button copies into the
	 * report; callers add errmsg themselves.
	 */
	private HashMap<String,String> params;
	
	public ErrorReportPopIt(String header, String body, String kind, Activity ac, HashMap<String,String> params){
		this.headerStr = header;
		this.bodyStr = body;
		this.kindStr = kind;
		this.ac = ac;
		this.params = params;
		initialize();
	}
	
	private void initialize(){
		LayoutInflater layoutInflater = (LayoutInflater) ac.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		layout = layoutInflater.inflate(R.layout.error_report_popit, null);
		// The last argument false makes the popup non-focusable.
		pop = new PopupWindow(layout, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, false);
		Display display = ac.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;;
		// Width is the screen width minus 20 pixels; for example, 1080 becomes 1060.
		pop.setWidth(width-20);
		
		
		main = (LinearLayout) layout.findViewById(R.id.error_report_it_mainlinear);
		header = (TextView) layout.findViewById(R.id.error_report_pop_it_header_textview);
		body = (TextView) layout.findViewById(R.id.error_report_pop_it_body_textview);
		close = (ImageView) layout.findViewById(R.id.error_report_pop_it_closebutton_imageview);
		sendButton = (TextView) layout.findViewById(R.id.error_report_pop_it_sendreport_textview);
		sendButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				HashMap<String,String> hm = new HashMap<String,String>(); 
				hm.put("action", "reportError");
				hm.put("userid", params.get("userid"));
				hm.put("appcode", params.get("appcode"));
				hm.put("datasource", params.get("datasource"));
				hm.put("report", params.get("errmsg"));
				Connection db = new Connection(hm, "MainControl.php", "reportError", ac);
				db.go();
				dismiss();
			}
		});
		
		header.setText(headerStr);
		body.setText(bodyStr);
		
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				pop.dismiss();
			}
		});
		
	}
	
	public void show(){
		if(!Helper.isActivityVisible()){
			Toast.makeText(ac, headerStr + ": " +bodyStr, Toast.LENGTH_LONG).show();
		}else{
			pop.showAtLocation(ac.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}
	
	public void dismiss(){
		pop.dismiss();
	}
}
