/*
 * Shows a contacts screen whose sales, technical and administrative email and phone entries, plus
 * a toll-free number, come from a server reply. On activity creation it finds its views, registers
 * a local broadcast receiver for the contacts response action, and only then sends a "getContacts"
 * request through Connection while a progress bar covers the content. A "success" broadcast fills
 * the text fields, binds the click listeners and reveals the content; an "error" broadcast shows
 * an error popup and leaves the progress bar in place. The receiver is unregistered in
 * onDestroyView, pairing with its registration in onActivityCreated.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class ContactsFragment extends Fragment {
	
	//********  LOCAL VARIABLES  *********
	
	private Activity activity;
	
	private Pref pref;
	
	private BroadcastReceiver mainBR;
	
	private ProgressBar pbar;
	private LinearLayout mainLinear;
	
	private TextView commercialeMail;
	private ImageView commercialeMailSend;
	private TextView commercialePhone;
	private ImageView commercialePhoneCall;
	private TextView tecnicoMail;
	private ImageView tecnicoMailSend;
	private TextView tecnicoPhone;
	private ImageView tecnicoPhoneCall;
	private TextView amministrativoMail;
	private ImageView amministrativoMailSend;
	private TextView amministrativoPhone;
	private ImageView amministrativoPhoneCall;
	private ImageView numeroverde;
	/**
	 * Toll-free number from the success broadcast; it is null until that reply arrives, and only
	 * then handed to its listener.
	 */
	private String numeroVerdeString;
	
	//********  OVERRIDDEN  METHODS  ********
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        //Initialize Activity Variable
        activity = getActivity();
        // Supplies the standard information map used both for the request parameters and for the
        // error report.
        pref = new Pref(activity);
        
        //Initialize View Variables
        this.pbar = (ProgressBar) getView().findViewById(R.id.contacts_progressbar);
        // These lookups run after onCreateView, so getView() already returns the inflated layout.
        this.mainLinear = (LinearLayout) getView().findViewById(R.id.contacts_mainlinear_linearlayout);
        this.commercialeMail = (TextView) getView().findViewById(R.id.contacts_commerciale_email_textview);
        this.commercialeMailSend = (ImageView) getView().findViewById(R.id.contacts_commerciale_email_imageview);
        this.commercialePhone = (TextView) getView().findViewById(R.id.contacts_commerciale_phone_textview);
        this.commercialePhoneCall = (ImageView) getView().findViewById(R.id.contacts_commerciale_phone_imageview);
        this.tecnicoMail = (TextView) getView().findViewById(R.id.contacts_tecnico_email_textview);
        this.tecnicoMailSend = (ImageView) getView().findViewById(R.id.contacts_tecnico_email_imageview);
        this.tecnicoPhone = (TextView) getView().findViewById(R.id.contacts_tecnico_phone_textview);
        this.tecnicoPhoneCall = (ImageView) getView().findViewById(R.id.contacts_tecnico_phone_imageview);
        this.amministrativoMail = (TextView) getView().findViewById(R.id.contacts_amministrativo_email_textview);
        this.amministrativoMailSend = (ImageView) getView().findViewById(R.id.contacts_amministrativo_email_imageview);
        this.amministrativoPhone = (TextView) getView().findViewById(R.id.contacts_amministrativo_phone_textview);
        this.amministrativoPhoneCall = (ImageView) getView().findViewById(R.id.contacts_amministrativo_phone_imageview);
        this.numeroverde = (ImageView) getView().findViewById(R.id.contacts_numeroverde_imageview);
        
        // Replies are received for as long as the view lives, also while the user is away
        initLocalReceiver();
        //Initialize
        initialize();
    }
    
    //********  LOCAL   METHODS  *********
    
    private void initialize() {
    	
    	//Hide Content
    	toggleVisibility(false);
    	
    	// Adds the "action" key on top of the standard information map before it is sent.
    	HashMap<String, String> params = pref.getStandardInformationHashMap();
    	params.put("action", "getContacts");
    	
    	// The success broadcast is the only path in this class that reveals the content, so until
    	// a reply reaches mainBR the progress bar stays visible.
    	Connection conn = new Connection(params, "MainControl.php", "getContacts", activity);
    	conn.go();
    }
    
    private void initializeClickListeners() {
    	commercialeMailSend.setOnClickListener(new MailClickListener(commercialeMail.getText().toString()));
    	commercialePhoneCall.setOnClickListener(new PhoneClickListener(commercialePhone.getText().toString()));
    	tecnicoMailSend.setOnClickListener(new MailClickListener(tecnicoMail.getText().toString()));
    	tecnicoPhoneCall.setOnClickListener(new PhoneClickListener(tecnicoPhone.getText().toString()));
    	amministrativoMailSend.setOnClickListener(new MailClickListener(amministrativoMail.getText().toString()));
    	amministrativoPhoneCall.setOnClickListener(new PhoneClickListener(amministrativoPhone.getText().toString()));
    	numeroverde.setOnClickListener(new PhoneClickListener(numeroVerdeString));
    }
    
    private void toggleVisibility(boolean visibility) {
    	// Exactly one of the two views is visible: true shows the content and hides the bar, false
    	// does the reverse.
    	this.mainLinear.setVisibility((visibility ? View.VISIBLE : View.GONE));
    	this.pbar.setVisibility((visibility ? View.GONE : View.VISIBLE));
    }
    
  //***************  SETUP RECEIVERS  **************//
	
	//Local Broadcast Receiver
	private void initLocalReceiver() {
		
		// The request is sent only after this receiver is registered. A result other than "error"
		// or "success" changes nothing.
		mainBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				//CHECK ACTION FILTER
				if (intent.getAction().matches("it.proxima.prowebmobile.getcontacts.response")) {
					
					//Get Result
					String responseResult = intent.getStringExtra("result");
					
					//CHECK IF RESULT IS "ERROR"
					if (responseResult.matches("error")) {
						
						// The report starts from the standard information map and adds the
						// server's "errmsg" extra.
						HashMap<String, String> error = pref.getStandardInformationHashMap();
						error.put("errmsg", intent.getStringExtra("errmsg"));
						
						ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non \u00e8 stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", activity, error);
						errorPop.show();
						
					} else if (responseResult.matches("success")) {
						
						// The extra keys must match the names the sender uses; a missing key
						// yields null for that field.
						commercialeMail.setText(intent.getStringExtra("commercialemail"));
						commercialePhone.setText(intent.getStringExtra("commercialephone"));
						tecnicoMail.setText(intent.getStringExtra("tecnicomail"));
						tecnicoPhone.setText(intent.getStringExtra("tecnicophone"));
						amministrativoMail.setText(intent.getStringExtra("amministrativomail"));
						amministrativoPhone.setText(intent.getStringExtra("amministrativophone"));
						numeroVerdeString = intent.getStringExtra("numeroverde");
						
						// Listeners are bound here rather than in onActivityCreated because they
						// capture the values just set.
						initializeClickListeners();
						
						toggleVisibility(true);
					}
				}
			}
		};
		
		//START BROADCAST RECEIVERS
		restoreBroadCastIntents();
	}
	
	private void restoreBroadCastIntents() {
		// The receiver is registered with the manager for the hosting activity, the same one used
		// to unregister it.
		LocalBroadcastManager.getInstance(activity).registerReceiver((mainBR), new IntentFilter("it.proxima.prowebmobile.getcontacts.response"));
	}
	
	@Override
	public void onDestroyView() {
		// Unregistering here means a reply arriving after the view is gone does not touch the
		// released views.
		super.onDestroyView();
		
		//Unregister Local Receiver
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mainBR);
	}
	
	//*************** OTHER CLICK LISTENERS *************//
	class MailClickListener implements View.OnClickListener {
		/**
		 * Address captured when the listener is created; later text changes do not affect it.
		 */
		private String mailString;
		
		public MailClickListener(String mail) {
			this.mailString = mail;
		}
		
		@Override
		public void onClick(View view) {
			// ACTION_SENDTO with a mailto URI limits handlers to email apps, and the chooser lets
			// the user pick one.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.parse("mailto:" + this.mailString));
			activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
		}
	};
	
	class PhoneClickListener implements View.OnClickListener {
		/**
		 * Number captured when the listener is created, possibly null for the toll-free entry if
		 * bound too early.
		 */
		private String phoneString;
		
		public PhoneClickListener(String phone) {
			this.phoneString = phone;
		}
		
		@Override
		public void onClick(View view) {
			// ACTION_DIAL only opens the dialer with the number filled in, so no call is placed
			// without the user and no call permission is needed.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + this.phoneString));
			activity.startActivity(callIntent);
		}
	}
}
