/*
 * Shared helpers keep the tests repeatable under Robolectric. The server starts once per JVM, and
 * WorkManager is rebuilt for each test's application. waitFor polls the main looper because the
 * app's work runs on other threads and posts results back there. busy and alert inspect the
 * dialogs Robolectric has recorded as shown.
 */
package net.jaldanix.Gtracker_Wizard_SDH125;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.NbIotServer;

/** What the tests and the start command share. */
final class TestSupport {
    /** Starts the stand-in NB-IoT server at the port of the szServerURL resource. */
    static void startServer() throws Exception {
        try {
            // The data file path is resolved against the working directory. A second start fails
            // to bind the port already in use, and that failure is taken to mean the server is
            // already running.
            NbIotServer.main(new String[] {"8090", "stubs/nbiot-data.txt"});
        } catch (BindException alreadyRunning) {
            // An earlier test of this run started it.
        }
    }

    /**
     * Starts WorkManager as Android does at app start. Its instance and that of androidx.startup
     * live in static fields that outlive a test, so they are cleared first.
     */
    static void startWorkManager() throws Exception {
        // Clearing the delegate and both static instances makes the next getInstance build
        // WorkManager for the current test's application, not a previous one. Setting up
        // InitializationProvider then runs the androidx.startup initializers the way the manifest
        // would at app start.
        WorkManagerImpl.setDelegate(null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance");
        setStatic(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "net.jaldanix.Gtracker_Wizard_SDH125.androidx-startup");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper and then checks the condition. The 10 ms sleep lets
        // background threads make progress, giving roughly a thousand passes before the ten-second
        // limit.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** Whether a progress dialog is on screen. */
    static boolean busy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs stay in the shown list after they are dismissed, so only one still showing
            // counts.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** The newest alert on screen, or null. */
    static AlertDialog alert() {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps the last showing alert in the list, so a later one replaces an earlier one.
            if (dialog instanceof AlertDialog && dialog.isShowing()) found = (AlertDialog) dialog;
        }
        return found;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
