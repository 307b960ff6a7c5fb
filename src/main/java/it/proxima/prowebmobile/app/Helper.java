/*
 * Process-wide static flags and a notice counter that callers set and read, together with
 * stateless utilities: formatting and strict checking of dd-MM-yyyy dates in the Italian locale,
 * an MD5 hex digest, a connectivity check, the pieces of the server URLs, sizing a ListView to its
 * rows, and loading or deleting photo files.
 */
package it.proxima.prowebmobile.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the activities, the fragments and the connection: the app-wide state
 * (visible activity, notice count, pending Google id update), dates, hashes and the server links.
 */
public class Helper {

    // Pattern of the dates written by DatePickerDialog and of the server's dates
    public static final String DATE_PATTERN = "dd-MM-yyyy";

    private static boolean activityVisible;
    private static int noticeCount;
    private static boolean googleIdUpdate;

    public static void resumeActivity() {
        activityVisible = true;
    }

    public static void pauseActivity() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static int getNoticeCount() {
        return noticeCount;
    }

    public static void setNoticeCount(int count) {
        noticeCount = count;
    }

    public static boolean needGoogleIdUpdate() {
        return googleIdUpdate;
    }

    public static void setNeedGoogleIdUpdate(boolean need) {
        googleIdUpdate = need;
    }

    public static String getDate(long millis, String pattern) {
        // Builds a new formatter on each call; with DATE_PATTERN, single-digit days and months are
        // zero-padded and the year has four digits.
        return new SimpleDateFormat(pattern, Locale.ITALY).format(new Date(millis));
    }

    /*
     * Etichetta della data di un avviso: "Oggi", "Ieri" oppure la data stessa
     */
    public static String getDateTagFormat(Context con, String date) {
        Calendar day = Calendar.getInstance();
        // Plain string comparison, so date has to match DATE_PATTERN exactly; any other text falls
        // through and is returned unchanged.
        if (date.equals(getDate(day.getTimeInMillis(), DATE_PATTERN))) {
            return "Oggi";
        }
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (date.equals(getDate(day.getTimeInMillis(), DATE_PATTERN))) {
            return "Ieri";
        }
        return date;
    }

    public static boolean isValidDate(String text) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ITALY);
        // Strict parsing rejects values such as day 32 or month 13 instead of rolling them into
        // the next month or year.
        sdf.setLenient(false);
        try {
            // Null gives false. The length check catches what parse lets through: parse ignores
            // trailing text and accepts a single-digit day or month, so only strings of exactly
            // ten characters pass.
            return text != null && text.length() == DATE_PATTERN.length() && sdf.parse(text) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            // Signum 1 keeps the number non-negative and %032x restores leading zeros, so the
            // result is always 32 lowercase hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static boolean isInternetAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False both when the service is missing and when no network is active.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /*
     * Servizio che restituisce l'indirizzo del server da anteporre a getDbLink()
     */
    public static String getRedirectIp() {
        return "http://" + BuildConfig.SERVER_HOST + ":8090/redirect/getip.php";
    }

    public static String getDbLink() {
        return "/prowebmobile/";
    }

    /*
     * Una ListView dentro una ScrollView mostra tutte le righe
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // Uses the list's current width, which is 0 before the first layout; UNSPECIFIED lets each
        // row take its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null forces a new view for each row, so every row is inflated and measured, and the
            // cost grows with the count.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so n rows add n-1 divider heights, e.g. 3 rows of 100 px
        // with 2 px dividers give 304; an empty adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static Bitmap getBitmapFromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static void deletePhoto(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
