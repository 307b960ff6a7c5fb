/*
 * Feeds DrawerItem rows to a list; the row layout passed as res has to contain both
 * grid_item_label and grid_item_imageview.
 */
package it.proxima.prowebmobile.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/*
 * Righe del menu laterale: ArrayAdapter scrive il titolo (toString di DrawerItem), qui si aggiunge l'icona
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

    public DrawerListAdapter(Context con, int res, ArrayList<DrawerItem> l) {
        super(con, res, R.id.grid_item_label, l);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass reuses convertView when one is passed, so the icon is set on every call
        // to replace the icon of the recycled row.
        View row = super.getView(position, convertView, parent);
        ((ImageView) row.findViewById(R.id.grid_item_imageview)).setImageResource(getItem(position).getIcon());
        return row;
    }
}
