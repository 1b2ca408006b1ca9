/*
 * Holds process-wide static state and helpers for the wizard's screens and its background job. A
 * lazily cached WifiManager drives device-AP scans, and their filtered results replace
 * m_DeviceAPlist. A shared NbIot client registers device warnings, fetching an access token first
 * when none is held. A unique periodic WorkManager job repeats that registration. Every helper
 * dereferences m_context, so it must be set before the first call or the call fails with a
 * NullPointerException.
 */
package net.jaldanix.Gtracker_Wizard_SDH125;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * State and helpers shared by the wizard's screens and its background job. Calls that need a
 * Context go through m_context.
 */
public class Common {
    public static Context m_context;
    public static RemoteReminderFirstActivity m_RemoteReminderFirstActivity;
    /**
     * Filled on first use by GetWifiManager. The tests set it back to null because Robolectric
     * gives each test a new application, and a cached service would not see that test's scan
     * results.
     */
    public static WifiManager m_WifiManager;
    public static String m_szContents = "";
    public static boolean m_bFirst = false;
    // The account; a login outside this code sets it.
    public static String szEmail = "";
    public static String szPassword = "";
    /**
     * Empty means no token yet. SetWarns fetches one in that case, and NbIot adds the
     * Authorization header only when this is not empty.
     */
    public static String m_AccessToken = "";
    public static String m_szphonemac = "";
    public static Map<String, ?> m_szQRCodeDataList = new HashMap<>();
    // The device APs found by the last scan.
    public static List<ScanResult> m_DeviceAPlist = new ArrayList<>();
    /**
     * Starts as an unstarted Thread, and each ScanDeviceAP call replaces it with a new one.
     */
    public static Thread m_Thread_ScanDeiceAP = new Thread();
    /**
     * Shared NbIot client. NbIot holds no fields, so the token lives only in m_AccessToken.
     */
    public static NbIot nbIot = new NbIot();
    public static final String[] PERMISSIONS_ALL = {
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Manifest.permission.RECEIVE_BOOT_COMPLETED};

    private static WifiManager GetWifiManager() {
        if (m_WifiManager == null) m_WifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        return m_WifiManager;
    }

    public static boolean isNetworkAvailable() {
        // getActiveNetworkInfo gives null when no network is active, and that counts as
        // unavailable. A network that exists but is not yet connected also gives false.
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void WriteLog(String szFunction, String szTag, String szMessage) {
        Log.d(szTag, szFunction + ": " + szMessage);
    }

    /**
     * Starts a Wi-Fi scan, waits ms milliseconds, then keeps the device APs in m_DeviceAPlist. Off
     * the UI thread it returns when that is done; on the UI thread it returns at once.
     */
    public static void ScanDeviceAP(final int ms) {
        // Each call starts a new thread and does not stop the previous one. Overlapping scans each
        // assign m_DeviceAPlist, so the last one to finish wins.
        m_Thread_ScanDeiceAP = new Thread(new Runnable() {
            public void run() {
                try {
                    // startScan only requests a scan. The fixed sleep gives results time to
                    // arrive, and GetWifiAPList then reads whatever results the system holds at
                    // that moment.
                    GetWifiManager().startScan();
                    Thread.sleep(ms);
                    GetWifiAPList();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        m_Thread_ScanDeiceAP.start();
        // Joining on the main thread would freeze the UI for ms milliseconds. Off the main thread,
        // the join makes the call synchronous, so callers can read m_DeviceAPlist right after it
        // returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                m_Thread_ScanDeiceAP.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** Keeps the scan results whose SSID begins with the device's AP prefix. */
    public static void GetWifiAPList() {
        String szPrefix = m_context.getString(R.string.szDeviceAPPrefix);
        List<ScanResult> list = new ArrayList<>();
        // Only the SSID is tested. In the tests, a scan that returns "HomeWiFi" and "SDH125_4E01"
        // leaves just "SDH125_4E01".
        for (ScanResult result : GetWifiManager().getScanResults()) {
            if (result.SSID != null && result.SSID.startsWith(szPrefix)) list.add(result);
        }
        // The list is filled locally and assigned once it is complete, rather than being cleared
        // and refilled in place while others may read it.
        m_DeviceAPlist = list;
    }

    public static String GetphoneMac() {
        return GetWifiManager().getConnectionInfo().getMacAddress();
    }

    /** Registers on the server that this phone gets the device's warnings; a failure throws. */
    public static void SetWarns(String szDeviceName, String szPhoneMac, String szDeviceMac, String szExtra) throws Exception {
        // A stored token is reused as is; a new one is fetched only while the field is empty.
        if (m_AccessToken.equals("")) m_AccessToken = nbIot.get_access_token();
        // An IOException from either call, such as one raised for a non-200 reply, passes straight
        // to the caller.
        nbIot.set_warns(szDeviceName, szPhoneMac, szDeviceMac, szExtra);
    }

    /** Schedules ResetWarnsAlerm, which registers the stored devices' warnings again. */
    public static void SetDevicesCallback() {
        // MIN_PERIODIC_INTERVAL_MILLIS is WorkManager's shortest allowed period, fifteen minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ResetWarnsAlerm.class,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build();
        // KEEP leaves an existing job with this name untouched, so repeated calls neither add a
        // second job nor restart the schedule. The tests expect exactly one work entry.
        WorkManager.getInstance(m_context).enqueueUniquePeriodicWork("ResetWarnsAlerm", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static boolean IsNumber(String s) {
        // Needs at least one ASCII digit and nothing else. "007" passes, while "", "-1" and "1.5"
        // fail. null gives false instead of throwing.
        return s != null && s.matches("[0-9]+");
    }

    public static String GetDeviceType(int iTypeCode) {
        return iTypeCode == 7 ? "Tracker" : "";
    }

    public static int GetTypeCode(String szDeviceType) {
        // Reverses GetDeviceType: "Tracker" gives 7, and any other text, including null, gives 0.
        // So code 0 maps to "" and "" maps back to 0.
        return "Tracker".equals(szDeviceType) ? 7 : 0;
    }
}
