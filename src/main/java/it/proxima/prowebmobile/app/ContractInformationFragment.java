/*
 * Shows the customer's contract details and lets them fix missing personal data or change their
 * email. Every server exchange is asynchronous: requests go out through Connection, and replies
 * come back as local broadcasts to one receiver, mainBR, which branches on the intent action. A
 * successful contract reply fills the text views, works out which required fields are missing and
 * reveals the content. The missing-fields bundle then feeds MissingInformationDialog, and that
 * dialog's reply is turned into an email. A confirmed email change is followed by a logout
 * request.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class ContractInformationFragment extends Fragment{

		private Pref pref;
		private TextView codUte, ragSociale, birthDate,sendMissingInformation, birthCity, partitaIva, codFiscale, ubicFornitura, indirizzoFornitura, civicoFornitura, tariffa, numComponenti, fognaAllont, fognaDepur, minimoContr, unitaImmob, matricMisuratore, email;
	
		private LinearLayout infoLinear;
		private RelativeLayout recapitoCorrispondenzaLayout;
		private ProgressBar pbar;
		private Activity ac;
		private ImageView updateEmail;
		
		/**
		 * Dialog opened from the missing-information link; the choosedate branch of the receiver
		 * passes the chosen date back into this instance.
		 */
		private MissingInformationDialog mid;
		
		private String pivaOrCodFisc;
		
		private BroadcastReceiver mainBR;
		
		/**
		 * Rebuilt on each successful contract reply; each key names a missing field with the value
		 * "need", and the bundle becomes the dialog's arguments.
		 */
		private Bundle bndl;
		
		/**
		 * Recipient of the missing-data email, taken from the commercialemail extra of the last
		 * successful contract reply.
		 */
		private String commerciale;
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			return inflater.inflate(R.layout.fragment_contractinformation, container, false);
		}
		
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);
			
			// ac and pref are set before any listener or the receiver exists, because all their
			// callbacks use them.
			ac = getActivity();
			pref = new Pref(ac);
			
			codUte = (TextView) getView().findViewById(R.id.contract_usercode_textview);
			ragSociale = (TextView) getView().findViewById(R.id.contract_ragionesociale_textview);
			birthDate = (TextView) getView().findViewById(R.id.contract_birthdate_textview);
			birthCity = (TextView) getView().findViewById(R.id.contract_birthcity_textview);
			partitaIva = (TextView) getView().findViewById(R.id.contract_partitaiva_textview);
			codFiscale = (TextView) getView().findViewById(R.id.contract_fiscalcode_textview);
			ubicFornitura = (TextView) getView().findViewById(R.id.contract_ubicazionefornitura_textview);
			indirizzoFornitura = (TextView) getView().findViewById(R.id.contract_indirizzofornitura_textview);
			civicoFornitura = (TextView) getView().findViewById(R.id.contract_numcivicofornitura_textview);
			tariffa = (TextView) getView().findViewById(R.id.contract_tariffa_textview);
			numComponenti = (TextView) getView().findViewById(R.id.contract_numcomponenti_textview);
			fognaAllont = (TextView) getView().findViewById(R.id.contract_fognaallontanamento_textview);
			fognaDepur = (TextView) getView().findViewById(R.id.contract_fognadepurazione_textview);
			minimoContr = (TextView) getView().findViewById(R.id.contract_minimocontrattuale_textview);
			unitaImmob = (TextView) getView().findViewById(R.id.contract_unitaimmobiliari_textview);
			matricMisuratore = (TextView) getView().findViewById(R.id.contract_matricolamisuratore_textview);
			email = (TextView) getView().findViewById(R.id.contract_email_textview);
			updateEmail = (ImageView) getView().findViewById(R.id.contract_email_change_imageview);
			sendMissingInformation = (TextView) getView().findViewById(R.id.contract_calloffice_textview);
			sendMissingInformation.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					mid = new MissingInformationDialog();
					// The dialog sees the bundle from the most recent successful load, so it asks
					// only for the fields found missing then.
					mid.setArguments(bndl);
					mid.setAct(ac);
					mid.show(ac.getFragmentManager(), "Invio informazioni");
				}
			});
			updateEmail.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					// The user, app code, data source and UUID are read from pref at click time
					// and captured by the dialog's confirm handler.
					askForEmail(pref.getMainUser(), pref.getMainAppCode(), pref.getMainDataSource(), pref.getUUID());
				}
			});
			infoLinear = (LinearLayout) getView().findViewById(R.id.contract_infolinear);
			recapitoCorrispondenzaLayout = (RelativeLayout) getView().findViewById(R.id.contract_recapitobollette);
			recapitoCorrispondenzaLayout.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					
				}
			});
			pbar = (ProgressBar) getView().findViewById(R.id.contract_progressbar);
			// Replies are received for as long as the view lives, also while the user is away
			initLocalReceiver();
			// Runs after the receiver is registered, so a reply that arrives quickly still finds a
			// listener.
			initialize();
		}
	
		
		// Mostra la progress bar e richiede al server le informazioni del contratto.
		private void initialize(){
			// Hides the content and shows the progress bar; only a success reply reverses this,
			// while an error reply just shows a popup.
			toggleVisibility(false);
			HashMap<String,String>hm = pref.getStandardInformationHashMap();  
			hm.put("action", "getContractInformation");
			hm.put("mainappcode", pref.getMainAppCode());
			Connection db = new Connection(hm, "MainControl.php", "getContractInformation", ac);
			db.go();
		}
		
		// ASK FOR EMAIL
		// Chiede la nuova email di riferimento; ad aggiornamento riuscito l'utente viene scollegato.
		private void askForEmail(String usercode, String appcode, String datasource, String UUID){
			final Dialog ask = new Dialog(ac);
			ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ask.setContentView(R.layout.dialog_askforemail);
			
			final EditText emailEdit = (EditText) ask.findViewById(R.id.dialog_askforemail_email_edittext);
			final EditText repeatEmailEdit = (EditText) ask.findViewById(R.id.dialog_askforemail_repeatemail_edittext);
			TextView body = (TextView) ask.findViewById(R.id.dialog_askforemail_body_textview);
			body.setText("Attenzione, aggiornando l'email di riferimento, si verrà disconnessi e sarà inviata una richiesta di conferma all'indirizzo specificato. Non sarà possibile accedere nuovamente con questo account fino a conferma effettuata. Si desidera procedere?");
			TextView ok = (TextView) ask.findViewById(R.id.dialog_askforemail_confirm);
			ok.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Checks run in order and the first failure shows its toast and keeps the
					// dialog open; matches("") is true only for an empty string, so a field of
					// spaces passes the first check.
					if(emailEdit.getText().toString().matches("")||repeatEmailEdit.getText().toString().matches("")){
						Toast.makeText(ac, "E' necessario riempire i campi richiesti", Toast.LENGTH_SHORT).show();
					}else if(!(emailEdit.getText().toString().contains("@"))||!(repeatEmailEdit.getText().toString().contains("@"))){
						Toast.makeText(ac, "Indirizzo email non valido", Toast.LENGTH_SHORT).show();	
					}else if(!(emailEdit.getText().toString().equals(repeatEmailEdit.getText().toString()))){
						Toast.makeText(ac, "Gli indirizzi inseriti non sono uguali", Toast.LENGTH_SHORT).show();	
					}else{
						// A fresh map holds exactly these six keys rather than the standard
						// information map.
						HashMap<String,String> hm = new HashMap<String,String>(); 
						hm.put("action", "updateEmail");
						hm.put("user", usercode);
						hm.put("appcode", appcode);
						hm.put("datasource", datasource);
						hm.put("UUID", UUID);
						hm.put("email", emailEdit.getText().toString());
						Connection db = new Connection(hm, "MainControl.php", "updateEmail", ac);
						db.go();
						// The dialog closes as soon as the request is sent; the outcome shows up
						// later through the updateemail.response branch.
						ask.dismiss();
					}	
				}
			});
			
			TextView cancel = (TextView) ask.findViewById(R.id.dialog_askforemail_cancel);
			cancel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					ask.dismiss();
				}
			});
			ask.show();
		}
		
		// commuta visibilità della progress bar con linear info
		private void toggleVisibility(boolean visibility){
			// The two views are always opposite: true shows the loaded content and hides the bar.
			infoLinear.setVisibility((visibility)?View.VISIBLE:View.GONE);
			pbar.setVisibility((visibility)?View.GONE:View.VISIBLE);
		}
		
		/**
		 * A field counts as missing when its text is the literal "null", or "N/A" for the
		 * birthdate; the VAT number is required only when tipouten is "2" and the fiscal code only
		 * otherwise. For example, tipouten "2" with both piva and codfisc "null" gives a bundle
		 * holding only piva, and the link becomes visible.
		 */
		private void toggleSendInformationVisibility(String birthday, String birthcity, String piva, String codfisc, String tipouten){
			boolean visibilityBool = false;
			// A new bundle on every call keeps keys from an earlier load from lingering.
			bndl = new Bundle();
			if(birthday.matches("null")||birthday.matches("N/A")){
				visibilityBool = true;
				bndl.putString("birthday", "need");
			}
			if(birthcity.matches("null")){
				visibilityBool = true;
				bndl.putString("comune", "need");
			}
			if(piva.matches("null") && tipouten.matches("2")){
				visibilityBool = true;
				bndl.putString("piva", "need");
			}
			if(codfisc.matches("null")&& !tipouten.matches("2")){
				visibilityBool = true;
				bndl.putString("codfisc", "need");
			}
			sendMissingInformation.setVisibility((visibilityBool)?View.VISIBLE:View.GONE);
		}
		
		/**
		 * A new receiver is built with every view. onDestroyView unregisters it, so only one is
		 * registered at a time.
		 */
		private void initLocalReceiver(){
			mainBR = new BroadcastReceiver(){
				public void onReceive(Context context, Intent intent){
					String action = intent.getAction();
					if(action.matches("it.proxima.prowebmobile.getcontractinformation.response")){
						String responseResult = intent.getStringExtra("result");
						// A result that is neither error nor success changes nothing, and the
						// progress bar stays on screen.
						if(responseResult.matches("error")){
							HashMap<String,String> error = pref.getStandardInformationHashMap();
							error.put("errmsg", intent.getStringExtra("errmsg"));
							ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ac, error);
							errorPop.show();
						}else if(responseResult.matches("success")){
							// User code and company name come from pref, not from the reply.
							codUte.setText(pref.getLastUser());
							ragSociale.setText(pref.getUtUtent());
							
							// Uses the same "null"/"N/A" test as toggleSendInformationVisibility,
							// so the red label and the request for that field appear together.
							birthDate.setText((intent.getStringExtra("birthdate").matches("null")||intent.getStringExtra("birthdate").matches("N/A"))?Html.fromHtml("<font color='#FF0000'>Dato obbligatorio mancante</font>"):intent.getStringExtra("birthdate"));
							birthCity.setText((intent.getStringExtra("birthcity").matches("null"))?Html.fromHtml("<font color='#FF0000'>Dato obbligatorio mancante</font>"):intent.getStringExtra("birthcity"));
							// Whether an empty VAT or fiscal code is shown in red or as plain N/A
							// depends on tipouten, through getMissingInformationLabel.
							partitaIva.setText((intent.getStringExtra("partitaiva").matches("null"))?getMissingInformationLabel(intent.getStringExtra("tipouten"), "piva"):intent.getStringExtra("partitaiva"));
							codFiscale.setText((intent.getStringExtra("codicefiscale").matches("null"))?getMissingInformationLabel(intent.getStringExtra("tipouten"), "codfisc"):intent.getStringExtra("codicefiscale"));
							ubicFornitura.setText(intent.getStringExtra("ubicazionefornitura"));
							indirizzoFornitura.setText(intent.getStringExtra("indirizzofornitura").trim());
							civicoFornitura.setText(intent.getStringExtra("civicofornitura"));
							tariffa.setText(intent.getStringExtra("tariffa"));
							numComponenti.setText(intent.getStringExtra("numerocomponenti"));
							// Only the exact text "S" shows "Si"; any other value shows "No".
							fognaAllont.setText((intent.getStringExtra("fognaallontanamento").matches("S"))?"Si":"No");
							fognaDepur.setText((intent.getStringExtra("fognadepurazione").matches("S"))?"Si":"No");
							minimoContr.setText(intent.getStringExtra("minimocontrattuale"));
							unitaImmob.setText(intent.getStringExtra("unitaimmobiliari"));
							matricMisuratore.setText(intent.getStringExtra("matricolamisuratore"));
							email.setText(intent.getStringExtra("email"));
							
							commerciale = intent.getStringExtra("commercialemail");
							
							// Fills bndl and sets the link's visibility before the content is
							// revealed.
							toggleSendInformationVisibility(intent.getStringExtra("birthdate"), intent.getStringExtra("birthcity"),intent.getStringExtra("partitaiva"), intent.getStringExtra("codicefiscale"), intent.getStringExtra("tipouten"));
							toggleVisibility(true);		
						}	
					}else if(action.matches("it.proxima.prowebmobile.updateemail.response")){
						if(intent.getStringExtra("result").matches("error")){
							HashMap<String,String> error = pref.getStandardInformationHashMap();
							error.put("errmsg", intent.getStringExtra("errmsg"));
							ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ac, error);
							errorPop.show();
						}else if(intent.getStringExtra("result").matches("success")){
							// A confirmed email change is followed by a logout request built from
							// the main information map, as the dialog text warns.
							HashMap<String,String> hm = pref.getMainInformationHashMap(); 
							hm.put("action", "logOut");
							Connection db = new Connection(hm, "MainControl.php", "logout", ac);
							db.go();
						}
					}else if(action.matches("it.proxima.prowebmobile.choosedate.response")){
						mid.setBirthday(intent.getStringExtra("choosendate"));
					}else if(action.matches("it.proxima.prowebmobile.missinginformation.response")){
						 // Builds a mailto intent addressed to commerciale, so the address from
						 // the last successful load is used, and lets the user pick the mail app
						 // through a chooser.
						 Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", commerciale , null));
						 emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Comunicazione dati mancanti per l'utente: " + pref.getUtUtent());
						 emailIntent.putExtra(Intent.EXTRA_TEXT, prepareMailBody(intent));
						 startActivity(Intent.createChooser(emailIntent, "Invio email..."));
					}
				}
			};
			restoreBroadCastIntents();
		}
		
		/**
		 * Appends one line for each of comune, birthday, piva and codfisc present as extras,
		 * always in that order. For example, extras comune and piva give a "Comune di nascita"
		 * line followed by a "Partita iva" line.
		 */
		private String prepareMailBody(Intent intent){
			String body = "Con la presente, come segnalato dalla vostra applicazione Proweb Mobile, si inviano i dati anagrafici mancanti,\n relativi all'utenza:\n\n"
					+ "Codice: "+ pref.getLastUser()+"\n\nIntestata a: "+ pref.getUtUtent() + "\n\n"
					+ "DATI MANCANTI\n\n";
			if(intent.hasExtra("comune")){
				body+="Comune di nascita: "+ intent.getStringExtra("comune")+ "\n";
			}
			if(intent.hasExtra("birthday")){
				body+="Data di nascita: "+ intent.getStringExtra("birthday")+ "\n";
			}
			if(intent.hasExtra("piva")){
				body+="Partita iva: "+ intent.getStringExtra("piva") + "\n";
			}
			if(intent.hasExtra("codfisc")){
				body+="Codice fiscale: "+ intent.getStringExtra("codfisc") + "\n";
			}
			body += "\nSi allega copia del documento di identità dell'intestatario del contratto.\n\nDistinti saluti";
					
			return body;
		}
		
		/**
		 * Returns the red "missing" label only for the field that is required for this tipouten,
		 * otherwise plain N/A. For example, tipouten "2" with type "codfisc" gives N/A, while
		 * tipouten "1" with type "codfisc" gives the red label.
		 */
		private Spanned getMissingInformationLabel(String tipouten, String type){
			Spanned ret = Html.fromHtml("N/A");
			if(tipouten.matches("2")){
				if(type.matches("piva")){
					ret = Html.fromHtml("<font color='#FF0000'>Dato obbligatorio mancante.</font>");
				}
				
			}else{
				if(type.matches("codfisc")){
					ret = Html.fromHtml("<font color='#FF0000'>Dato obbligatorio mancante.</font>");
				}
			}
			return ret;
		}
		
		/**
		 * The same receiver is registered under four filters, so the single unregisterReceiver
		 * call in onDestroyView removes all of them.
		 */
		private void restoreBroadCastIntents(){
			LocalBroadcastManager.getInstance(ac).registerReceiver(
			mainBR,
			new IntentFilter("it.proxima.prowebmobile.getcontractinformation.response")
			);
			LocalBroadcastManager.getInstance(ac).registerReceiver(
			mainBR,
			new IntentFilter("it.proxima.prowebmobile.updateemail.response")
			);
			LocalBroadcastManager.getInstance(ac).registerReceiver(
			mainBR,
			new IntentFilter("it.proxima.prowebmobile.choosedate.response")
			);
			LocalBroadcastManager.getInstance(ac).registerReceiver(
			mainBR,
			new IntentFilter("it.proxima.prowebmobile.missinginformation.response")
			);
		}
		
		@Override
		public void onDestroyView(){
			super.onDestroyView();
			LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);
		}
}
