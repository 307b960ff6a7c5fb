/*
 * Main screen shown after login. It hosts a navigation drawer whose rows swap section fragments
 * into the content frame, and a second drawer list of saved accounts read from InnerDb; the chosen
 * account is copied into Pref and the drawer header. Server calls go through Connection with an
 * action name, and their replies come back as local broadcasts to one receiver. That receiver is
 * created and registered in onResume and unregistered in onPause. onResume also queues the push
 * token upload, schedules notice polling and asks for a contract check, whose reply shows or hides
 * a warning menu item.
 */
package it.proxima.prowebmobile.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private ListView mDrawerList;
    private LinearLayout mDraw;

    /**
     * Registered as a field initializer so the launcher exists before the activity reaches
     * STARTED, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // The result is not handled
            });

    /**
     * Notice popup toggled from the badge; whether it is showing decides the back-press order and
     * whether an incoming notice list is applied.
     */
    private MainNoticer mainNoticer;
    /**
     * Rebuilt on every onResume and unregistered in onPause, so only the receiver of the current
     * resume is listening.
     */
    private BroadcastReceiver mainBR;

    private TextView textTopUser;
    private TextView textTopUserCode;
    private TextView textTopAppCode;

    /**
     * Badge text inside the action view; it is null until onCreateOptionsMenu has run, which
     * updateHotCount checks.
     */
    private TextView notifCount;

    private TextView addUtenza;
    private ListView utenzeLister;
    private UtenzeAdapter utenzeAdapter;

    private Pref pref;
    private InnerDb innerDb;

    /**
     * Written by the checkcontractinformation reply and read by onCreateOptionsMenu; it starts
     * false, so the warning item stays hidden until a reply says otherwise.
     */
    private boolean needContractInformation;

    private TextView testing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase is set up before FirebaseMessaging is used later in this method, and the
        // handler becomes the default for uncaught exceptions on every thread of the process.
        FirebaseApp.initializeApp(this);
        //UncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_main);

        pref = new Pref(this);
        innerDb = new InnerDb(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Pads the toolbar top by the system bar height so its content sits below the status bar;
        // the insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        setSupportActionBar(toolbar);

        // getSupportActionBar only returns the toolbar after setSupportActionBar, so these calls
        // must follow it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mainNoticer = new MainNoticer(this);

        textTopUser = (TextView) findViewById(R.id.draw_text_top_user);
        textTopAppCode = (TextView) findViewById(R.id.draw_text_top_appcode);
        textTopUserCode = (TextView) findViewById(R.id.draw_text_top_usercode);

        // Header starts from Pref; setUtenzeLister below overwrites it with the active account
        // from InnerDb when one is found.
        textTopUser.setText(pref.getUtUtent());
        // The localized heading is followed by the value in bold dark gray: heading H and app code
        // C render as "H C" with only C styled.
        textTopAppCode.setText(Html.fromHtml(getResources().getString(R.string.drawer_appcodehead_text) + " <b><font color='#333333'>" + pref.getAppCode() + "</font></b>"));
        textTopUserCode.setText(Html.fromHtml(getResources().getString(R.string.drawer_usercodehead_text) + " <b><font color='#333333'>" + pref.getLastUser() + "</font></b>"));
        addUtenza = (TextView) findViewById(R.id.main_activity_addutenza_textview);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDraw = (LinearLayout) findViewById(R.id.left_drawer);
        // The two string resources are the accessibility descriptions for opening and closing.
        // Invalidating on each settle makes the menu be rebuilt, so the badge count and the
        // warning item are refreshed.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.action_settings, R.string.app_name) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerList = (ListView) findViewById(R.id.left_drawer_list);
        // List order is the contract with selectItem: rows 0 to 6 map to its branches, so
        // inserting a row shifts every later action.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_home), R.drawable.home));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_contractinformation), R.drawable.ic_persongreen_cartoon_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_invoices), R.drawable.ic_invoices_cartoon_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_watermeter), R.drawable.ic_watermeter2_cartoon_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_assistance), R.drawable.ic_assistance_cartoon_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_credits), R.drawable.ic_credits_normal));
        items.add(new DrawerItem(getResources().getString(R.string.drawer_item_logout), R.drawable.ic_logout_cartoon_normal));

        mDrawerList.setAdapter(new DrawerListAdapter(getApplicationContext(), R.layout.drawer_list_item, items));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the hamburger icon syncs after the drawer's open or closed state has
                // been restored.
                mDrawerToggle.syncState();
            }
        });
        // Without this listener the toggle would not receive slide events and its icon would not
        // animate or track the drawer state.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        utenzeLister = (ListView) findViewById(R.id.left_utenze_list);

        // Seleziona home alla partenza
        selectItem(0);
        // Runs after home is shown; if the account list is corrupt it starts a logout, whose reply
        // is only handled once onResume has registered the receiver.
        setUtenzeLister();

        // This token is only logged. The token sent to the server is fetched again in onResume
        // through getCurrentToken.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failure here is only logged; onResume fetches the token again through
                // getCurrentToken.
                if (!task.isSuccessful()) {
                    Log.w("Nuovotoken", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                // Log
                String msg = "nuovotokenlog: " + (token != null ? "received" : "null");
                Log.d("Nuovotoken", msg);
            }
        });
    }

    /**
     * Only acts on API 33 and above, where posting notifications is a runtime permission; when it
     * is already granted or a rationale is due, nothing is done, otherwise the system dialog is
     * launched.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Rationale case: the permission is not requested
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Rebuilds the account list and restores the active account. getUserList must return at least
     * one entry, since the first is read before any size check; a first entry named "nouser" marks
     * the list as corrupt and logs the user out. Otherwise it fills the adapter, finds the active
     * account's row and mirrors that account into Pref and the header.
     */
    private void setUtenzeLister() {

        ArrayList<Utenza> utenze = innerDb.getUserList();

        if (utenze.get(0).getUtutent().equals("nouser")) {
            Toast.makeText(this, "Lista utenze corrotta. Si prega di effettuare nuovamente l'accesso", Toast.LENGTH_LONG).show();
            logoutUser();
        } else {
            // A fresh adapter on each call lets this method be re-run after an account is added or
            // removed without keeping stale rows.
            utenzeAdapter = new UtenzeAdapter(this, R.layout.utenza, new ArrayList<Utenza>());
            utenzeLister.setAdapter(utenzeAdapter);
            utenzeAdapter.clear();
            utenzeAdapter.addAll(utenze);
            utenzeAdapter.notifyDataSetChanged();
            // Called after addAll so the height is computed from the filled adapter.
            Helper.setListViewHeightBasedOnChildren(utenzeLister);
            utenzeLister.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row is checked before switching so the highlight follows the tap even
                    // though selectUtenza replaces the section.
                    utenzeLister.setItemChecked(position, true);
                    selectUtenza(utenzeAdapter.getItem(position));
                }
            });

            // May be null; the loop and the block below both guard against that.
            Utenza utenza = innerDb.getActiveUser();
            int c = 0;
            int i = 0;
            c = utenzeAdapter.getCount();


            // Second corruption guard, for an adapter that ended up with no rows.
            if (c < 1) {
                Toast.makeText(this, "Lista utenze corrotta. Si prega di effettuare nuovamente l'accesso", Toast.LENGTH_LONG).show();
                logoutUser();
            } else {
                // Find the position of the active user
                while (i < c) {
                    if (utenzeAdapter.getItem(i) != null) {
                        if (utenza != null && utenzeAdapter.getItem(i).getAppCode().equals(utenza.getAppCode())) {
                            break;
                        }
                    }

                    i++;
                }
                // Copying the active account into Pref is what later requests and sections read,
                // so this must happen before any of them run.
                if (utenza != null) {
                    pref.setLastUser(utenza.getUserCode());
                    pref.setAppCode(utenza.getAppCode());
                    pref.setDataSource(utenza.getDataSource());
                    pref.setUtUtent(utenza.getUtutent());

                    textTopUser.setText(pref.getUtUtent());
                    textTopAppCode.setText(Html.fromHtml(getResources().getString(R.string.drawer_appcodehead_text) + " <b><font color='#333333'>" + pref.getAppCode() + "</font></b>"));
                    textTopUserCode.setText(Html.fromHtml(getResources().getString(R.string.drawer_usercodehead_text) + " <b><font color='#333333'>" + pref.getLastUser() + "</font></b>"));
                    utenzeLister.setItemChecked(i, true);
                }

                // The add-account listener is only attached when the list loaded; the dialog uses
                // the platform FragmentManager like the rest of this screen.
                addUtenza.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NuovaUtenzaDialog diag = new NuovaUtenzaDialog();
                        diag.show(getFragmentManager(), "newutenza");
                    }
                });
            }
        }
    }

    /**
     * Switches the active account: InnerDb first, so a later setUtenzeLister finds the same active
     * row, then Pref and the header. It pops the top back-stack entry and reopens home, and
     * selectItem pops once more before adding home.
     */
    private void selectUtenza(Utenza utenza) {
        innerDb.activateUser(utenza.getAppCode(), utenza.getUserCode());
        pref.setLastUser(utenza.getUserCode());
        pref.setAppCode(utenza.getAppCode());
        pref.setDataSource(utenza.getDataSource());
        pref.setUtUtent(utenza.getUtutent());

        textTopUser.setText(pref.getUtUtent());
        textTopAppCode.setText(Html.fromHtml(getResources().getString(R.string.drawer_appcodehead_text) + " <b><font color='#333333'>" + pref.getAppCode() + "</font></b>"));
        textTopUserCode.setText(Html.fromHtml(getResources().getString(R.string.drawer_usercodehead_text) + " <b><font color='#333333'>" + pref.getLastUser() + "</font></b>"));
        Toast.makeText(this, "Selezionato: " + pref.getUtUtent(), Toast.LENGTH_SHORT).show();
        FragmentManager fragmentManager = getFragmentManager();

        // Pop the last back stack entry
        fragmentManager.popBackStackImmediate();
        selectItem(0);
    }

    /**
     * Positions 0 to 4 build a section fragment with a tag; 5 shows the credits dialog and 6
     * starts logout, both returning before the back stack is touched. Any other value falls back
     * to home. Each fragment change pops the top entry and pushes the new one, so navigation done
     * only through this method keeps the stack at one entry.
     */
    private void selectItem(int position) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        String tag = "";
        FragmentManager fragmentManager = getFragmentManager();
        if (position == 0) {
            fragment = new HomeFragment();
            tag = "home";
        } else if(position == 1) {
            fragment = new ContractInformationFragment();
            tag = "contractinformation";
        } else if(position == 2) {
            fragment = new BolletteFragment();
            tag = "bollette";
        } else if(position == 3) {
            fragment = new AutoletturaFragment();
            tag = "autolettura";
        } else if(position == 4) {
            fragment = new ContactsFragment();
            tag = "contacts";
        } else if(position == 5) {
            launchCreditsDialog();
            mDrawerLayout.closeDrawer(mDraw);
            return;
        } else if(position == 6) {
            logoutUser();
            return;
        } else {
            tag = "home";
            fragment = new HomeFragment();
        }
        // Drops the previous section's entry instead of stacking it, so back from a section does
        // not walk through earlier sections.
        fragmentManager.popBackStackImmediate();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).addToBackStack(tag).commit();
        // Runs the commit now so the fragment is attached at once, for example so onBackPressed
        // can find "home" by tag right after.
        fragmentManager.executePendingTransactions();
        // update selected item, then close the drawer
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDraw);
    }

    private void launchCreditsDialog() {
        CreditsDialog crd = new CreditsDialog();
        crd.show(getFragmentManager(), "Credits");
    }

    /**
     * Opens the error report screen and finishes this one, so back does not return here.
     */
    private void test() {
        Intent i = new Intent(MainActivity.this, ErrorReportActivity.class);
        startActivity(i);
        finish();
    }

    // NAVIGATION DRAWER

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem item = menu.findItem(R.id.badge);
        MenuItemCompat.setActionView(item, R.layout.action_bar_notification_icon);
        // A custom action view takes the clicks itself, so they are forwarded to
        // onOptionsItemSelected to reach the badge branch.
        item.getActionView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });
        // Looked up again on every rebuild because the action view is recreated each time; the
        // count comes from Helper.
        notifCount = (TextView) MenuItemCompat.getActionView(item).findViewById(R.id.hotlist_hot);
        updateHotCount(Helper.getNoticeCount());

        MenuItem errorContract = menu.findItem(R.id.missing_information);
        // Each change of needContractInformation is followed by invalidateOptionsMenu, which
        // brings the new value here.
        errorContract.setVisible(needContractInformation);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Posts to the UI thread so it can be called from any thread. Zero hides the badge with
     * INVISIBLE, which keeps its space; 3 shows the text "3".
     */
    public void updateHotCount(final int new_hot_number) {
        if (notifCount == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (new_hot_number == 0) {
                    notifCount.setVisibility(View.INVISIBLE);
                } else {
                    notifCount.setVisibility(View.VISIBLE);
                    notifCount.setText(Integer.toString(new_hot_number));
                }
            }
        });
    }

    /**
     * The count argument is not read; rebuilding the menu makes onCreateOptionsMenu fetch
     * Helper.getNoticeCount again.
     */
    private void setNotifCount(int count) {
        invalidateOptionsMenu();
    }

    /**
     * Single entry point for the badge: opens the notice popup when closed and closes it when
     * open.
     */
    private void toggleMainNoticer() {
        if (mainNoticer.isShowing()) {
            mainNoticer.dismissMainNoticer();
        } else {
            mainNoticer.mainNoticerShow();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        if (item.getItemId() == R.id.badge) {
            toggleMainNoticer();
        } else if (item.getItemId() == R.id.missing_information) {
            // The warning item opens the contract section, row 1 of the drawer.
            selectItem(1);
        }
        return super.onOptionsItemSelected(item);
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The drawer row position goes straight to selectItem, so row order and its branches
            // must stay aligned.
            selectItem(position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    // END NAVIGATION DRAWER

    private void logoutUser() {
        // Nothing local is cleared here; the database is wiped and splash opened only when the
        // logout.response broadcast reports success.
        HashMap<String, String> hm = pref.getMainInformationHashMap();
        hm.put("action", "logOut");
        Connection db = new Connection(hm, "MainControl.php", "logout", this);
        db.go();
    }

    /**
     * Routes through setNotifCount, which rebuilds the menu and reads the stored count again
     * rather than forcing zero.
     */
    private void resetNotifCount() {
        setNotifCount(0);
    }

    @SuppressLint("NewApi")
    private void checkPermissionsGrants() {
        // Runtime permissions start after LOLLIPOP_MR1. The request goes out if any of the three
        // checked permissions is missing, and asks for four in one call;
        // onRequestPermissionsResult reads the answers by the same array order under the same
        // request code.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)) != PackageManager.PERMISSION_GRANTED ||
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) != PackageManager.PERMISSION_GRANTED ||
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS}, 2003);
            }
        }
    }

    private void checkContractInformation() {
        // The check is run for the main account code, not the active one; its reply is handled by
        // the checkcontractinformation branch of the receiver.
        HashMap<String, String> hm = pref.getStandardInformationHashMap();
        hm.put("action", "checkContractInformation");
        hm.put("mainappcode", pref.getMainAppCode());

        Connection db = new Connection(hm, "MainControl.php", "checkContractInformation", this);
        db.go();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: open drawer, open notice popup, visible home, deeper
        // stack, else return to home.
        Log.d("PROWEBACK", "Calling on back pressed");
        FragmentManager fm;
        fm = getFragmentManager();
        // Read before any branch runs. Example: on the invoices section with one entry, home is
        // not visible and the count is 1, so home is reopened instead of leaving the app.
        int countFm = fm.getBackStackEntryCount();

        if (mDrawerLayout.isDrawerOpen(mDraw)) {
            mDrawerLayout.closeDrawer(mDraw);
        } else if (mainNoticer.isShowing()) {
            mainNoticer.dismissMainNoticer();
        } else if (fm.findFragmentByTag("home") != null && fm.findFragmentByTag("home").isVisible()) {
            finish();
        } else if (countFm >= 2) {
            fm.popBackStack();
        } else if (countFm < 2) {
            selectItem(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.resumeActivity();
        // The receiver is registered before any request below is sent, since local broadcasts sent
        // while no receiver listens are not kept.
        initLocalReceiver();
        // The token arrives asynchronously and raises the update flag in its callback, so the
        // check just below usually sees a flag set during an earlier resume.
        getCurrentToken();
        if (Helper.needGoogleIdUpdate() == true) {
            // Lancia API Google update
            HashMap<String, String> hm = pref.getMainInformationHashMap();
            hm.put("action", "updateUtIdGoogle");
            hm.put("utidgoogle", pref.getUtIdGoogle());
            Connection db = new Connection(hm, "MainControl.php", "updateUtIdGoogle", this);
            db.go();
        }


        setNotifCount(Helper.getNoticeCount());
        // Notice polling is keyed on the main account's app code, user and data source.
        LazyNoticeJob job = new LazyNoticeJob(pref.getMainAppCode(), pref.getMainUser(), pref.getMainDataSource(), this);
        job.scheduleNoticeCheck();
        checkContractInformation();
    }

    /**
     * On success the token is stored for upload; on failure only a warning is logged and the
     * stored id is left as it was.
     */
    private void getCurrentToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("CURRENTTOKEN", "FCM registration token failed", task.getException());
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
                sendTokenToServer(token);
                Log.d("CURRENTTOKEN", "TOKEN: " + (token != null ? "received" : "null"));
            }
        });
    }

    /**
     * Nothing is sent from here: the token is stored in Pref and the flag is raised so the next
     * onResume sends updateUtIdGoogle. The local Pref shadows the field but reads the same store
     * through this activity.
     */
    private void sendTokenToServer(String token) {
        Log.i("CURRENTTOKEN", "FireBase Registration Token received");

        Pref pref = new Pref(this);
        pref.storeUtIdGoogle(token);
        Helper.setNeedGoogleIdUpdate(true);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        switch (permsRequestCode) {
            case 2003:
                // An interrupted request answers with no results
                if (grantResults.length == 0) {
                    break;
                }

                // Indexes follow the request array: camera, phone state, storage write,
                // notifications; any single denial shows a message and closes the screen.
                boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean readPhoneAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean writeFileAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                boolean postnoticeAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;

                if (!cameraAccepted || !readPhoneAccepted || !writeFileAccepted || !postnoticeAccepted) {
                    Toast.makeText(this, (getResources().getString(R.string.splash_nopermission)), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Helper.pauseActivity();
        // Pairs with registration in onResume; replies that arrive while paused are not received
        // here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBR);
        Connection db = new Connection();
        // Requests go on while the user is away, for the sections' receivers still take their
        // replies. They stop when this screen closes, before the next one sends its own.
        if (isFinishing()) {
            db.haltAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // LOCAL BROADCASTS

    private void initLocalReceiver() {
        // One receiver dispatches on the intent action. Each reply branch reads the "result"
        // extra; "error" shows an error report with the server's errmsg added to the standard
        // information.
        mainBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Logout
                if (action.matches("it.proxima.prowebmobile.logout.response")) {
                    String responseResult = intent.getStringExtra("result");
                    if (responseResult.matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", MainActivity.this, error);
                        errorPop.show();
                    } else if (responseResult.matches("success")) {
                        // The database is cleared before leaving so the splash screen starts
                        // without saved accounts.
                        innerDb.clearDb();
                        goToSplashScreen();
                    }
                } else if (action.matches("it.proxima.prowebmobile.getnotices.response")) {
                    String responseResult = intent.getStringExtra("result");
                    if (responseResult.matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", MainActivity.this, error);
                        errorPop.show();
                    } else if (responseResult.matches("nonotices")) {
                        mainNoticer.setNoNotice();
                        Log.d("MainActivity", "Lista notifiche: NONOTICES");
                    } else if (responseResult.matches("success")) {
                        ArrayList<Notice> noticeList = (ArrayList<Notice>) intent.getSerializableExtra("noticelist");
                        Log.d("MainActivity", "Lista notifiche: " + noticeList);
                        // The list is applied only while the popup is open; otherwise it is
                        // dropped and the next open asks again.
                        if (mainNoticer.isShowing()) {
                            mainNoticer.setNoticeList(noticeList);
                        }
                    }
                } else if (action.matches("it.proxima.prowebmobile.checkcontractinformation.response")) {
                    // Controllo effettuato
                    boolean showErrorTriangle = false;
                    // The values compared are the literal strings "null" and "N/A". Birth date and
                    // city are always needed; VAT number when tipouten is "2", tax code otherwise.
                    // Example: tipouten "2", partitaiva "null", the rest filled gives true.
                    if (intent.getStringExtra("birthdate").matches("null") || intent.getStringExtra("birthdate").matches("N/A")) {
                        showErrorTriangle = true;
                    }
                    if (intent.getStringExtra("birthcity").matches("null")) {
                        showErrorTriangle = true;
                    }
                    if (intent.getStringExtra("partitaiva").matches("null") && intent.getStringExtra("tipouten").matches("2")) {
                        showErrorTriangle = true;
                    }
                    if (intent.getStringExtra("codicefiscale").matches("null") && !intent.getStringExtra("tipouten").matches("2")) {
                        showErrorTriangle = true;
                    }

                    // Both branches rebuild the menu so the warning item follows the latest check
                    // in either direction.
                    if (showErrorTriangle == true) {
                        needContractInformation = true;
                        invalidateOptionsMenu();
                    } else {
                        needContractInformation = false;
                        invalidateOptionsMenu();
                    }
                } else if (action.matches("it.proxima.prowebmobile.gotnewmessage")) {
                    //TODO: Vedere per mainnoticer di aggiornare le info
                    setNotifCount(Helper.getNoticeCount());
                } else if (action.matches("it.proxima.prowebmobile.resetnotifcount")) {
                    // TODO: Rimuovere quando riavvia
                    resetNotifCount();
                } else if (action.matches("it.proxima.prowebmobile.verifynewutenzaexist.response")) {
                    // Reply to a QR-based add request; the very* extras carry the account that was
                    // checked.
                    String responseResult = intent.getStringExtra("result");
                    if (responseResult.matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", MainActivity.this, error);
                        errorPop.show();
                    } else if (responseResult.matches("noexist")) {
                        Toast.makeText(MainActivity.this, "Utente non esistente. Si prega di riprovare", Toast.LENGTH_LONG).show();
                    } else if (responseResult.matches("existasmainuser")) {
                        PopIt pop = new PopIt("Azione non completata", "Non è stato possibile aggiungere l'utenza inserita poichè risulta registrata come utenza primaria", "red", MainActivity.this);
                        pop.show();
                    } else if (responseResult.matches("success")) {
                        // The local duplicate check runs even after the server accepts; on success
                        // the list is rebuilt, which also re-reads the active account.
                        if (!innerDb.userExist(intent.getStringExtra("veryappcode"), intent.getStringExtra("veryusercode"))) {
                            innerDb.addUser(intent.getStringExtra("veryappcode"), intent.getStringExtra("veryusercode"), intent.getStringExtra("verydatasource"), intent.getStringExtra("veryututent"));
                            setUtenzeLister();
                        } else {
                            Toast.makeText(MainActivity.this, "Utenza già registrata nell'applicazione", Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (action.matches("it.proxima.prowebmobile.qrresult.newutenza")) {
                    HashMap<String, String> hm;
                    // Expects usercode:appcode:datasource; fewer than three parts is rejected and
                    // extra parts are ignored. Example: "U1:A1:D1" sends veryusercode U1,
                    // veryappcode A1 and verydatasource D1.
                    String[] split = intent.getStringExtra("qrcode").split(":");
                    if (split.length < 3) {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_wrong_qrcode), Toast.LENGTH_LONG).show();
                        return;
                    }
                    hm = pref.getStandardInformationHashMap();
                    hm.put("action", "verifyNewUtenzaExist");
                    hm.put("veryusercode", split[0]);
                    hm.put("veryappcode", split[1]);
                    hm.put("verydatasource", split[2]);
                    // The answer returns as the verifynewutenzaexist.response broadcast handled
                    // above.
                    Connection db = new Connection(hm, "MainControl.php", "verifyNewUtenzaExist", MainActivity.this);
                    db.go();

                } else if (action.matches("it.proxima.prowebmobile.removeutenza.response")) {
                    String responseResult = intent.getStringExtra("result");
                    if (responseResult.matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", MainActivity.this, error);
                        errorPop.show();
                    } else if (responseResult.matches("success")) {

                        // The main account is read before the removal and then selected, so the
                        // screen moves to it.
                        Utenza utenza = innerDb.getUser(pref.getMainAppCode(), pref.getMainUser());

                        innerDb.removeUser(intent.getStringExtra("remappcode"), intent.getStringExtra("remusercode"));

                        // Selecting first makes the database's active account the main one before
                        // the list is rebuilt and searched for it.
                        selectUtenza(utenza);
                        setUtenzeLister();
                    }
                } else if (action.matches("it.proxima.prowebmobile.reporterror.response")) {
                    String responseResult = intent.getStringExtra("result");
                    if (responseResult.matches("error")) {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        ErrorReportPopIt errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", MainActivity.this, error);
                        errorPop.show();
                    } else if (responseResult.matches("success")) {
                        Toast.makeText(context, "Segnalazione errori inviata con successo", Toast.LENGTH_SHORT).show();
                    }
                } else if (action.matches("it.proxima.prowebmobile.connection.notavailable")) {
                    // With no connection the screen closes.
                    finish();
                }
            }
        };
        // Registered immediately so replies to requests sent later in onResume are received.
        restoreBroadCastIntents();
    }

    /**
     * The same receiver gets one filter per action; unregisterReceiver removes all of them at
     * once. A new action needs both a filter here and a branch in onReceive.
     */
    private void restoreBroadCastIntents() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.logout.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.getnotices.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.gotnewmessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.resetnotifcount"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.qrresult.newutenza"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.verifynewutenzaexist.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.removeutenza.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.connection.notavailable"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.reporterror.response"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.checkcontractinformation.response"));
    }

    /**
     * Finishing keeps back from returning to this screen after logout.
     */
    private void goToSplashScreen() {
        Intent i = new Intent(this, SplashScreenActivity.class);
        startActivity(i);
        finish();
    }
}
