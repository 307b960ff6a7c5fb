/*
 * Shows an error screen with two choices: send the error text received from the launching intent
 * to the server, or restart through the splash screen. The receiver is created and registered in
 * onResume and unregistered in onPause, so server replies are handled only while the screen is in
 * the foreground. A connection-unavailable broadcast closes the screen.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class ErrorReportActivity extends Activity{

	private Pref pref;
	
	private InnerDb innerDb;
	
	private String report;
	
	private TextView reportError, restartProweb;
	
	private BroadcastReceiver mainBR;
	
	protected void onCreate(Bundle onSavedInstanceState){
		super.onCreate(onSavedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_error_report);
		
		// The text passed under "error" is kept and sent unchanged as the report parameter on
		// every report click.
		report = getIntent().getStringExtra("error");
		
		initialize();
	}
	
	private void initialize(){
		pref = new Pref(this);
		innerDb = new InnerDb(this);
		
		reportError = (TextView) findViewById(R.id.error_activity_reporterror_textview);
		restartProweb = (TextView) findViewById(R.id.error_activity_restartproweb_textview);
		
		restartProweb.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				goToSplashScreen();
			}
		});
		
		reportError.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				HashMap<String,String> hm = pref.getStandardInformationHashMap();  
				hm.put("action", "reportError");
				hm.put("report", report);
				Connection db = new Connection(hm, "MainControl.php", "reportError", ErrorReportActivity.this);
				db.go();
			}
		});
	}
	
	private void goToSplashScreen(){
		Intent i =  new Intent(this, SplashScreenActivity.class);
		startActivity(i);
		// Finishing here means going back from the splash screen does not return to this error
		// screen.
		this.finish();
	}
	
	//------>ACTIVITY OVERRIDE----------------------
	@Override
	public void onResume(){
		super.onResume();
		Helper.resumeActivity();
		// A new receiver is built on each resume; onPause unregisters it, so only one is
		// registered at a time.
		initLocalReceiver();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Helper.pauseActivity();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBR);
	}
	
	@Override
	public void onBackPressed(){
		this.finish();
	}
	
	private void initLocalReceiver(){
		mainBR = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
				String action = intent.getAction();
				if(action.matches("it.proxima.prowebmobile.connection.notavailable")){
					ErrorReportActivity.this.finish();
				}else if(action.matches("it.proxima.prowebmobile.reporterror.response")){
					// An error reply shows a popup and a success reply a toast; any other result
					// is ignored.
					if(intent.getStringExtra("result").matches("error")){
						HashMap<String, String> error = pref.getStandardInformationHashMap();
						error.put("errmsg", intent.getStringExtra("errmsg"));
						ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ErrorReportActivity.this, error);
						errorPop.show();
					}else if(intent.getStringExtra("result").matches("success")){
						Toast.makeText(context, "Segnalazione errori inviata con successo", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		restoreBroadCastIntents();
	}
	
	private void restoreBroadCastIntents(){
		LocalBroadcastManager.getInstance(this).registerReceiver(
		mainBR,
		new IntentFilter("it.proxima.prowebmobile.connection.notavailable")
		);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mainBR,
				new IntentFilter("it.proxima.prowebmobile.reporterror.response")
		);
	}
}
