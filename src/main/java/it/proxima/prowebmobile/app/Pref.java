package it.proxima.prowebmobile.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;

/**
 * Thin wrapper over the private "prowebmobilesession" preferences file. Every setter writes one
 * key and commits synchronously on the calling thread, and the boolean that commit() returns is
 * ignored.
 */
public class Pref {


	SharedPreferences sharedpreferences;
	Context con;

	/*
	 * Prefenza con nome prowebmobilesession in grado di salvare, di fatto, tutte le impostazioni relative alla sessione corrente.
	 */
	public Pref(Context con) {
		this.con = con;
		sharedpreferences = con.getSharedPreferences("prowebmobilesession", Context.MODE_PRIVATE);
	}


	/*
	 * Salvataggio dell'ultimo orario di sveglia in background.
	 */
	public void storeLastAlarmTime(long lastalarmtime) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putLong("lastalarmtime", lastalarmtime);
		editor.commit();
	}


	/*
	 * Ottenimento dell'ultimo orario di sveglia impostato.
	 */
	public long getLastAlarmTime() {
		// With nothing stored this returns the current time, so a missing value looks like an
		// alarm set for now.
		return sharedpreferences.getLong("lastalarmtime", System.currentTimeMillis());
	}


	/*
	 * Verifica se l'ultimo alarm impostato è scaduto o meno.
	 */
	public boolean pastAlarm() {
		boolean past=false;
		long now = System.currentTimeMillis();
		long last = sharedpreferences.getLong("lastalarmtime", System.currentTimeMillis());

		// A stored time equal to now already counts as past. Only a strictly later time returns
		// false.
		if(last-now<=0)
			past = true;

		Log.d("pastAlarm()", "Last time: "+last+" Past?-> "+past);

		return past;
	}


	/*
	 * Impostazione del main user, ovvero l'utenza che viene collegata all'applicazione come utenza principale.
	 */
	public void setMainUser(String mainuser) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("mainuser", mainuser);
		editor.commit();
	}


	/*
	 * Ottenimento del main user, ovvero l'utenza che viene collegata all'applicazione come utenza principale.
	 */
	public String getMainUser() {
		// The string getters in this class return the literal "not found" when the key is absent,
		// so callers must compare against that text rather than null or empty.
		return sharedpreferences.getString("mainuser", "not found");
	}

	
	/*
	 * Impostazione del main appcode, ovvero il programma che viene collegata all'applicazione come main programma.
	 */
	public void setMainAppCode(String appcode) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("mainappcode", appcode);
		editor.commit();
	}


	/*
	 * Ottenimento del main appcode, ovvero il main programma.
	 */
	public String getMainAppCode() {
		return sharedpreferences.getString("mainappcode", "not found");
	}


	/*
	 * Impostazione del main datasource, ovvero il main datasource
	 */
	public void setMainDataSource(String datasource) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("maindatasource", datasource);
		editor.commit();
	}


	/*
	 * Ottenimento del main datasource
	 */
	public String getMainDataSource() {
		return sharedpreferences.getString("maindatasource", "not found");
	}
	
	
	/*
	 * Impostazione dell'ultimo utente loggato.
	 */
	public void setLastUser(String lastuser) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("lastuser", lastuser);
		editor.commit();
	}

	/*
	 * Impostazione del ututent da utilizzare come default
	 */
	public void setMainUtUtent(String ututent) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("mainututent", ututent);
		editor.commit();
	}

	/*
	 * Ottenimento del main ututent
	 */
	public String getMainUtUtent() {
		return sharedpreferences.getString("mainututent", "not found");
	}

	/*
	 * Ottenimento dell'ultimo utente che ha eseguito il login
	 */
	public String getLastUser() {
		return sharedpreferences.getString("lastuser", "not found");
	}


	/*
	 * Verifica se è stato registrato almeno un utente.
	 */
	public boolean lastUserExist() {
		// Tests only that the key exists, so a stored "not found" or empty string still counts as
		// a registered user.
		if(sharedpreferences.contains("lastuser"))
			return true;
		else return false;
	}



	/*
	 * Impostazione dell'UTAPIDPRO.
	 */
	public void setUtApIdPro(String utapidpro) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("utapidpro", utapidpro);
		editor.commit();
	}


	/*
	 * Ottenimento dell'UTAPIDPRO.
	 */
	public String getUtApIdPro() {
		return sharedpreferences.getString("utapidpro", "not found");
	}







	/*
	 * Verifica se la preferenza logged esiste e se vale true o false in modo da rendere effettiva la sottostante funzione
	 */
	public boolean isUserLogged() {
		// An absent key and a stored false both mean not logged in.
		if(sharedpreferences.contains("logged"))
		{
			// Verifica il valore salvato, senza dare la per scontata la persistenza del login.
			return sharedpreferences.getBoolean("logged", false);
		}
		else
		{
			return false;
		}

	}


	/*
	 * Set dell'evento true/false su loggato se esiste
	 */
	public void setUserLogged(boolean islogged) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean("logged", islogged);
		editor.commit();
	}






	/*
	 * Verifica se persistlogin esiste e se la preferenza è true o false
	 */
	public boolean isLoginPersistent() {
		// Same rule as isUserLogged: the flag must be present and true.
		if(sharedpreferences.contains("persistlogin") && sharedpreferences.getBoolean("persistlogin", false))
			return true;
		else return false;
	}


	/*
	 * Set del persistlogin
	 */
	public void setPersistentLogin(boolean content) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean("persistlogin", content);
		editor.commit();
	}





	/*
	 * Get del'appcode al momento del login
	 */
	public String getAppCode() {
		return sharedpreferences.getString("appcode", "not found");
	}


	/*
	 * Set dell'appcode al momento del login
	 */
	public void setAppCode(String appcode) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("appcode", appcode);
		editor.commit();
	}



	/*
	 * Get del datasource al momento del login
	 */
	public String getDataSource() {
		return sharedpreferences.getString("datasource", "not found");
	}


	/*
	 * Set del datasource al momento del login
	 */
	public void setDataSource(String ds) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("datasource", ds);
		editor.commit();
	}


	
	
	
	/*
	 * Set utente standard da utilizzare per l'UUID
	 */
	public void setUtUtent(String ututent) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("ututent", ututent);
		editor.commit();
	}


	/*
	 * Get utente standard da utilizzare per l'UUID
	 */
	public String getUtUtent() {
		return sharedpreferences.getString("ututent", "not found");
	}



	
	
	
	
	/*
	 * Ritorna un HashMap standard al momento del login
	 */
	public HashMap<String,String> getStandardInformationHashMap() {
		// Uses the same keys as getMainInformationHashMap, so callers can pass either map. This
		// one carries the values of the last login.
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put("userid", getLastUser());
		hm.put("appcode", getAppCode());
		hm.put("datasource", getDataSource());
		return hm;
	}

	/*
	 * Ritorna un HashMap con gli elementi del main user
	 */
	public HashMap<String,String> getMainInformationHashMap() {
		// Each value is "not found" when the matching main setter was never called.
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put("userid", getMainUser());
		hm.put("appcode", getMainAppCode());
		hm.put("datasource", getMainDataSource());
		return hm;
	}


	




