package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MainNoticer {

	private View layout;
	private PopupWindow popupWin;
	private ImageView backArrow;
	private TextView noNotices, messageCounter, activeUser;
	private ListView noticeLister;
	private ProgressBar pb;
	private Pref pref;
	private InnerDb innerDb;
	private Activity ac;
	private NoticeAdapter noticeAdapter;
	
	
	public MainNoticer(Activity ac){
		this.ac = ac;
		pref = new Pref(this.ac);
		innerDb = new InnerDb(this.ac);
		
		LayoutInflater layoutInflater = (LayoutInflater)this.ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		layout = layoutInflater.inflate(R.layout.main_noticer, null);
		
		popupWin = new PopupWindow(layout, -1, -1, false);
		popupWin.setAnimationStyle(R.style.AnimationPopup);

		backArrow = (ImageView)layout.findViewById(R.id.main_noticer_actionbar_backarrow_imageview);
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismiss the notice viewer
				dismissMainNoticer();
			}
		});
		
		noNotices = (TextView)layout.findViewById(R.id.main_noticer_nonotices_textview);
		messageCounter = (TextView)layout.findViewById(R.id.main_noticer_message_counter_textview);
		activeUser = (TextView)layout.findViewById(R.id.main_noticer_activeuser_textview);
		noticeLister = (ListView)layout.findViewById(R.id.main_noticer_listview);
		pb = (ProgressBar)layout.findViewById(R.id.main_noticer_progressbar);
		
		popupWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				Helper.setNoticeCount(0);
			}
		});
		
	} // of constructor 
	
	private void initialize(){
		activeUser.setText(pref.getUtUtent());
		
		pb.setVisibility(View.VISIBLE);
		noNotices.setVisibility(View.GONE);
		
		noticeAdapter = new NoticeAdapter(ac, R.layout.notice, new ArrayList<Notice>());
		noticeLister.setAdapter(noticeAdapter);
		
		setMessageCounter();
		
		HashMap<String, String> hm = pref.getStandardInformationHashMap();
		hm.put("action", "getNotices");
		
		Connection db = new Connection(hm, "MainControl.php", "getNotices", ac);
		db.go();
	} // of init

	public void setNoticeList(ArrayList<Notice> noticeList){
		pb.setVisibility(View.GONE);
		noticeAdapter.clear();
		noticeAdapter.addAll(noticeList);
		noticeAdapter.notifyDataSetChanged();
		Helper.setNoticeCount(0);
		if(popupWin.isShowing()){
			setMessageCounter();
			updateNoticeStatusToDb();
		}
	}
	
	private void setMessageCounter(){
		messageCounter.setText(String.valueOf(noticeAdapter.getCount()));
	}
	
	private void updateNoticeStatusToDb(){
		HashMap<String, String> hm = pref.getStandardInformationHashMap();
		hm.put("action", "updateNoticeStatus");
		
		int c = 0;
		for(int i=0; i<noticeAdapter.getCount(); i++){
			if("null".equals(noticeAdapter.getItem(i).hasBeenRead()) || noticeAdapter.getItem(i).hasBeenRead().matches("0")){
				hm.put("notice" + (c), String.valueOf(noticeAdapter.getItem(i).getMsgIdPro()));
				c++;
			}
		}

		hm.put("noticecount", String.valueOf(c));
		
		if(c>0){
			Connection db = new Connection(hm, "MainControl.php", "updateNoticeStatusToDb", ac);
			db.go();
			
			Log.d("MainNoticer", "Data sent: " + hm);
		}
	}

	public void setNoNotice(){
		pb.setVisibility(View.GONE);
		noNotices.setVisibility(View.VISIBLE);
	}
	
	public void mainNoticerShow(){
		popupWin.showAtLocation(ac.getWindow().getDecorView(), Gravity.TOP, 0, 0);
		initialize();
	}
	
	public void dismissMainNoticer(){
		popupWin.dismiss();
		Connection db = new Connection();
		db.haltAll();
		
		Intent rcv = new Intent("it.proxima.prowebmobile.resetnotifcount");
		LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);	
	}
	
	public boolean isShowing(){
		return popupWin.isShowing();
	}
}
