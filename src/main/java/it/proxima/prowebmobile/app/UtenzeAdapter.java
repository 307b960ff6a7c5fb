/*
 * Shows each Utenza as a row with its ututent text and a remove icon, which is hidden for the
 * entry whose app code equals the main app code from Pref. Tapping the icon opens a confirmation
 * dialog; confirming sends a removeUtenza request through Connection with that row's app and user
 * codes. The confirm handler does not change the list itself: removeItem drops the matching entry
 * and refreshes the view when it is called.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/*
    UtenzeAdapter
    Classe che si occupa di estendere la classe ArrayAdapter per poter permettere la
    visualizzazione delle utenze fornite, offrendo all'utente la possibilità di
    richiedere l'eliminazione delle utenze diverse da quella principale
 */
public class UtenzeAdapter extends ArrayAdapter<Utenza> {
    private Context context;
    /**
     * This is the same list passed to the ArrayAdapter superclass, so removing from it here
     * changes what the adapter shows.
     */
    private ArrayList<Utenza> utenzeList;
    private Pref pref;
    private InnerDb innerDb;

    public UtenzeAdapter(Context context, int resource, ArrayList<Utenza> utenzeList){
        super(context, resource, utenzeList);
        this.context = context;
        this.utenzeList = utenzeList;
        pref = new Pref(context);
        innerDb = new InnerDb(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Holder holder;
        // Child views are looked up only when a new row view is inflated; a recycled view reuses
        // the Holder stored in its tag.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.utenza, parent, false);
            holder = new Holder();
            holder.mainLinear = convertView.findViewById(R.id.utenza_main_linear);
            holder.removeUtenza = convertView.findViewById(R.id.utenza_remove_user_imageview);
            holder.ututent = convertView.findViewById(R.id.utenza_ututent_textview);
            convertView.setTag(holder);
        }
        else{
            holder = (Holder) convertView.getTag();
        }
        final Utenza row = utenzeList.get(position);
        holder.ututent.setText(row.getUtutent());
        // Visibility is set on every bind because a recycled view may keep another row's state,
        // for example a hidden icon left over from the main entry.
        holder.removeUtenza.setVisibility((row.getAppCode().equals(pref.getMainAppCode()) ? View.GONE : View.VISIBLE));
        // The listener is replaced on each bind so it captures the row now at this position.
        holder.removeUtenza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog rem = new Dialog(context);
                rem.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Reuses the device activation dialog layout, then overwrites its body and header
                // with the removal texts.
                rem.setContentView(R.layout.dialog_askfordeviceactivation);
                TextView body = rem.findViewById(R.id.dialog_deviceactivation_body_textview);
                body.setText(String.format(context.getResources().getString(R.string.dialog_removeutenza_body), row.getUtutent()));
                TextView header = rem.findViewById(R.id.dialog_deviceactivation_header_textview);
                header.setText(Html.fromHtml("<font color='#BF0000'>" + context.getResources().getString(R.string.dialog_removeutenza_header) + "</font>"));
                TextView ok = rem.findViewById(R.id.dialog_deviceactivation_confirm);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> hm = pref.getMainInformationHashMap();
                        hm.put("action", "removeUtenza");
                        hm.put("remappcode", row.getAppCode());
                        hm.put("remusercode", row.getUserCode());
                        // The cast requires the adapter to be built with an Activity context; any
                        // other Context throws ClassCastException on confirm.
                        Connection db = new Connection(hm, "MainControl.php", "removeUtenza", (Activity) context);
                        db.go();
                        rem.dismiss();
                    }
                });
                TextView cancel = rem.findViewById(R.id.dialog_deviceactivation_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rem.dismiss();
                    }
                });
                rem.show();
            }
        });
        return convertView;
    }

    public void removeItem(String appcode, String usercode){
        // Stops at the first entry matching both codes, so only one duplicate is removed; with no
        // match the list is unchanged but the view is still notified.
        int c = utenzeList.size();
        for (int i=0;i<c;i++){
            if ((utenzeList.get(i).getAppCode().equals(appcode)) && (utenzeList.get(i).getUserCode().equals(usercode))){
                utenzeList.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    private class Holder{
        RelativeLayout mainLinear;
        TextView ututent;
        ImageView removeUtenza;
    }


}