/**
 * Google PUSH NOTIFICATION - START
 * */	
	
	
	/*
	 * Impostazione dell'utidgoogle, ovvero l'ID Google dell'utente
	 */
	public void storeUtIdGoogle(String utidgoogle) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("utidgoogle", utidgoogle);
		editor.commit();	
	}
	
	
	/*
	 * Ottenimento dell'utidgoogle, ovvero l'ID Google dell'utente
	 */
	public String getUtIdGoogle() {
		return sharedpreferences.getString("utidgoogle", "not found");	
	}

	
/**
 * Google PUSH NOTIFICATION - END
 * */	
	



	/*
	 * Impostazione dello UUID
	 */
	public void storeUUID(String UUID) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("UUID", UUID);
		editor.commit();
		Log.d("Pref storeUUID", "Stored UUID: "+UUID);
	}
	
	
	/*
	 * Get dello UUID
	 */
	public String getUUID() {
		return sharedpreferences.getString("UUID", "not found");
	}
	

	
	/*
	 * Genera un UUID unico in funzione di vari parametri
	 */
	public String generateUUID(String appcode) {
		String utUtent="";
		String androidId="";
		String md5AppCode="";
		String randomNumber="";
		
		
		/*
		 * Il cliente ID che viene utilizzato è basato sul valore salvato come ututent.
		 */
		
		utUtent = getUtUtent();
		
		// ututent fills the first segment and comes back as "not found" when it was never set.
		if(utUtent==null || utUtent.equals("not found"))
			utUtent="00000000";

		androidId = Settings.Secure.getString(con.getContentResolver(),
				Settings.Secure.ANDROID_ID); 

		if(androidId==null)
			androidId = "00000000";

		md5AppCode = Helper.md5(appcode);

		// nextInt(99999999) yields 0 to 99999998 with no zero padding, so the last segment is one
		// to eight digits long.
		Random random = new Random();
		randomNumber = String.valueOf(random.nextInt(99999999));
		
		// The result looks like "<ututent>-<androidId>-<md5 of appcode>-<random>". The random part
		// makes repeated calls give different values in practice. Nothing is stored here, so
		// callers keep the value through storeUUID.
		String UUID = ""+utUtent+"-"+androidId+"-"+md5AppCode+"-"+randomNumber;
		
		return UUID;
	}

}
