/*
 * Renders a list of Lettura readings as rows showing status, meter number, date, value and reason,
 * with a photo icon on each row. Tapping the icon builds the photo's file name and year directory
 * from the reading's date and the last user in Pref. Both go out in a local broadcast with action
 * it.proxima.prowebmobile.showphoto.show, and showing the photo is left to whatever receiver
 * listens for it.
 */
package it.proxima.prowebmobile.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class LettureAdapter extends ArrayAdapter<Lettura> {

    private Context context;
    private ArrayList<Lettura> letture;
    private Pref pref;


    public LettureAdapter(Context context, int resource, ArrayList<Lettura> letture) {
        super(context, resource, letture);
        this.context = context;
        this.letture = letture;
        this.pref = new Pref(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        // The inflater is fetched on every call but used only when no recycled row is available.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.lettura, parent, false);
            holder = new Holder();
            holder.statoLettura = (TextView)convertView.findViewById(R.id.lettura_statolettura_textview);
            holder.dateTime = (TextView)convertView.findViewById(R.id.lettura_datetime_textview);
            holder.valore = (TextView)convertView.findViewById(R.id.lettura_valorelettura_textview);
            holder.matricolaMisuratore = (TextView)convertView.findViewById(R.id.lettura_matricola_textview);
            holder.descrizioneCausale = (TextView)convertView.findViewById(R.id.lettura_descrizionecausale_textview);
            holder.viewPhoto = (ImageView) convertView.findViewById(R.id.lettura_viewphoto_imageview);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        Lettura row = letture.get(position);
        holder.statoLettura.setText(Html.fromHtml(getStatoLabel(row.getValida())));
        holder.matricolaMisuratore.setText("Matr. Misuratore: " + row.getMatricolaMisuratore());
        holder.dateTime.setText("Data: " + row.getDateTime());
        // A value stored as the text null is shown as 0, and the unit m³ is appended.
        holder.valore.setText("Lettura: " + (row.getValore().equals("null") ? "0" : row.getValore()) +" m³");
        holder.descrizioneCausale.setText("Causale: " + (row.getDesCau().equals("nocausale") ? "Non presente" : row.getDesCau()));
        // A new listener is set on each bind, so a recycled row always opens the photo of its
        // current reading.
        holder.viewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the third hyphen-separated field of the part before the first space; for
                // A-B-C D:E it gives C, which is sent as fotoanno.
                String anno = row.getDateTime().split(" ")[0].split("-")[2];
                // Drops hyphens and colons and turns spaces into underscores, so A-B-C D:E becomes
                // ABC_DE and the file name becomes lastUser_ABC_DE.png.
                String dateTimePart = row.getDateTime().replace("-","").replace(":","").replace(" ", "_");
                String photoFileName = pref.getLastUser() + "_" + dateTimePart + ".png";
                Intent rcv = new Intent("it.proxima.prowebmobile.showphoto.show");
                rcv.putExtra("photofilename", photoFileName);
                rcv.putExtra("fotoanno", anno);
                LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
            }
        });
        return convertView;
    }

    /**
     * Only the value X gives the red failed label; any other value, an empty one included, gives
     * the green valid label.
     */
    private String getStatoLabel(String valida) {
        String parsed = "<font color='#008000'>Lettura valida</font>";
        if(valida.equals("X")) {
            parsed = "<font color='Red'>Lettura fallita</font>";
        }
        return parsed;
    }

    private class Holder {
        TextView dateTime;
        TextView valore;
        TextView descrizioneCausale;
        TextView matricolaMisuratore;
        TextView statoLettura;
        ImageView viewPhoto;
    }
}
