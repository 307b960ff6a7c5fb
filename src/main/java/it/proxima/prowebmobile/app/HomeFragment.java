/*
 * Shows the home screen as a grid of four tiles and swaps the activity's content frame to the
 * screen of the tapped tile. Views are looked up in onActivityCreated, after onCreateView has
 * inflated the layout, and initialize builds the tiles and their click handling. The tile order in
 * initialize must match the position checks in selectItem, because the tapped position alone picks
 * the fragment.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    private Activity ac;
    private Pref pref;
    private GridView homeGrid;
    private HomeGridAdapter adapter;
    private BroadcastReceiver mainBR;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both the activity and the root view exist by this point, so getActivity and getView are
        // non-null here.
        ac = getActivity();
        pref = new Pref(ac);
        homeGrid = (GridView)getView().findViewById(R.id.home_gridView);

        initialize();
    }

    private void initialize() {
        // Tiles 0 to 3 are contract information, invoices, water meter and assistance, in the same
        // order as the branches of selectItem.
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_contractinformation), R.drawable.ic_persongreen_cartoon_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_invoices), R.drawable.ic_invoices_cartoon_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_watermeter), R.drawable.ic_watermeter2_cartoon_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_assistance), R.drawable.ic_assistance_cartoon_normal));
        adapter = new HomeGridAdapter(ac,R.layout.home_grid_item,items);
        homeGrid.setAdapter(adapter);
        homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                selectItem(position);
            }
        });
    }

    /**
     * Maps a tile position to a new fragment and its tag; for example, position 2 gives
     * AutoletturaFragment tagged autolettura, and any position outside 0 to 3 falls back to a new
     * HomeFragment.
     */
    private void selectItem(int position) {
        Fragment fragment;
        String fragTag;
        FragmentManager fragmentManager = getFragmentManager();

        if (position == 0) {
            fragment = new ContractInformationFragment();
            fragTag = "contractinformation";
        } else if (position == 1) {
            fragment = new BolletteFragment();
            fragTag = "bollette";
        } else if (position == 2) {
            fragment = new AutoletturaFragment();
            fragTag = "autolettura";
        } else if (position == 3) {
            fragment = new ContactsFragment();
            fragTag = "contacts";
        } else {
            fragment = new HomeFragment();
            fragTag = "home";
        }
        // Popping the top back-stack entry before adding the new one keeps repeated tile taps from
        // stacking screens on top of each other.
        fragmentManager.popBackStackImmediate();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragTag).addToBackStack(fragTag).commit();
        // Runs the committed transaction at once instead of on the next pass of the main loop.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
