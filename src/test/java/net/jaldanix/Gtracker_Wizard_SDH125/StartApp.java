/*
 * Repeats the tests' setup and then looks up the launcher activity from the package manager
 * instead of naming a class, so whatever the manifest marks as launcher is what starts. After the
 * startup progress dialog closes, it prints the screen's name, the Next button's state and text
 * colour, any alert with its visible buttons, and the latest toast.
 */
package net.jaldanix.Gtracker_Wizard_SDH125;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command, not a test (surefire runs it only when asked by name; see README): starts the
 * app under Robolectric with the stand-in NB-IoT server as Android's launcher does, the account
 * from -Demail and -Dpassword set as a login would set it, and prints what the entry screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // This host's Wi-Fi sees no access point.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        TestSupport.startWorkManager();
        // Missing properties give empty strings, the same values Common starts with.
        Common.szEmail = System.getProperty("email", "");
        Common.szPassword = System.getProperty("password", "");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed along so the activity receives it as it would from the
        // launcher.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.waitFor(() -> !TestSupport.busy());
        Button next = activity.findViewById(R.id.btnNext);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Next button: " + (next.isEnabled() ? "enabled" : "disabled")
                + ", text colour #" + Integer.toHexString(next.getCurrentTextColor()));
        AlertDialog dialog = TestSupport.alert();
        if (dialog != null) {
            StringBuilder line = new StringBuilder("Dialog: " + TestSupport.message(dialog));
            // Negative is checked before positive, which sets the print order. Hidden buttons are
            // skipped.
            for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button.getVisibility() == View.VISIBLE) line.append(" [").append(button.getText()).append(']');
            }
            System.out.println(line);
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
