/*
 * Backs a list of bills: each row shows a bill's invoice number, period, issue and due dates and
 * four euro amounts, plus a pay checkbox and a PDF button. Rows are drawn from filteredList, which
 * starts as the same list passed to the constructor and is replaced by ItemFilter when the host
 * switches between all bills and only those with something left to pay. Ticking a row flips that
 * bill's toBePayed flag and sends a local payment-request broadcast, and the PDF button broadcasts
 * the bill id and year. The count and total getters walk filteredList, so only the bills currently
 * shown take part in the selection.
 */
package it.proxima.prowebmobile.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BolletteAdapter extends ArrayAdapter<Bolletta> implements Filterable
{
    private Context context;
    /**
     * The full list given to the constructor. ItemFilter always builds its result from this list,
     * so switching the filter back brings hidden bills back; ArrayAdapter's clear and addAll edit
     * this same list object.
     */
    private ArrayList<Bolletta> bolletteList = null;
    private Pref pref;
    private int topayNum;
    private double toPayAm;
    /**
     * The rows actually shown; it is the same object as bolletteList until publishResults swaps in
     * a new filtered list.
     */
    private ArrayList<Bolletta> filteredList=null;
    private ItemFilter mFilter=new ItemFilter();

    public BolletteAdapter(Context context, int resourceId, ArrayList<Bolletta> bolletteList)
    {
        super(context, resourceId, bolletteList);
        this.context=context;
        this.bolletteList=bolletteList;
        filteredList=bolletteList;
        pref=new Pref(context);
    }

    /**
     * Overridden so the ListView sees only the filtered rows, not every bill held by the
     * ArrayAdapter.
     */
    public int getCount()
    {
        return filteredList.size();
    }

    public Bolletta getItem(int position)
    {
        return filteredList.get(position);
    }

    /**
     * The id is just the position, so it changes whenever the filter changes the shown rows.
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Reuses recycled row views through the Holder stored as the view tag, so inflating and the
     * findViewById lookups happen only for new rows; every field is then set again from the bill
     * at this position.
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.bolletta, parent, false);
            holder=new Holder();
            holder.mainLinear=(LinearLayout)convertView.findViewById(R.id.bolletta_main_linearLayout);
            holder.numeroFattura=(TextView)convertView.findViewById(R.id.bolletta_numfattura_textview);
            holder.periodo=(TextView)convertView.findViewById(R.id.bolletta_periodo_textview);
            holder.dataEmissione=(TextView)convertView.findViewById(R.id.bolletta_dataemissione_textview);
            holder.dataScadenza=(TextView)convertView.findViewById(R.id.bolletta_datascadenza_tetview);
            holder.totaleBolletta=(TextView)convertView.findViewById(R.id.bolletta_totalebolletta_textview);
            holder.aCredito=(TextView)convertView.findViewById(R.id.bolletta_acredito_textview);
            holder.aCreditoLabel=(TextView)convertView.findViewById(R.id.bolletta_acredito_label_textview);
            holder.pagato=(TextView)convertView.findViewById(R.id.bolletta_pagato_textview);
            holder.daPagare=(TextView)convertView.findViewById(R.id.bolletta_dapagare_textview);
            holder.tobePayed=(CheckBox)convertView.findViewById(R.id.bolletta_tobepayed_checkbox);
            holder.getPdf=(ImageView)convertView.findViewById(R.id.bolletta_getpdf_imageview);
            convertView.setTag(holder);
        }
        else
        {
            holder=(Holder)convertView.getTag();
        }
        final Bolletta row=filteredList.get(position);
        // Even positions get the white background and odd ones gray (row 0 white, row 1 gray);
        // positions count within the filtered list, so the stripes stay regular after filtering.
        if(position%2==0)
        {
            holder.mainLinear.setBackgroundResource(R.drawable.back_bolletta_white);
        }
        else
        {
            holder.mainLinear.setBackgroundResource(R.drawable.back_bolletta_gray);
        }
        // Each line is the label followed by the value in a colored font tag, built by
        // parseDescriptions and turned into styled text by Html.fromHtml.
        holder.numeroFattura.setText(Html.fromHtml(parseDescriptions(context.getResources().getString(R.string.bolletta_numfattura_text),row.getNumeroFattura(),"#ff6a00")));
        holder.periodo.setText(Html.fromHtml(parseDescriptions(context.getResources().getString(R.string.bolletta_periodo_text),row.getPeriodo()+" "+row.getAnno(),"#333333")));
        holder.dataEmissione.setText(Html.fromHtml(parseDescriptions(context.getResources().getString(R.string.bolletta_dataemissione_text),row.getDataEmissione(),"#333333")));
        holder.dataScadenza.setText(Html.fromHtml(parseDescriptions(context.getResources().getString(R.string.bolletta_datascadenza_text),row.getDataScadenza(),"#ff6a00")));
        holder.aCreditoLabel.setText(context.getResources().getString(R.string.bolletta_acredito_text));
        // Amounts use a decimal comma and two places, e.g. 12.5 becomes "12,50 €".
        holder.totaleBolletta.setText(parseNumbers(row.getTotaleBolletta())+" €");
        holder.aCredito.setText(parseNumbers(row.getAcredito())+" €");
        holder.pagato.setText(parseNumbers(row.getPagato())+" €");
        holder.daPagare.setText(parseNumbers(row.getDapagare())+" €");
        // matches needs the whole string to be "B". Both branches set visibility, enabled state
        // and text, because a recycled row may last have shown the other kind of bill.
        if(row.getTipoPagamento().matches("B"))
        {
            holder.tobePayed.setVisibility(View.VISIBLE);
            holder.tobePayed.setEnabled(false);
            holder.tobePayed.setText("Bolletta domiciliata\n a scadenza");
        }
        else
        {
            holder.tobePayed.setVisibility(View.GONE);
            holder.tobePayed.setEnabled(true);
            holder.tobePayed.setText("Paga questa bolletta");
        }
        // The checked state is set before the listener and the listener reacts only to clicks, so
        // restoring the state while binding sends no payment-request broadcast.
        holder.tobePayed.setChecked(row.toBePayed());
        holder.tobePayed.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips the bill's flag first, so the broadcast that follows is built from the new
                // count.
                filteredList.get(position).setToBePayed(!row.toBePayed());
                notifyPaymentRequest();
            }
        });
        holder.getPdf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent rcv=new Intent("it.proxima.prowebmobile.bolletta.getpdf");
                rcv.putExtra("idbolletta",row.getBlIdPro());
                rcv.putExtra("fotoanno",row.getAnno());
                LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
            }
        });
        return convertView;

    }

    @Override
    public Filter getFilter()
    {
        return mFilter;
    }

    /**
     * Sent after every tick change. "toggle" when no bill is left ticked (e.g. unticking the only
     * one gives count 0), otherwise "add"; BolletteFragment then closes, starts or refreshes its
     * action mode.
     */
    private void notifyPaymentRequest()
    {
        Intent rcv=new Intent("it.proxima.prowebmobile.bolletta.paymentrequest");
        rcv.putExtra("action", (getPayCount()<1) ? "toggle" : "add");
        LocalBroadcastManager.getInstance(context).sendBroadcast(rcv);
    }

    /**
     * Counts ticked bills among the shown rows only.
     */
    public int getPayCount()
    {
        int c=filteredList.size();
        int payCount=0;
        for(int i=0;i<c;i++)
        {
            if(filteredList.get(i).toBePayed())payCount++;
        }
        return payCount;
    }

    /**
     * Sums the amount still due of the ticked bills and returns it as a comma string, e.g. 10.5
     * and 4.25 give "14,75".
     */
    public String getPayAmount()
    {
        int c=filteredList.size();
        Double payamount=0.0;
        for(int i=0;i<c;i++)
        {
            Bolletta bolletta=filteredList.get(i);
            if(bolletta.toBePayed())
            {
                payamount+=bolletta.getDapagare();
            }
        }
        return parseNumbers(payamount);
    }

    /**
     * The same sum as a number rounded to two places.
     */
    public Double getPayAmountDouble()
    {
        int c=filteredList.size();
        Double payamount=0.0;
        for(int i=0;i<c;i++)
        {
            Bolletta bolletta=filteredList.get(i);
            if(bolletta.toBePayed())
            {
                payamount+=bolletta.getDapagare();
            }
        }
        return roundDouble(payamount);
    }

    private String parseDescriptions(String label, String value, String color)
    {
        // Only the value is HTML-escaped and the label is inserted as it is; String.valueOf turns
        // a null value into the text "null".
        String parsed=label+" <font color='"+color+"'>"+TextUtils.htmlEncode(String.valueOf(value))+"</font>";
        return parsed;
    }

    private Double roundDouble(Double number)
    {
        // The pattern has no grouping, so the output holds only digits and a decimal separator.
        DecimalFormat f=new DecimalFormat("0.00");
        // DecimalFormat uses the default locale, which may write a comma; swapping it for a point
        // lets Double.valueOf parse it, e.g. 14.756 gives "14,76" and then 14.76.
        return Double.valueOf(f.format(number).replace(',','.'));
    }

    private String parseNumbers(Double number)
    {
        DecimalFormat f=new DecimalFormat("0.00");
        // Swaps the point for a comma so the shown amount always has a decimal comma, whatever the
        // locale: 3 gives "3,00".
        return f.format(number).replace('.',',');
    }

    /**
     * Caches a row's child views so getView does not look them up again for recycled rows.
     */
    private class Holder
    {
        LinearLayout mainLinear;
        TextView numeroFattura;
        TextView periodo;
        TextView dataEmissione;
        TextView dataScadenza;
        TextView totaleBolletta;
        TextView aCredito;
        TextView aCreditoLabel;
        TextView pagato;
        TextView daPagare;
        CheckBox tobePayed;
        ImageView getPdf;

    }

    /**
     * Filter performs performFiltering off the main thread and then calls publishResults on the
     * main thread.
     */
    private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            String filterString = constraint.toString();
            FilterResults results = new FilterResults();
            final ArrayList<Bolletta> list = bolletteList;
            int count = list.size();
            final ArrayList<Bolletta> nlist = new ArrayList<Bolletta>(count);
            Bolletta dafiltrare;
            // "N" keeps every bill, otherwise only bills with an amount still to pay
            for (int i = 0; i < count; i++)
            {
                dafiltrare = list.get(i);
                // Any leftover of 0.001 or less, e.g. 0.0005, counts as paid; matches needs the
                // whole constraint to be "N", so any other string such as "Y" filters.
                if ((dafiltrare.getDapagare()>0.001)||(filterString.matches("N")))
                {
                    nlist.add(dafiltrare);
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // From here on filteredList is a separate list from bolletteList, and
            // notifyDataSetChanged redraws with the new rows.
            filteredList = (ArrayList<Bolletta>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the flags of the shown bills only, then redraws so the checkboxes update; bills
     * hidden by the filter keep their flags.
     */
    public void uncheckAll()
    {
        final int c=filteredList.size();
        for(int i=0;i<c;i++)
        {
            filteredList.get(i).setToBePayed(false);
        }
        notifyDataSetChanged();
    }

}
