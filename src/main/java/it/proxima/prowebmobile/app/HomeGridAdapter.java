/*
 * Adapts a list of DrawerItem entries to grid cells that show each item's icon and title, reusing
 * recycled cells through a Holder kept in each view's tag.
 */
package it.proxima.prowebmobile.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HomeGridAdapter extends ArrayAdapter<DrawerItem> {

    private Context con;
    private ArrayList<DrawerItem> items;
    /**
     * Caches a cell's two child views, so a recycled cell skips findViewById.
     */
    private class Holder {
        ImageView icon;
        TextView title;
    }

    public HomeGridAdapter(Context con, int res, ArrayList<DrawerItem> l) {
        super(con, res, l);
        this.con = con;
        this.items = l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null) {
            LayoutInflater li = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates home_grid_item; the resource id given to the constructor goes only
            // to ArrayAdapter.
            convertView = li.inflate(R.layout.home_grid_item,parent,false);

            holder = new Holder();
            holder.title = (TextView)convertView.findViewById(R.id.grid_item_label);
            holder.icon = (ImageView)convertView.findViewById(R.id.grid_item_imageview);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        // Reads from the same list handed to the superclass, so positions match the adapter's
        // count.
        DrawerItem row = items.get(position);
        holder.icon.setImageResource(row.getIcon());
        holder.title.setText(row.getTitle());

        return convertView;
    }
}
