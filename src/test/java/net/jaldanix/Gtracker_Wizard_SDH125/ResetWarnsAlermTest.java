/*
 * Calls ResetWarnsAlerm.doWork directly, without WorkManager scheduling it. The tests check that
 * it re-registers every device stored in the QRCodeList preferences with the server, and that it
 * asks for a retry when there is no network. The server starts once per class. reset clears the
 * cached WifiManager and the in-memory QRCode list, so each test sees only what it stores itself.
 */
package net.jaldanix.Gtracker_Wizard_SDH125;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.NbIotServer;

@RunWith(RobolectricTestRunner.class)
public class ResetWarnsAlermTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void reset() {
        Common.m_WifiManager = null;
        Common.m_szQRCodeDataList = new HashMap<>();
    }

    private ListenableWorker.Result doWork() {
        // The parameters are built by hand: a fresh id, empty input, no tags and no attempts so
        // far. Because doWork is called directly, nothing uses the null slots.
        return new ResetWarnsAlerm(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null)).doWork();
    }

    @Test
    public void registersTheWarningsOfEveryStoredDevice() {
        // commit writes synchronously, so both records exist before doWork reads them.
        app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE).edit()
                .putString("QRCodeData1", "0,Device Type:Tracker,Type Code:7,MAC:0A1B2C3D4F01,DeviceName:Tracker-Mom,DeviceID:D2001,userid:family@example.com")
                .putString("QRCodeData2", "0,Device Type:Tracker,Type Code:7,MAC:0A1B2C3D4F02,DeviceName:Tracker-Dad,DeviceID:D2002,userid:family@example.com")
                .commit();
        assertEquals(ListenableWorker.Result.success(), doWork());
        String phone = Common.GetphoneMac();
        assertTrue(NbIotServer.registrations.contains(phone + " <- 0A1B2C3D4F01 (Tracker-Mom)"));
        assertTrue(NbIotServer.registrations.contains(phone + " <- 0A1B2C3D4F02 (Tracker-Dad)"));
    }

    @Test
    public void retriesWithoutANetwork() {
        // A null active network makes Common.isNetworkAvailable return false. The worker must then
        // answer retry so that WorkManager runs it again later.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(ListenableWorker.Result.retry(), doWork());
    }
}
