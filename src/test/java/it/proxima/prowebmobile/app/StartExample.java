/*
 * Starts SplashScreenActivity with the package's launch intent and then replays each activity the
 * current one starts, building it with Robolectric. The chain stops at the first activity that
 * starts nothing, and the test prints the visible text of that last screen.
 */
package it.proxima.prowebmobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: launches the manifest's launcher activity as the phone does, follows the activities
 * it starts, and prints the screen it reaches. Run alone with: mvn test -Dtest=StartExample
 */
public class StartExample extends AppTest {

    @Test
    public void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent only travels as the activity's intent, and the class to build is named
        // here directly.
        Activity current = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        System.out.println("started " + current.getClass().getSimpleName());
        Intent next;
        // getNextStartedActivity consumes the intent it returns, so each pass moves one step along
        // the chain and stops when the current activity started nothing.
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            current = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
            System.out.println("-> " + current.getClass().getSimpleName());
        }
        System.out.println("Screen of " + current.getClass().getSimpleName() + ":");
        print(current.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE, GONE or INVISIBLE, is skipped together with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their text prints as well, and empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
