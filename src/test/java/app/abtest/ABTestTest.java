/*
 * Robolectric tests for the A/B-test library's start-up and refresh: each test starts it against a
 * local VariantServer holding project 7, drives its worker looper, and then checks what the
 * listener heard, what the server was asked and what was written to the variants file. setUp and
 * tearDown reset the shared static state (the cached gaid, the manager and ABTest singletons, the
 * SSL socket factory) so that each test begins with a real init. A test calls start, then check;
 * save, if used, must run before start so that the seeded file is there when the worker loads it.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.abtest.server.VariantServer;
import app.abtest.util.DeviceIdentifier;

import com.transsion.abtest.ABTest;
import com.transsion.abtest.ABTestListener;
import com.transsion.abtest.ABTestSetting;
import com.transsion.abtest.ABTestVariant;
import com.transsion.gslb.GslbSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ABTestTest {

    /**
     * Layer 1 has two variants, so which one a device gets depends on the server's gaid hash;
     * layer 2 has only variant 211, so tests assert that fixed value. Revision 3 is what the
     * no-new-content case matches.
     */
    private static final String PROJECT = "{id: 7, api_key: 'key-7', revision: 3, interval_seconds: 600,"
            + " experiments: [{exp_id: 11, layer_id: 1, variants: [{id: 111, info: {color: 'red'}},"
            + " {id: 112, info: {color: 'blue'}}]}, {exp_id: 21, layer_id: 2, variants: [{id: 211, info: {size: 2}}]}]}";
    /**
     * Variant 112 of layer 1 is the only saved entry, so a payload with 112 and no server request
     * shows the saved variants were used.
     */
    private static final String SAVED = "{exp_id: 11, layer_id: 1, id: 112, info: {color: 'blue'}}";

    private Application app;
    private VariantServer server;
    private File file;
    /** What the listener got: "vars " + json or "error " + message. */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new VariantServer();
        server.addProject(new JSONObject(PROJECT));
        // The device's part: its advertising id.
        DeviceIdentifier.getInstance(app).gaid = "gaid-1";
        // The file the tests expect the library to save to, read back by saved() and written by
        // save().
        file = new File(app.getFilesDir(), "abtest_" + Application.getProcessName());
        // Cleared so the https test can see that the factory was set during that test and not left
        // over from an earlier one.
        AbUtils.sslSocketFactory = null;
    }

    @After
    public void tearDown() throws Exception {
        // Quitting the worker looper and joining its thread keeps one test's worker from running
        // into the next test.
        if (ABTestManager.instance != null) {
            Looper looper = ABTestManager.instance.workerHandler.getLooper();
            looper.quit();
            looper.getThread().join();
        }
        // ABTest.init only acts while instance is null, so both singletons are cleared for the
        // next test's init.
        ABTestManager.instance = null;
        ABTest.instance = null;
        server.stop();
    }

    private void start(String key, String variantUrl) {
        ABTest.init(app, new ABTestSetting(7, key, server.url(), variantUrl), new ABTestListener() {
            @Override
            public void onGetTargetVars(String json) {
                heard.add("vars " + json);
            }

            @Override
            public void onError(String message) {
                heard.add("error " + message);
            }
        });
        // Runs whatever init posted to the worker, such as loading the saved variants, before the
        // test goes on.
        shadowOf(ABTestManager.instance.workerHandler.getLooper()).idle();
    }

    private void start(String key) {
        start(key, server.url());
    }

    /** Lets GSLB resolve, then runs the check that is due a second later. */
    private void check() throws Exception {
        // Polls for at most 500 × 10 ms = 5 s while the GSLB stub resolves on its own thread.
        for (int i = 0; i < 500 && !GslbSdk.isInitSuccess(server.url()); i++) {
            Thread.sleep(10);
        }
        shadowOf(ABTestManager.instance.workerHandler.getLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * agoMillis backdates lastUpdateTime; version 3 equals the project's revision, and interval is
     * 900000 ms.
     */
    private void save(long projectId, long agoMillis) throws Exception {
        AbUtils.writeFile(file.getPath(), new JSONObject().put("gaid", "gaid-1")
                .put("target_vars", new JSONArray().put(new JSONObject(SAVED))).put("project_id", projectId)
                .put("version", 3).put("interval", 900000)
                .put("lastUpdateTime", System.currentTimeMillis() - agoMillis).toString());
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(AbUtils.readFile(file));
    }

    private static long layer(String heard, int layerId) throws Exception {
        JSONArray vars = new JSONArray(heard.substring("vars ".length()));
        for (int i = 0; i < vars.length(); i++) {
            if (vars.getJSONObject(i).getLong("layer_id") == layerId) {
                return vars.getJSONObject(i).getLong("id");
            }
        }
        // -1 when no entry in the payload has that layer id, which no assertion in these tests
        // expects.
        return -1;
    }

    @Test
    public void initFetchesVariantsAndSavesThem() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("62130");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        start("key-7");
        check();

        assertEquals(1, heard.size());
        // Only > 0, since layer 1's variant, 111 or 112, comes from the gaid hash.
        assertTrue(layer(heard.get(0), 1) > 0);
        assertEquals(211, layer(heard.get(0), 2));
        JSONObject request = server.requests.get(0);
        // Nothing was saved, so the request starts from revision 0.
        assertEquals(0, request.getLong("revision"));
        assertEquals("gaid-1", request.getString("gaid"));
        JSONObject attributes = request.getJSONObject("attributes");
        // The SIM operator "62130" is MCC 621 followed by MNC 30; only the MCC is expected as
        // country.
        assertEquals("621", attributes.getString("country"));
        assertEquals(Locale.getDefault().getLanguage(), attributes.getString("language"));
        assertEquals("1.2", attributes.getString("appVersion"));
        assertEquals("2.0.0.4", attributes.getString("sdkVersion"));
        JSONObject saved = saved();
        assertEquals(2, saved.getJSONArray("target_vars").length());
        assertEquals(7, saved.getLong("project_id"));
        assertEquals(3, saved.getLong("version"));
        assertEquals(900000, saved.getLong("interval"));
        assertTrue(System.currentTimeMillis() - saved.getLong("lastUpdateTime") < 60000);
    }

    @Test
    public void freshSavedVariantsAreUsedWithoutRequest() throws Exception {
        // Saved just now (0 ms ago), so the check is expected to hand on the saved variants
        // without asking the server.
        save(7, 0);
        start("key-7");
        check();

        assertEquals(1, heard.size());
        assertEquals(112, layer(heard.get(0), 1));
        assertEquals(112, ABTest.getInstance().getVariant(1).varId);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void savedVariantsOverTwoWeeksOldAreFetchedAgain() throws Exception {
        // 15 days = 1,296,000,000 ms, past the two-week limit of 1,209,600,000 ms, so the saved
        // variants must be fetched again.
        save(7, 15 * 24 * 3600000L);
        start("key-7");
        check();

        assertEquals(1, server.requests.size());
        assertEquals(1, heard.size());
        assertEquals(211, layer(heard.get(0), 2));
    }

    @Test
    public void savedVariantsOfAnotherProjectAreFetchedFromRevision0() throws Exception {
        // The file belongs to project 8, not 7, so its version 3 is not sent and the request
        // starts at revision 0.
        save(8, 0);
        start("key-7");
        check();

        assertEquals(0, server.requests.get(0).getLong("revision"));
        assertEquals(211, layer(heard.get(heard.size() - 1), 2));
    }

    @Test
    public void noNewContentHandsOnSavedVariantsAndRefreshesTime() throws Exception {
        save(7, 3600000);
        long before = saved().getLong("lastUpdateTime");
        start("key-7");
        check();

        // The saved version 3 equals the project's revision, so the server replies "no new
        // content" and the listener still gets saved variant 112.
        assertEquals(3, server.requests.get(0).getLong("revision"));
        assertEquals(1, heard.size());
        assertEquals(112, layer(heard.get(0), 1));
        assertTrue(saved().getLong("lastUpdateTime") > before);
    }

    @Test
    public void serverErrorIsReportedAndNextCheckAsksAgain() throws Exception {
        save(7, 3600000);
        long before = saved().getLong("lastUpdateTime");
        // The server rejects this key with status 401; the saved time must stay as it was, and a
        // later scheduled check must send a second request.
        start("wrong-key");
        check();

        assertEquals("error illegal appkey", heard.get(0));
        assertEquals(before, saved().getLong("lastUpdateTime"));
        ABTestManager.instance.scheduleCheck();
        check();
        assertEquals(2, server.requests.size());
    }

    @Test
    public void noGaidReportsErrorWithoutRequest() throws Exception {
        DeviceIdentifier.getInstance(app).gaid = null;
        start("key-7");
        check();
        // The check quits the worker's looper, which ends the idling before the listener is called.
        ABTestManager.instance.workerHandler.getLooper().getThread().join();

        assertEquals("error Failed to obtain device gaid", heard.get(0));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void variantByLayerId() throws Exception {
        start("key-7");
        check();

        assertEquals(layer(heard.get(0), 1), ABTest.getInstance().getVariant(1).varId);
        ABTestVariant variant = ABTest.getInstance().getVariant(2);
        assertEquals(21, variant.expId);
        assertEquals(2, variant.variants.getInt("size"));
        // Layers 5 and -1 have no experiment in the project, so no variant is known for them.
        assertNull(ABTest.getInstance().getVariant(5));
        assertNull(ABTest.getInstance().getVariant(-1));
    }

    @Test
    public void beforeInitVariantIsEmpty() {
        // Before init, getInstance returns a DefaultABTest, whose variant has id 0 and an empty
        // info object.
        ABTestVariant variant = ABTest.getInstance().getVariant(1);

        assertNotNull(variant);
        assertEquals(0, variant.varId);
        assertEquals(0, variant.variants.length());
    }

    @Test
    public void networkChangeChecksAtMostThreeTimes() throws Exception {
        // The wrong key makes every request fail, so later checks still go to the server and each
        // one shows up in the request count.
        start("wrong-key");
        check();
        // Runs the check that GSLB's callback may have scheduled after the first one.
        check();
        // Requests made during start-up are the baseline, so each entry of asks counts only the
        // requests caused by broadcasts.
        int asked = server.requests.size();

        List<Integer> asks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The connectivity broadcast is delivered on the main looper, so that looper is idled
            // before check runs the worker.
            shadowOf(Looper.getMainLooper()).idle();
            check();
            asks.add(server.requests.size() - asked);
        }
        // The first broadcast is ignored, the next three each ask, the fifth asks nothing.
        assertEquals(Arrays.asList(0, 1, 2, 3, 3), asks);
    }

    @Test
    public void httpsVariantUrlUsesSslHelper() throws Exception {
        // Opening on port 0 takes a free port and closing it right away leaves nothing listening
        // there, so the https request fails while the SSL setup is still exercised.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        start("key-7", "https://127.0.0.1:" + closed.getLocalPort() + "/");
        check();

        assertNotNull(AbUtils.sslSocketFactory);
    }
}
