/*
 * Shows the user's bills with something still to pay and drives paying them and downloading their
 * PDFs. When the activity is created it registers one local BroadcastReceiver for six actions and
 * asks the server for the bills through Connection; the reply comes back as a broadcast that fills
 * BolletteAdapter or shows the no-bills text. Tick changes from the adapter open, refresh or close
 * a contextual action mode titled with the count and total, and transaction results clear the
 * ticks, show a popup and reload after success. PDF taps become a server check whose reply starts
 * a download or reports the file as missing.
 */
package it.proxima.prowebmobile.app;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BolletteFragment extends Fragment
{
    private ProgressBar pbar;
    private ListView bolletteLister;
    private TextView noBollette;
    private BolletteAdapter bolletteAdapter;
    private AppCompatActivity ac;
    private BroadcastReceiver mainBR;
    private Pref pref;
    private CheckBox filterCheck;
    /**
     * Amount text from the payment-token reply, kept so the transaction-result popup can show it;
     * until that reply arrives it is null and the popup shows "null".
     */
    private String toPayamount;
    /**
     * Null whenever no action mode is open; setActBarMode and onDestroyActionMode keep this true.
     */
    private ActionMode mActionMode;
    private ScrollView mainScroll;
    /**
     * Replaced by a new manager on each reply that says the PDF exists.
     */
    private DocsDownloadManager ddm;
    private static int REQUEST_CODE = 32167;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bollette, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Views are looked up here because getView() returns the view made in onCreateView by this
        // point.
        super.onActivityCreated(savedInstanceState);
        ac = (AppCompatActivity) getActivity();
        pref = new Pref(ac);
        pbar = (ProgressBar) getView().findViewById(R.id.bollette_progressbar);
        bolletteLister = (ListView)getView().findViewById(R.id.bollette_listview);
        mainScroll=(ScrollView)getView().findViewById(R.id.bollette_main_scrollview);
        // keep the outer scroll view from stealing touches while the list is being scrolled
        bolletteLister.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the list asks the scroll view not to intercept; ACTION_UP gives
                // interception back, and returning false leaves the touch to the ListView.
                mainScroll.requestDisallowInterceptTouchEvent(true);
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        mainScroll.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        filterCheck = (CheckBox) getView().findViewById(R.id.bollette_showonlytobepayed_checkbox);
        noBollette = (TextView) getView().findViewById(R.id.bollette_nobollette_textview);
        // Replies are received for as long as the view lives, also while the user is away
        initLocalReceiver();
        // Runs after the receiver is registered, so the reply to the bill request cannot arrive
        // unheard.
        initialize();
    }

    /**
     * Puts the screen back in its loading state, gives the list a fresh adapter over an empty list
     * and sends getBolletteDaPagare; the answer arrives as a broadcast handled in
     * initLocalReceiver. It runs again after a successful payment, which replaces the adapter and
     * its ticks.
     */
    private void initialize()
    {
        pbar.setVisibility(ProgressBar.VISIBLE);
        filterCheck.setVisibility(CheckBox.GONE);
        noBollette.setVisibility(TextView.GONE);
        bolletteAdapter = new BolletteAdapter(ac, R.layout.bolletta, new ArrayList<Bolletta>());
        bolletteLister.setAdapter(bolletteAdapter);
        filterCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Checked sends "Y", which keeps only bills with an amount still due; unchecked
                // sends "N", which shows them all.
                if (filterCheck.isChecked())
                {
                    bolletteAdapter.getFilter().filter("Y");
                } else
                {
                    bolletteAdapter.getFilter().filter("N");
                }
            }
        });
        HashMap<String, String> hm = pref.getStandardInformationHashMap();
        hm.put("action", "getBolletteDaPagare");
        Connection db = new Connection(hm, "MainControl.php", "getBolletteDaPagare", ac);
        db.go();
    }

    private void setNoBollette()
    {
        pbar.setVisibility(ProgressBar.GONE);
        filterCheck.setVisibility(CheckBox.GONE);
        noBollette.setVisibility(TextView.VISIBLE);
    }

    /**
     * clear and addAll edit the list given to the adapter in initialize, and notifyDataSetChanged
     * redraws. The no-bills text is not touched here because initialize has already hidden it.
     */
    private void setListaBollette(ArrayList<Bolletta> listaBollette)
    {
        pbar.setVisibility(ProgressBar.GONE);
        filterCheck.setVisibility(CheckBox.VISIBLE);
        bolletteAdapter.clear();
        bolletteAdapter.addAll(listaBollette);
        bolletteAdapter.notifyDataSetChanged();
    }

    /**
     * "toggle" starts a mode if none is open and otherwise finishes it; "add" starts one if none
     * is open and otherwise invalidates it so onPrepareActionMode redraws the title and total.
     * Ticking the first bill gives "add" and starts the mode, and unticking it gives "toggle" and
     * closes it. Any other action string is ignored.
     */
    private void setActBarMode(String action)
    {
        if (action.matches("toggle"))
        {
            if (mActionMode == null)
            {
                mActionMode = ac.startActionMode(new ActionBarCallBack());
            } else
            {
                mActionMode.finish();
            }
        } else if (action.matches("add"))
        {
            if (mActionMode == null)
            {
                mActionMode = ac.startActionMode(new ActionBarCallBack());
            } else
            {
                mActionMode.invalidate();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Undoes the registrations made while the view was set up, so a broadcast can no longer
        // reach views that have gone.
        LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);
    }

    class ActionBarCallBack implements ActionMode.Callback
    {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Pressing pay with nothing ticked only shows a toast. Every click returns false, so
            // none is marked as handled here.
            if (item.getItemId() == R.id.pay && bolletteAdapter.getPayCount()<1)
            {
                Toast.makeText(ac, "Selezionare almeno una bolletta da pagare", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Returning true lets the action mode start with the payment menu.
            mode.getMenuInflater().inflate(R.menu.payment, menu);
            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Closing the mode clears all ticks and nulls the field, so the next tick starts a new
            // mode, and the action bar hidden in onPrepareActionMode comes back.
            bolletteAdapter.uncheckAll();
            mActionMode = null;
            ac.getSupportActionBar().show();
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            ac.getSupportActionBar().hide();
            // The ending is "e" for more than one bill and "a" otherwise: 1 gives "Paga 1
            // bolletta", 3 gives "Paga 3 bollette". The subtitle uses the adapter's comma total.
            mode.setTitle("Paga "+bolletteAdapter.getPayCount()+" bollett"+((bolletteAdapter.getPayCount()>1) ? "e" : "a"));
            mode.setSubtitle("Totale: "+bolletteAdapter.getPayAmount()+" €");
            return false;
        }
    }

    private void getPdf(String idbolletta,String fotoanno)
    {
        // the pdf file name is the bill id left-padded with zeros to 12 digits
        String zeri="00000000000000"+idbolletta.trim();
        // e.g. id " 123 " is trimmed and padded to fourteen zeros plus "123", whose last 12
        // characters are "000000000123"; the year is the folder. An id longer than 12 characters
        // keeps only its last 12.
        String urlcompleta = "http://" + BuildConfig.SERVER_HOST + ":8090/PDF/"+fotoanno+"/"+zeri.substring(zeri.length()-12)+".pdf";
        String idbollettaformat=zeri.substring(zeri.length()-12);
        HashMap<String, String> hm = pref.getStandardInformationHashMap();
        hm.put("action","checkPdfExist");
        hm.put("pdfurl",urlcompleta);
        hm.put("idbolletta",idbolletta);
        hm.put("idbollettaformat",idbollettaformat);
        // The server is asked whether the file exists; the reply comes back as the checkpdfexist
        // broadcast.
        Connection db = new Connection(hm, "MainControl.php", "checkPdfExist", ac);
        db.go();
    }


    /**
     * One receiver serves every action and tells them apart by comparing the whole action string.
     */
    private void initLocalReceiver()
    {
        mainBR = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                ErrorReportPopIt errorPop;
                // Bill list reply: "error" shows the error popup with the standard information
                // plus errmsg, "success" fills the list from the serialized extra, and
                // "nobollette" shows the placeholder. Any other result leaves the progress bar
                // showing.
                if (action.matches("it.proxima.prowebmobile.getbollettedapagare.response"))
                {
                    final String responseResult = intent.getStringExtra("result");
                    if (responseResult.matches("error"))
                    {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ac, error);
                        errorPop.show();
                    } else if (responseResult.matches("success"))
                    {
                        ArrayList<Bolletta> listaBollette = (ArrayList<Bolletta>) intent.getSerializableExtra("listabollette");
                        setListaBollette(listaBollette);
                    } else if (responseResult.matches("nobollette"))
                    {
                        setNoBollette();
                    }
                } else if (action.matches("it.proxima.prowebmobile.bolletta.paymentrequest"))
                {
                    // Comes from the adapter's notifyPaymentRequest after each tick change.
                    setActBarMode(intent.getStringExtra("action"));
                } else if (action.matches("it.proxima.prowebmobile.getnewpaymenttoken.response"))
                {
                    if (intent.getStringExtra("result").matches("error"))
                    {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ac, error);
                        errorPop.show();
                    } else
                    {
                        // Only kept for the later transaction popup.
                        toPayamount = intent.getStringExtra("payamount");
                    }
                } else if (action.matches("it.proxima.prowebmobile.startnewtransaction.response"))
                {
                    final String responseResult = intent.getStringExtra("result");
                    // Ticks are cleared and the mode is closed before the result is checked, so
                    // every outcome leaves nothing selected; the bar is also shown directly for
                    // when no mode was open.
                    bolletteAdapter.uncheckAll();
                    if (mActionMode != null)
                    {
                        mActionMode.finish();
                    }
                    ac.getSupportActionBar().show();
                    if (responseResult.matches("error"))
                    {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ac, error);
                        errorPop.show();
                    } else if (responseResult.matches("success"))
                    {
                        // Server values go through htmlText because PopIt receives markup.
                        // initialize then reloads the bills so the paid ones update.
                        PopIt pop = new PopIt("Transazione completata!", "Id Transazione: <b>" + htmlText(intent.getStringExtra("transactionid")) + "</b><br><br>Il pagamento di<b> € " + htmlText(toPayamount) + " </b>è andato a buon fine. Ti sarà inviata la ricevuta tramite email.<br>Grazie per aver utilizzato i nostri servizi", "green", ac);
                        pop.show();
                        initialize();
                    } else if (responseResult.matches("failed"))
                    {
                        // A missing transaction id is shown as "Fallita".
                        PopIt pop = new PopIt("Transazione fallita!", "Id Transazione: " + ((intent.getStringExtra("transactionid") == null) ? "Fallita" : htmlText(intent.getStringExtra("transactionid"))) + "<br><br>Il pagamento di<b> € " + htmlText(toPayamount) + " non è stato eseguito.</b><br>La richiesta è stata respinta con il messaggio:<br> " + htmlText(intent.getStringExtra("failmessage")) + "<br>Si prega di verificare i dati inseriti per il pagamento e riprovare tra qualche minuto", "red", ac);
                        pop.show();
                    }
                }
                else if (action.matches("it.proxima.prowebmobile.bolletta.getpdf"))
                {
                    String idbolletta=intent.getStringExtra("idbolletta");
                    String fotoanno=intent.getStringExtra("fotoanno");
                    Log.d("ANNOFOTO",fotoanno);
                    // A PDF tap in the adapter arrives here with the bill id and year as extras.
                    getPdf(idbolletta, fotoanno);
                }
                else if (action.matches("it.proxima.prowebmobile.checkpdfexist.response"))
                {
                    // The PDF check reply: "error" shows the error popup, "exist" downloads the
                    // url sent back by the server, and any other result says the file is not
                    // available.
                    String result =intent.getStringExtra("result");
                    String pdf_url = intent.getStringExtra("pdfurl");
                    if (result.matches("error"))
                    {
                        HashMap<String, String> error = pref.getStandardInformationHashMap();
                        error.put("errmsg", intent.getStringExtra("errmsg"));
                        errorPop = new ErrorReportPopIt("Errore Riscontrato", "Non è stato possibile eseguire l'operazione a causa di un errore del server. Si prega di riprovare tra qualche minuto", "red", ac, error);
                        errorPop.show();
                    }
                    else if(result.matches("exist"))
                    {
                        ddm = new DocsDownloadManager(ac, "bolletta_evi_");
                        ddm.downloadPdfBolletta(pdf_url);
                        Log.d("Debug ProwebMobile","Pdf url: "+pdf_url);
                    }
                    else
                    {
                        Log.d("Debug ProwebMobile","Pdf url: "+pdf_url);
                        PopIt pop = new PopIt("File non disponibile", "Id Bolletta: <b>" + htmlText(intent.getStringExtra("idbolletta")) + "</b><br><br>Per questa bolletta non è disponibile il download in formato pdf", "green", ac);
                        pop.show();

                    }
                }
            }
        };
        // Registers the receiver right after it is built, so it is never registered while null.
        restoreBroadCastIntents();
    }

    private static String htmlText(String value)
    {
        // String.valueOf turns null into the text "null" instead of failing, and htmlEncode
        // escapes the characters that HTML treats as markup.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Registers the same receiver once per action with a one-action filter each. It is called only
     * from initLocalReceiver, once per view setup, and the single unregisterReceiver in
     * onDestroyView removes all six.
     */
    private void restoreBroadCastIntents()
    {
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.getbollettedapagare.response"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.bolletta.paymentrequest"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.getnewpaymenttoken.response"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.startnewtransaction.response"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.bolletta.getpdf"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobile.checkpdfexist.response"));
    }
}
