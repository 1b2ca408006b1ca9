/*
 * Background worker that re-registers warnings for every saved device record with Common.SetWarns.
 * It rebuilds each record's values from the stored comma-separated strings. With no network it
 * shows a toast and asks to be retried. It returns success when the loop completes and failure on
 * any exception.
 */
package net.jaldanix.Gtracker_Wizard_SDH125;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collection;

public class ResetWarnsAlerm extends Worker {
    private String TAG=this.getClass().getSimpleName();
    public ResetWarnsAlerm(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Sets Common's context so Common helpers have a context when no activity is running.
        Common.m_context=context;
    }
    // 背景工作內容
    public Result doWork() {
        boolean bWorkSucc = false;
        try {
            if(!Common.isNetworkAvailable()){
                Common.WriteLog("onReceive", TAG, "is Not NetworkAvailable");
                // Toast 需在主執行緒顯示
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(Common.m_context, "Network is not Available.", Toast.LENGTH_LONG).show();
                    }
                });
                // retry lets WorkManager run the work again later, instead of marking it failed.
                return Result.retry();
            }
            if(Common.m_szQRCodeDataList.size()==0){
                // Falls back to the saved "QRCodeList" preferences when the in-memory cache is
                // empty.
                Common.m_szQRCodeDataList = Common.m_context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE).getAll();
            }
            Collection<?> szQRCodeDatalist = Common.m_szQRCodeDataList.values();
            if(szQRCodeDatalist.size() > 0){
                if(Common.m_szphonemac==null || Common.m_szphonemac.equals("")) Common.m_szphonemac = Common.GetphoneMac();
                for (String szQRCodeData : (Collection<String>) szQRCodeDatalist)
                {
                    String szDeviceID = "",szSID = "",szMAC = "",szDeviceName = "";
                    // Fields are matched by substring, and each value is the text after the
                    // field's first colon. For example "MAC:AB12" gives szMAC "AB12", and
                    // "DeviceID:D1" gives "D1". Fields that are absent stay "".
                    String szaryInfo[] = szQRCodeData.split(",");

                    for (int i = 0; i < szaryInfo.length; i++) {
                        if (szaryInfo[i].contains("MAC")) szMAC = szaryInfo[i].split(":")[1];
                        if (szaryInfo[i].contains("SID")) szSID = szaryInfo[i].split(":")[1];
                        if (szaryInfo[i].contains("DeviceID")) szDeviceID = szaryInfo[i].split(":")[1];
                        if (szaryInfo[i].contains("DeviceName")) szDeviceName = szaryInfo[i].split(":")[1];
                    }
                    Common.WriteLog("SetWarns",TAG, "szDeviceName="+szDeviceName);
                    // Passes the MAC field as the third argument, the slot where AutoAddDevice
                    // passes the sid it stores under MAC.
                    Common.SetWarns(szDeviceName,Common.m_szphonemac,szMAC,"");
                }
            }
            bWorkSucc=true;
        }catch (Exception ex){
            ex.printStackTrace();
            Log.e(TAG,"ResetWarnsAlerm fail.");
        }
        if(bWorkSucc){
            Log.e(TAG,"ResetWarnsAlerm finish.");
            return Result.success();
        } else{
            Log.e(TAG,"ResetWarnsAlerm fail.");
            return Result.failure();
        }
    }

}
