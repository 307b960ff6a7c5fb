/*
 * Catches any exception that reaches a thread with no other handler and turns its stack trace and
 * the device's build details into one report string. It hands that string to ErrorReportActivity
 * as the "error" extra and then ends the process. The handler keeps the Activity it was built with
 * and uses it only to start that report screen.
 */
package it.proxima.prowebmobile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler{

    private final Activity myContext;
    /**
     * Lines of the report are joined with HTML break tags rather than newline characters.
     */
    private final String LINE_SEPARATOR = "<br>";

    public ExceptionHandler(Activity context){
        myContext = context;
    }

    public void uncaughtException(Thread thread, Throwable exception){
        StringWriter stackTrace = new StringWriter();
        // printStackTrace into a StringWriter captures the whole trace, causes included, as text.
        exception.printStackTrace(new PrintWriter(stackTrace));
        String errorCause = stackTrace.toString();

        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String id = Build.ID;
        String product = Build.PRODUCT;
        String sdk = Build.VERSION.SDK;
        String release = Build.VERSION.RELEASE;
        String incremental = Build.VERSION.INCREMENTAL;

        Intent intent = new Intent(myContext, ErrorReportActivity.class);
        intent.putExtra("error",
                "************ CAUSE OF ERROR ************" + LINE_SEPARATOR + LINE_SEPARATOR
                + errorCause + LINE_SEPARATOR
                + "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR +
                "Brand: " + brand + LINE_SEPARATOR +
                "Device: " + device + LINE_SEPARATOR +
                "Model: " + model + LINE_SEPARATOR +
                "Id: " + id + LINE_SEPARATOR +
                "Product: " + product + LINE_SEPARATOR +
                LINE_SEPARATOR
                + "************ FIRMWARE ************" + LINE_SEPARATOR +
                "SDK: " + sdk + LINE_SEPARATOR +
                "Release: " + release + LINE_SEPARATOR +
                "Incremental: " + incremental + LINE_SEPARATOR
        );
        myContext.startActivity(intent);

        // The report activity is launched first, and only then is the crashed process ended, so it
        // does not carry on in a broken state.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

}
