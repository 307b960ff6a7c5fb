/*
 * Binds a list of Notice objects to the notice row layout. getView reuses recycled rows through a
 * Holder stored in the view tag, colours rows alternately, formats the date-time, and shows or
 * hides a contact footer. Tapping a footer icon opens a mail chooser or the dialler for that row's
 * contact, started from the adapter's context.
 */
package it.proxima.prowebmobile.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class NoticeAdapter extends ArrayAdapter<Notice> {

    private Context context;
    private ArrayList<Notice> noticeList;
    private Pref pref;


    /**
     * context must be an Activity: it is used to start the mail and dial activities.
     */
    public NoticeAdapter(Context context, int resource,
                            ArrayList<Notice> objects) {
        super(context, resource, objects);
        this.context = context;
        this.noticeList = objects;

        this.pref = new Pref(context);
    }

    private class Holder {

        LinearLayout mainLinear;
        LinearLayout footerLinear;

        TextView causaleMsg;
        TextView dataOraMsg;
        TextView testoMsg;
        TextView contattoMsg;
        ImageView contattoMail;
        ImageView contattoPhone;

        TextView reply;
        ImageView trashNotice;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Holder holder;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated and its views are looked up once; a recycled row gets its Holder
        // back from the tag, so findViewById is not repeated.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.notice, parent, false);
            holder = new Holder();

            holder.mainLinear = (LinearLayout) convertView.findViewById(R.id.notice_main_linearlayout);
            holder.footerLinear = (LinearLayout) convertView.findViewById(R.id.notice_footer_linearlayout);
            holder.dataOraMsg = (TextView) convertView.findViewById(R.id.notice_header_datetime_textview);
            holder.testoMsg = (TextView) convertView.findViewById(R.id.notice_body_message_textview);
            holder.contattoMsg = (TextView) convertView.findViewById(R.id.notice_footer_contact_textview);
            holder.contattoMail = (ImageView) convertView.findViewById(R.id.notice_footer_email_imageview);
            holder.contattoPhone = (ImageView) convertView.findViewById(R.id.notice_footer_phone_imageview);

            convertView.setTag(holder);

        } else {

            holder = (Holder) convertView.getTag();
        }

        final Notice row = noticeList.get(position);

        // Even positions get the white background and odd ones the grey, so row 0 is white and row
        // 1 grey. It is set on every bind because a recycled row keeps its old background.
        if (position % 2 == 0) {
            holder.mainLinear.setBackgroundResource(R.drawable.back_white_soft_noborder_default);

        } else {
            holder.mainLinear.setBackgroundResource(R.drawable.back_grey_soft_noborder_default);

        }

        holder.dataOraMsg.setText(Html.fromHtml(parseDateTimeString(row.getDataMsg())));
        holder.testoMsg.setText(row.getTestoMsg());
        holder.contattoMsg.setText(row.getContattoMsg());

        // The footer is hidden when the contact is null, the literal text "null", or empty.
        if (row.getContattoMsg()==null||row.getContattoMsg().matches("null")||row.getContattoMsg().matches("")){
            holder.footerLinear.setVisibility(View.GONE);

        } else{

            holder.footerLinear.setVisibility(View.VISIBLE);
            // A contact containing "@" shows only the mail icon; any other contact shows only the
            // phone icon.
            holder.contattoPhone.setVisibility(row.getContattoMsg().contains("@")?View.GONE:View.VISIBLE);
            holder.contattoMail.setVisibility(row.getContattoMsg().contains("@")?View.VISIBLE:View.GONE);

        }

        // Listeners are set again on every bind, so a recycled row's icons act on the current row
        // and not on the one it showed before.
        holder.contattoMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + row.getContattoMsg())); // only email apps should handle this

                context.startActivity(Intent.createChooser(intent,"Send Email"));

            }
        });

        holder.contattoPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+row.getContattoMsg()));
                context.startActivity(intent);
            }
        });


        return convertView;
    }

    /**
     * Expects a date and a time separated by a space. A string with no space throws
     * ArrayIndexOutOfBoundsException at split[1], and anything after a second space is dropped.
     * For input "D T" the result is Helper.getDateTagFormat(context, "D"), then the
     * notice_datetime_divider string, then " <b>T</b>"; getView renders this with the time in
     * bold.
     */
    private String parseDateTimeString(String datetime){


        String[] split = datetime.split(" ");

        String parsed = Helper.getDateTagFormat(context,split[0])+
                context.getResources().getString(R.string.notice_datetime_divider)+
                " <b>"+split[1]+"</b>";

        return parsed;

    }

}
