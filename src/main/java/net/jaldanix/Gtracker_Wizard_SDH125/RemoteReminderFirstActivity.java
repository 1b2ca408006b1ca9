/*
 * Entry screen of the tracker setup flow. On creation it publishes itself through Common,
 * registers for Wi-Fi scan results and requests permissions. If no device records are saved yet,
 * it offers to import the account's trackers from the server into the "QRCodeList" preferences.
 * Each background job runs with a ShowProgressDialog that is tied to it by the m_WaitProcess flag:
 * the caller sets the flag, the dialog task polls until it clears, and the worker clears it when
 * done. The Next button makes sure a device access-point scan has run, then opens
 * RemoteReminderActivity if any device was found.
 */
package net.jaldanix.Gtracker_Wizard_SDH125;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteReminderFirstActivity extends AppCompatActivity {
    /**
     * Self-references for use inside anonymous Runnables and listeners, where a plain this would
     * name the inner object.
     */
    private RemoteReminderFirstActivity m_RemoteReminderFirstActivity = this;
    protected ShowProgressDialog m_ShowProgressDialog; //進度條
    /**
     * Handshake flag between worker threads and ShowProgressDialog. It must be true before a
     * dialog task starts, and must end false on every path, or the dialog stays up.
     */
    private boolean m_WaitProcess = false;
    private Context m_this = this;
    private final Object m_lock = new Object();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published through Common statics so other code can reach this screen and an application
        // context. onDestroy clears the activity reference again.
        Common.m_RemoteReminderFirstActivity=this;
        Common.m_context=getApplicationContext();
        setContentView(R.layout.activity_remotereminder_first);
        SetAllPermission();
        //註冊WIFI網路變化的Listener
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Paired with unregisterReceiver in onDestroy. Scan results arrive through
        // mwifiScanReceiver while the screen exists.
        registerReceiver(mwifiScanReceiver,iFilter);
        // Its boolean result is not used here. It only decides whether to show the import prompt.
        LoadUserDevices(Common.szEmail, Common.szPassword);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Set before the dialog starts, because ShowProgressDialog keeps polling this flag and
        // dismisses only after it turns false. The UI runnable below clears it, or the worker thread
        // does when there is no network or contents are already cached.
        m_WaitProcess=true;
        m_ShowProgressDialog = new ShowProgressDialog(m_RemoteReminderFirstActivity);
        m_ShowProgressDialog.execute();
        new Thread(new Runnable() {
            public void run() {
                // Lazily caches the WifiManager in Common, because the UI runnable below reads
                // Common.m_WifiManager.
                if(Common.m_WifiManager==null)Common.m_WifiManager = (WifiManager) m_this.getSystemService(Context.WIFI_SERVICE);
                // UI work runs only when the network is up and Common.m_szContents is still equal
                // to "". In every other case the flag is cleared at once.
                if(Common.isNetworkAvailable() && Common.m_szContents.equals(""))
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                            // An access-point scan is started only when a location provider is on
                            // and no device APs are cached yet.
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                            {
                                if (Common.m_DeviceAPlist.size() == 0) Common.ScanDeviceAP(1000);
                            }
                            Button btn_Next = findViewById(R.id.btnNext);
                            // Next is usable only while Wi-Fi is on. Its text colour follows the
                            // enabled state: white when enabled, dark otherwise.
                            boolean bWifiEnabled=Common.m_WifiManager.isWifiEnabled();
                            btn_Next.setEnabled(bWifiEnabled);
                            btn_Next.setTextColor(btn_Next.isEnabled()?getColorStateList(R.color.RemoteReminder_White):getColorStateList(R.color.RemoteReminder_dark));
                            m_WaitProcess=false;
                        }
                    });
                }
                else m_WaitProcess=false;
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mwifiScanReceiver);
        Common.m_RemoteReminderFirstActivity=null;
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Disables the tapped view first so repeated taps cannot start parallel scans. Each normal
     * outcome re-enables it, or finishes the activity.
     */
    public void onNext(final View view) {
        view.setEnabled(false);
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Without GPS or network location no scan is attempted; the user is asked to turn
            // location on.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                new AlertDialog.Builder(this)
                        .setMessage("請開啟定位服務")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                view.setEnabled(true);
            } else {
                m_WaitProcess=true;
                m_ShowProgressDialog = new ShowProgressDialog(m_RemoteReminderFirstActivity);
                m_ShowProgressDialog.execute();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // When the cached AP list is empty, this polls every 20 ms until any
                            // scan thread started earlier (for example by onStart) ends. It
                            // rescans only if that scan still found nothing, which avoids two
                            // scans running at once.
                            if (Common.m_DeviceAPlist.size() == 0)//APlist為空時，需要做一次掃描
                            {
                                while(Common.m_Thread_ScanDeiceAP.isAlive()){
                                    Thread.sleep(20);
                                }
                                if (Common.m_DeviceAPlist.size() == 0) Common.ScanDeviceAP(0);
                            }
                            // Cleared before posting to the UI thread so the progress dialog can
                            // dismiss while the result is shown.
                            m_WaitProcess=false;
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if (Common.m_DeviceAPlist.size() == 0) {
                                        new AlertDialog.Builder(m_this)
                                                .setMessage("找不到設備,請確認已開啟WIFI網路及設備電源已經開啟而且在重置的狀態")
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                        view.setEnabled(true);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(m_this, RemoteReminderActivity.class);
                                        // Passes 0 for IsFriendDevice_EXTRA to the next screen.
                                        // The current screen then finishes, so Back does not
                                        // return to it.
                                        intent.putExtra("IsFriendDevice_EXTRA", 0);
                                        startActivity(intent);
                                        view.setEnabled(true);
                                        finish();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(m_this, "搜尋設備失敗!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Refreshes Common's Wi-Fi AP list only when the broadcast says the results were actually
     * updated. Broadcasts with a null action or other actions are ignored.
     */
    private BroadcastReceiver mwifiScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action==null)return;
            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
                        Common.GetWifiAPList();
                    }
                    break;
            }
        }
    };
    /**
     * Progress dialog run as an AsyncTask. It shows at once, keeps polling m_WaitProcess in the
     * background, and dismisses in onPostExecute once the flag is false.
     */
    private class ShowProgressDialog extends AsyncTask<String, Void, Void> {
        private final ProgressDialog mProgressDialog;
        private String mparams = "";
        public ShowProgressDialog(RemoteReminderFirstActivity activity) {

            // Indeterminate, and not dismissable by touching outside it, so the user waits for the
            // job to finish.
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(activity.getString(R.string.szProcessing));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
        }
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                public void run() {
                    mProgressDialog.show();
                }
            });
        }
        /**
         * Polls every 2 ms. If m_WaitProcess is never cleared, this loop and the dialog never end.
         */
        protected synchronized Void doInBackground(String... args) {
            try {
                while (m_WaitProcess)
                {
                    Thread.sleep(2);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after the polling loop returns.
            mProgressDialog.dismiss();
        }
    }
    /**
     * Set by AutoAddDevice on its worker thread, then read in the UI runnable that follows it:
     * true when at least one tracker was stored.
     */
    boolean m_bHasDevice=false;
    /**
     * Returns true only when "QRCodeList" holds no entries, which is also the only case that shows
     * the import prompt. With saved entries it just checks location and asks for it if both
     * providers are off.
     */
    private boolean LoadUserDevices(final String user_id, final String user_pwd)
    {
        final LocationManager lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean bTrue = false;
        SharedPreferences preferences = getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = preferences.getAll();
        int iCount = allEntries.size();
        if (iCount == 0) {
            new AlertDialog.Builder(m_this)
                    .setTitle("新增設備")
                    .setMessage("是否要自動加入之前設定的設備?")
                    .setNegativeButton(R.string.AlertBtnNO, new DialogInterface.OnClickListener() {
                        // Declining the import still prompts the user to turn on location when
                        // both providers are off.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                                    !lmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                new AlertDialog.Builder(m_this)
                                        .setMessage("請開啟定位服務")
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        }
                    }
                    )
                    .setPositiveButton(R.string.AlertBtnYES,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int whichButton) {
                                    // The import runs off the UI thread with the progress dialog.
                                    // The flag is set before the dialog task starts so the dialog
                                    // cannot dismiss early.
                                    m_WaitProcess = true;
                                    m_ShowProgressDialog = new ShowProgressDialog(m_RemoteReminderFirstActivity);
                                    m_ShowProgressDialog.execute();
                                    new Thread(new Runnable() {
                                        public void run() {
                                            boolean bSucc = AutoAddDevice(user_id,user_pwd);
                                            // Cleared whether or not the import succeeded, so the
                                            // dialog always closes.
                                            m_WaitProcess = false;
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Common.m_bFirst = true;
                                                    // Three outcomes. Success with trackers registers
                                                    // device callbacks and opens MainActivity. Success
                                                    // with no trackers shows a not-found toast. An
                                                    // exception shows a failure toast.
                                                    if (bSucc) {
                                                        if(m_bHasDevice) {
                                                            Common.SetDevicesCallback();
                                                            Toast.makeText(m_this, "設備加入完成!", Toast.LENGTH_SHORT).show();
                                                            Intent intent = new Intent();
                                                            intent.setClass(m_RemoteReminderFirstActivity, MainActivity.class);
                                                            startActivity(intent);
                                                            finish();
                                                        }else {
                                                            Toast.makeText(m_this, "找不到已經存在的設備!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(m_this, "設備加入失敗!", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }).start();

                                }
                            }
                    )
                    .show().setCanceledOnTouchOutside(false);
        } else {
            if (!lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !lmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                new AlertDialog.Builder(m_this)
                        .setMessage("請開啟定位服務")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
        if (iCount == 0) bTrue = true;
        return bTrue;
    }
    /**
     * Fetches the account's devices from the server and stores each one whose type code is 7 as a
     * record string in "QRCodeList". It then registers warnings for each stored device. It returns
     * false on any exception, such as bad JSON or a failed call; records already written stay.
     */
    private synchronized boolean AutoAddDevice(String user_id,String user_pwd){
        boolean bDone=true;
        try {
            SharedPreferences preferences = getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
            // The access token is fetched only while Common still holds "" for it, so a token from
            // earlier use is reused.
            if(Common.m_AccessToken.equals("")){
                Common.m_AccessToken=Common.nbIot.get_access_token();
            }
            String szDeviceInfo = "";
            String szDeviceID="";
            String szDeviceName="";
            String szSID="";

            int iDevice=0;
            String szUserDeviceInfo = Common.nbIot.get_user_device(user_id,user_pwd);
            JSONArray jAry_device = new JSONArray(szUserDeviceInfo);
            for( int i=0; i<jAry_device.length(); i++ ){
                JSONObject json_deviceinfo = jAry_device.getJSONObject(i);
                // device_id and sid are optional. When a device lacks one, the value from the
                // previous device is kept.
                if(json_deviceinfo.has("device_id")) {
                    szDeviceID=json_deviceinfo.getString("device_id");
                }
                if(json_deviceinfo.has("sid")) {
                    szSID=json_deviceinfo.getString("sid");
                }
                szDeviceInfo = Common.nbIot.GetDeviceInfo(szDeviceID);
                if (szDeviceInfo != null && !szDeviceInfo.equals("")) {
                    JSONArray jAry_info = new JSONArray(szDeviceInfo);
                    for (int j = 0; j < jAry_info.length(); j++) {
                        JSONObject json = jAry_info.getJSONObject(j);
                        szDeviceName = json.getString("name");
                        String szDeviceType = json.getString("type");
                        int iDeviceType=0;
                        // The type may come as a number or a name, and both are converted. For
                        // example "7" gives code 7 plus its name from GetDeviceType, and a name
                        // gives its code from GetTypeCode.
                        if (Common.IsNumber(szDeviceType)) {
                            iDeviceType = Integer.parseInt(szDeviceType);
                            szDeviceType = Common.GetDeviceType(iDeviceType);
                        } else {
                            iDeviceType = Common.GetTypeCode(szDeviceType);
                        }
                        if (iDeviceType == 7) {//追蹤器產品代碼
                            iDevice++;
                            // Example: sid "ab12", name "Car", id "D1" give "0,Device
                            // Type:<name>,Type
                            // Code:7,MAC:AB12,DeviceName:Car,DeviceID:D1,userid:<Common.szEmail>".
                            // ResetWarnsAlerm later parses this format.
                            String szQRCodeData = "0,Device Type:" + szDeviceType + ",Type Code:" + iDeviceType +",MAC:"+szSID.toUpperCase()+ ",DeviceName:" + szDeviceName + ",DeviceID:" + szDeviceID+ ",userid:"+Common.szEmail;
                            // Keys are numbered from 1 in the order found, e.g. two trackers give
                            // QRCodeData1 and QRCodeData2. A later import overwrites keys with the
                            // same numbers.
                            String strQRCodeData="QRCodeData" + iDevice;
                            preferences.edit().putString(strQRCodeData,szQRCodeData).apply();
                            // The phone MAC is looked up once and cached in Common, then passed
                            // with the device sid to SetWarns.
                            if(Common.m_szphonemac==null || Common.m_szphonemac.equals(""))Common.m_szphonemac = Common.GetphoneMac();
                            Common.SetWarns(szDeviceName,Common.m_szphonemac,szSID,"");
                        }
                    }
                }
            }
            // An empty device array leaves iDevice at 0. The method still returns true, and the
            // caller reports that no device was found.
            m_bHasDevice = iDevice > 0;
            Common.m_bFirst=true;
        } catch (Exception e) {
            bDone=false;
            e.printStackTrace();
        }
        return bDone;
    }
    /**
     * Each check that fails requests the whole Common.PERMISSIONS_ALL set, using its own request
     * code. Any exception is caught and printed.
     */
    private void SetAllPermission()
    {
        try {
            //檢察android.permission.WAKE_LOCK權限
            if (checkSelfPermission(android.Manifest.permission.WAKE_LOCK) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 1);
            }
            //檢察android.permission.READ_EXTERNAL_STORAGE權限
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 2);
            }
            //檢察android.permission.WRITE_EXTERNAL_STORAGE權限
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 3);
            }
            //檢察android.permission.ACCESS_FINE_LOCATION權限
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 4);
            }
            //檢察android.permission.ACCESS_COARSE_LOCATION權限
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 5);
            }
            //檢察android.permission.ACCESS_NETWORK_STATE權限
            if (checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 7);
            }
            //檢察android.permission.CHANGE_NETWORK_STATE權限
            if (checkSelfPermission(android.Manifest.permission.CHANGE_NETWORK_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,Common.PERMISSIONS_ALL,8);
            }
            //檢察android.permission.ACCESS_WIFI_STATE權限
            if (checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,Common.PERMISSIONS_ALL,9);
            }
            //檢察android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS權限
            if (checkSelfPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,Common.PERMISSIONS_ALL,10);
            }
            //檢察android.permission.RECEIVE_BOOT_COMPLETED權限
            if (checkSelfPermission("android.permission.RECEIVE_BOOT_COMPLETED") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,Common.PERMISSIONS_ALL,11);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length>0) {
            int permissionState=grantResults[0];
        }

    }
}
