/*
 * Drives the wizard's entry screen under Robolectric against the NB-IoT server that TestSupport
 * starts. Each test sets the emulated scan results, location providers or network, then builds the
 * activity and waits for its progress dialog to close. It then checks the Next button, alerts,
 * scan broadcasts, stored device records and server registrations. Common's static fields outlive
 * a test, so reset clears them and rebuilds WorkManager first. The server keeps its registrations
 * for the whole run, so counts are compared against a value taken before the action.
 */
package net.jaldanix.Gtracker_Wizard_SDH125;

import static net.jaldanix.Gtracker_Wizard_SDH125.TestSupport.alert;
import static net.jaldanix.Gtracker_Wizard_SDH125.TestSupport.busy;
import static net.jaldanix.Gtracker_Wizard_SDH125.TestSupport.message;
import static net.jaldanix.Gtracker_Wizard_SDH125.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;

import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.NbIotServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteReminderFirstActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void reset() throws Exception {
        // Robolectric gives each test a new application, so a WifiManager cached by an earlier
        // test would miss the results set below.
        Common.m_WifiManager = null;
        Common.m_DeviceAPlist = new ArrayList<>();
        // With no arguments, the scan starts empty unless a test sets its own results.
        setScanResults();
        TestSupport.startWorkManager();
    }

    private void setScanResults(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Only SSID is filled, because GetWifiAPList reads nothing else.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    private void setLocation(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private RemoteReminderFirstActivity start() throws Exception {
        // setup() takes the activity through create, start and resume, which begins the screen's
        // startup work. waitFor then runs the main looper until no progress dialog is showing.
        RemoteReminderFirstActivity activity = Robolectric.buildActivity(RemoteReminderFirstActivity.class).setup().get();
        waitFor(() -> !busy());
        return activity;
    }

    @Test
    public void startEnablesNextAndFindsTheDeviceAPs() throws Exception {
        setLocation(true);
        setScanResults("HomeWiFi", "SDH125_4E01");
        Button next = start().findViewById(R.id.btnNext);
        assertTrue(next.isEnabled());
        assertEquals(Color.WHITE, next.getCurrentTextColor());
        // The AP scan runs on its own thread with a sleep, so the list is polled instead of read
        // right away.
        waitFor(() -> Common.m_DeviceAPlist.size() == 1);
        assertEquals("SDH125_4E01", Common.m_DeviceAPlist.get(0).SSID);
    }

    @Test
    public void startWithoutANetworkStillEndsTheProgressDialog() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // This test passes if start returns, because waitFor fails after ten seconds if the
        // progress dialog never closes.
        start();
    }

    @Test
    public void nextWithLocationOffAsksForIt() throws Exception {
        setLocation(false);
        Button next = start().findViewById(R.id.btnNext);
        next.performClick();
        assertEquals("請開啟定位服務", message(alert()));
        // The button must stay enabled so the user can try again after turning location on.
        assertTrue(next.isEnabled());
    }

    @Test
    public void nextWithADeviceAPOpensTheNextScreen() throws Exception {
        setLocation(true);
        setScanResults("SDH125_4E01");
        RemoteReminderFirstActivity activity = start();
        activity.findViewById(R.id.btnNext).performClick();
        waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteReminderActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check, since 0 is expected.
        assertEquals(0, intent.getIntExtra("IsFriendDevice_EXTRA", -1));
    }

    @Test
    public void nextWithoutADeviceAPSaysNoneFound() throws Exception {
        setLocation(true);
        setScanResults("HomeWiFi");
        RemoteReminderFirstActivity activity = start();
        Button next = activity.findViewById(R.id.btnNext);
        next.performClick();
        // The button comes back enabled once the search gives up, which is when the alert can be
        // read.
        waitFor(next::isEnabled);
        assertTrue(message(alert()).startsWith("找不到設備"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scanBroadcastRefreshesTheListOnlyWhenUpdated() throws Exception {
        setLocation(false);
        start();
        setScanResults("SDH125_4E01");
        // The same Intent is sent twice, and putExtra overwrites the flag each time. The first
        // broadcast reports no update and must leave the list empty; the second must refresh it.
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        app.sendBroadcast(scanned.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        // Idling delivers the broadcast to the receiver before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Common.m_DeviceAPlist.size());
        app.sendBroadcast(scanned.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        waitFor(() -> Common.m_DeviceAPlist.size() == 1);
    }

    /**
     * The account is set before start so the screen offers auto-add. The positive button starts
     * the add, which ends in a toast on success or failure alike.
     */
    private RemoteReminderFirstActivity answerYesToAutoAdd(String email, String password) throws Exception {
        Common.szEmail = email;
        Common.szPassword = password;
        RemoteReminderFirstActivity activity = start();
        assertEquals("是否要自動加入之前設定的設備?", message(alert()));
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void autoAddStoresTheTrackersAndRegistersTheirWarnings() throws Exception {
        // The server's registrations carry over from earlier tests, so the count is taken first.
        int before = NbIotServer.registrations.size();
        RemoteReminderFirstActivity activity = answerYesToAutoAdd("demo@example.com", "demo1234");
        assertEquals("設備加入完成!", ShadowToast.getTextOfLatestToast());
        SharedPreferences list = app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
        // Each device is stored in server order under QRCodeData1, QRCodeData2 and so on, as one
        // comma-joined record of type, code 7, MAC, name, id and account.
        assertEquals(2, list.getAll().size());
        assertEquals("0,Device Type:Tracker,Type Code:7,MAC:0A1B2C3D4E01,DeviceName:Tracker-A,DeviceID:D1001,userid:demo@example.com",
                list.getString("QRCodeData1", null));
        assertEquals("0,Device Type:Tracker,Type Code:7,MAC:0A1B2C3D4E02,DeviceName:Tracker-B,DeviceID:D1002,userid:demo@example.com",
                list.getString("QRCodeData2", null));
        // Reads the phone MAC the same way the app does, from the emulated WifiManager.
        String phone = Common.GetphoneMac();
        assertTrue(NbIotServer.registrations.contains(phone + " <- 0A1B2C3D4E01 (Tracker-A)"));
        assertTrue(NbIotServer.registrations.contains(phone + " <- 0A1B2C3D4E02 (Tracker-B)"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly one entry shows the job was enqueued under its unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ResetWarnsAlerm").get().size());
        // WorkManager runs the job at once, which registers both again.
        waitFor(() -> NbIotServer.registrations.size() == before + 4);
    }

    @Test
    public void autoAddWithAWrongPasswordStoresNothing() throws Exception {
        // The server answers a wrong password with 403, which NbIot raises as an IOException. The
        // screen reports failure, stores nothing and stays open.
        RemoteReminderFirstActivity activity = answerYesToAutoAdd("demo@example.com", "wrong");
        assertEquals("設備加入失敗!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE).getAll().size());
        assertFalse(activity.isFinishing());
    }
}
