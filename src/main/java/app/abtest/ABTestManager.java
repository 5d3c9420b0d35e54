/*
 * Runs the A/B-test client as a process-wide singleton that owns a background Handler thread, a
 * cached list of test variants and the listener that receives them. The constructor starts the
 * worker thread and posts an init message. Init registers a connectivity receiver, reads the
 * device gaid, loads the saved cache from disk and starts GslbSdk. Delayed check messages then
 * decide whether to fetch. A fetch posts a JSON request carrying the current revision, replaces
 * the variant list from the reply, stamps the update time and writes the cache file back. Callers
 * read variants by layer id from any thread while the worker replaces the list.
 */
package app.abtest;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.abtest.util.DeviceIdentifier;
import app.abtest.util.SslHelper;

import com.transsion.abtest.ABTestListener;
import com.transsion.abtest.ABTestSetting;
import com.transsion.abtest.ABTestVariant;
import com.transsion.gslb.GslbSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ABTestManager implements Handler.Callback {

    /**
     * Set once through double-checked locking in getInstance; it is volatile so another thread
     * never sees a half-built manager.
     */
    public static volatile ABTestManager instance;


    /**
     * Only the first call's context and setting are used; later calls, such as the receiver's call
     * with null, get the existing instance whatever they pass.
     */
    @NonNull
    public static ABTestManager getInstance(@NonNull Context appContext, @Nullable ABTestSetting setting) {
        if (instance == null) {
            synchronized (ABTestManager.class) {
                if (instance == null) {
                    instance = new ABTestManager(appContext, setting);
                }
            }
        }
        return instance;
    }

    private static final int WHAT_INIT = 100; // 初始化
    /**
     * Posted by scheduleCheck; its case checks the gaid, the network, the GslbSdk state and
     * expiry, in that order, before any fetch.
     */
    private static final int WHAT_CHECK_EMPTY = 101; // 检查是否为空

    @NonNull
    public final Context appContext;
    /**
     * Supplies the base URL, variant URL, app id and app key read by init, isExpired and
     * fetchVariants.
     */
    @Nullable
    public ABTestSetting setting;
    @NonNull
    public final VariantCache variantCache;
    /**
     * Init, every check and every fetch run one after another on this handler's single thread, so
     * they never overlap.
     */
    @NonNull
    public final Handler workerHandler;

    /**
     * Filled during init from DeviceIdentifier, or from the saved cache when that left it empty;
     * an empty value stops the worker at the first check.
     */
    public String gaid = null;
    /**
     * Receives onGetTargetVars with the variants as a JSON array string and onError with a
     * message, called from the worker thread.
     */
    public ABTestListener listener;

    /**
     * Returns as soon as WHAT_INIT is queued, so variants stay empty until load or a fetch fills
     * them on the worker.
     */
    public ABTestManager(@NonNull Context appContext, @Nullable ABTestSetting setting) {
        this.appContext = appContext;
        if (setting != null) {
            this.setting = setting;
        }
        this.variantCache = new VariantCache();
        HandlerThread workerThread = new HandlerThread("ABTest Worker");
        workerThread.setPriority(Thread.MAX_PRIORITY);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
        workerHandler.sendEmptyMessage(WHAT_INIT);
    }

    /**
     * Returns false, so Handler also passes each message to its own handleMessage, which does
     * nothing by default. Exceptions are logged so the worker thread keeps running.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        try {
            switch (msg.what) {
                case WHAT_INIT:
                    AbUtils.log.i("-->WHAT_INIT");
                    try {
                        // If registering fails, the failure is logged and init goes on without
                        // network-triggered checks.
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        ConnectivityReceiver receiver = new ConnectivityReceiver();
                        appContext.registerReceiver(receiver, intentFilter);
                    } catch (Exception e) {
                        AbUtils.log.e(Log.getStackTraceString(e));
                    }
                    try {
                        gaid = DeviceIdentifier.getInstance(appContext).gaid;
                    } catch (Exception e) {
                        AbUtils.log.e(Log.getStackTraceString(e));
                    }
                    // Loaded before the first check, so isExpired sees the saved timestamp and
                    // fresh data avoids a request.
                    // Under the lock that ABTest holds until it has handed on the listener, so
                    // fresh saved variants reach it.
                    synchronized (ABTestManager.class) {
                        variantCache.load();
                    }
                    // The success callback schedules another check, because a check that runs
                    // before success sees isInitSuccess false and skips the fetch.
                    GslbSdk.init(appContext, new String[]{setting.getBaseUrl()}, new GslbSdk.InitListener() {

                        @Override
                        public void onInitSuccess(Map<String, String> map) {
                            scheduleCheck();
                        }

                        @Override
                        public void onInitFail() {
                        }
                    });
                    // Also queued right away; if the success callback fires within the one-second
                    // delay, scheduleCheck merges both into a single check.
                    scheduleCheck();
                    AbUtils.log.i("ABTest SDK version is 2.0.0.4");
                    break;
                case WHAT_CHECK_EMPTY:
                    AbUtils.log.i("-->WHAT_CHECK_EMPTY");
                    if (TextUtils.isEmpty(gaid)) {
                        AbUtils.log.d("Device gaid is empty, so exit");
                        // Quitting ends the worker for good: later scheduleCheck calls post to a
                        // quit looper and never run.
                        workerHandler.getLooper().quit();
                        if (listener != null) {
                            listener.onError("Failed to obtain device gaid");
                        }
                    } else if (AbUtils.isNetworkAvailable(appContext)) {
                        if (GslbSdk.isInitSuccess(setting.getBaseUrl())) {
                            // A fetch happens only when the cache belongs to another project, was
                            // never stamped, or is at least intervalMillis old.
                            if (variantCache.isExpired()) {
                                variantCache.fetchVariants();
                            } else {
                                AbUtils.log.d("ABTest data is not expired");
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            AbUtils.log.e(Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * At most one check is pending at a time: a call while one is queued does nothing, so a burst
     * of init callbacks and broadcasts yields one check a second later.
     */
    public void scheduleCheck() {
        if (!workerHandler.hasMessages(WHAT_CHECK_EMPTY)) {
            workerHandler.sendEmptyMessageDelayed(WHAT_CHECK_EMPTY, 1000);
        }
    }

    /**
     * 获取测试变量，如果不存在返回 null
     */
    @Nullable
    public ABTestVariant getVariantByLayerId(long layerId) {
        // Negative ids return null at once, without a scan.
        if (layerId < 0) {
            return null;
        }
        try {
            // Iterates the list the field holds right now; as a CopyOnWriteArrayList it iterates a
            // snapshot, so a concurrent clear or swap does not disturb the loop. The first variant
            // with a matching layer id wins.
            for (ABTestVariant variant : variantCache.variants) {
                if (layerId == variant.layerId) {
                    return variant;
                }
            }
        } catch (Exception e) {
            AbUtils.log.e(Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Holds the variant list and the revision data that decide expiry, mirrored to a per-process
     * JSON file. load reads the keys save writes, and fetchVariants updates the fields and then
     * calls save.
     */
    public class VariantCache {
        /**
         * Project the cached data belongs to; isExpired compares it with the setting's app id.
         */
        public long projectId = 0L;
        /**
         * Sent as revision in each request and replaced by the reply's project revision.
         */
        public long version;
        /**
         * Minimum time between fetches; fetchVariants never stores less than 15 minutes.
         */
        public long intervalMillis;
        /**
         * Zero means never fetched or reset, which isExpired always treats as expired.
         */
        public long lastUpdateTime = 0L;
        @NonNull
        public volatile List<ABTestVariant> variants = new CopyOnWriteArrayList<>();
        public String filePath;

        /**
         * A missing or empty file leaves every field at its default, so the first check counts the
         * cache as expired and fetches.
         */
        public void load() {
            // For a process named com.example.app the path is the files directory plus
            // abtest_com.example.app, giving each process its own cache file.
            if (TextUtils.isEmpty(filePath)) {
                filePath = appContext.getFilesDir().getPath() + File.separator
                        + "abtest_"
                        + AbUtils.getProcessName(appContext);
            }
            String text = AbUtils.readFile(new File(filePath));
            if (TextUtils.isEmpty(text)) {
                return;
            }
            try {
                JSONObject jObject = new JSONObject(text);
                // getString throws when gaid is absent, which aborts the whole load through the
                // catch below.
                String gaid = jObject.getString("gaid");
                // The saved gaid is used only when DeviceIdentifier gave none.
                if (TextUtils.isEmpty(ABTestManager.this.gaid)) {
                    ABTestManager.this.gaid = gaid;
                }
                JSONArray jVariants = jObject.optJSONArray("target_vars");
                // An absent or empty saved array keeps the current list instead of clearing it.
                if (jVariants != null && jVariants.length() > 0) {
                    List<ABTestVariant> tmpVariants = new ArrayList<>();
                    for (int i = 0; i < jVariants.length(); i++) {
                        JSONObject jVariant = jVariants.getJSONObject(i);
                        tmpVariants.add(new ABTestVariant(jVariant.getLong("exp_id"),
                                jVariant.getLong("layer_id"), jVariant.getLong("id"),
                                jVariant.getJSONObject("info")));
                    }

                    // Entries are parsed into tmpVariants first, so a bad entry throws before the
                    // live list is touched.
                    variants.clear();
                    variants.addAll(tmpVariants);
                }
                // version, interval and lastUpdateTime use getLong, so a missing key throws after
                // the variants were replaced and leaves these fields unchanged.
                projectId = jObject.optLong("project_id");
                version = jObject.getLong("version");
                intervalMillis = jObject.getLong("interval");
                lastUpdateTime = jObject.getLong("lastUpdateTime");
                // 如果距离上次更新时间超过两星期，那么重置数据
                if (Math.abs(lastUpdateTime - System.currentTimeMillis()) >= 1209600000L) {
                    // 1209600000 ms is 14 days; Math.abs also triggers the reset when the stored
                    // time lies in the future. Zeroing version and lastUpdateTime forces a fetch
                    // with revision 0.
                    lastUpdateTime = 0L;
                    version = 0L;
                    variants.clear();
                } else if (!isExpired() && listener != null) {
                    // The listener hears saved variants only while they are still fresh; stale
                    // ones wait for the fetch.
                    listener.onGetTargetVars(variantsToJson(variants));
                }
            } catch (Exception e) {
                AbUtils.log.e(Log.getStackTraceString(e));
            }
        }

        /**
         * Writes the same keys load reads and overwrites the whole file.
         */
        public void save() {
            if (TextUtils.isEmpty(filePath)) {
                filePath = appContext.getFilesDir().getPath() + File.separator
                        + "abtest_"
                        + AbUtils.getProcessName(appContext);
            }
            JSONArray array = new JSONArray();
            try {
                // A variant that fails to serialize ends the loop, so the saved array holds only
                // the variants before it.
                for (ABTestVariant variant : variants) {
                    JSONObject object = new JSONObject()
                            .put("exp_id", variant.expId)
                            .put("layer_id", variant.layerId)
                            .put("id", variant.varId)
                            .put("info", variant.variants);
                    array.put(object);
                }
            } catch (Exception e) {
                AbUtils.log.e(Log.getStackTraceString(e));
            }
            try {
                JSONObject variantObject = new JSONObject()
                        .put("gaid", ABTestManager.this.gaid)
                        .put("target_vars", array)
                        .put("project_id", projectId)
                        .put("version", version)
                        .put("interval", intervalMillis)
                        .put("lastUpdateTime", lastUpdateTime);
                // Write errors are logged inside writeFile and not reported here.
                AbUtils.writeFile(filePath, variantObject.toString());
            } catch (Exception e) {
                AbUtils.log.e(Log.getStackTraceString(e));
            }
        }

        /**
         * Example: with intervalMillis 900000 and the last update 10 minutes ago the cache is
         * fresh; at 20 minutes it is expired.
         */
        public boolean isExpired() {
            if (projectId != ABTestManager.this.setting.getAppid()) {
                // Side effect: a project mismatch also zeros version, so the next request sends
                // revision 0 for the new project.
                version = 0L;
                return true;
            } else {
                // Math.abs makes a stamp more than one interval in the future count as expired
                // too.
                return lastUpdateTime == 0L ||
                        (Math.abs(System.currentTimeMillis() - lastUpdateTime) >= intervalMillis);
            }
        }

        @Nullable
        public final String variantsToJson(List<ABTestVariant> variants) {
            // Returns null only for a null list; an empty list gives "[]".
            if (variants != null) {
                JSONArray array = new JSONArray();
                try {
                    for (ABTestVariant variant : variants) {
                        JSONObject object = new JSONObject()
                                .put("exp_id", variant.expId)
                                .put("layer_id", variant.layerId)
                                .put("id", variant.varId)
                                .put("info", variant.variants);
                        array.put(object);
                    }
                } catch (Exception e) {
                    AbUtils.log.e(Log.getStackTraceString(e));
                }
                return array.toString();
            }
            return null;
        }

        /**
         * HTTP POST 请求
         */
        public final void fetchVariants() {
            // Sends one blocking POST on the worker thread and applies the reply; code records the
            // outcome so parsing runs only when there is a body. If building the body throws, an
            // empty body is still posted.
            String requestJsonBody = "";
            try {
                JSONObject attributesObject = new JSONObject()
                        .put("language", Locale.getDefault().getLanguage())
                        .put("country",  AbUtils.getSimMcc());
                String versionName = "";
                try {
                    versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    // ignore
                }

                attributesObject
                        .put("appVersion",  versionName)
                        .put("sdkVersion",  "2.0.0.4");

                requestJsonBody = new JSONObject()
                        .put("project_id", setting.getAppid())
                        .put("gaid", gaid)
                        .put("revision", version)
                        .put("attributes", attributesObject)
                        .toString();
            } catch (Exception e) {
                AbUtils.log.e(Log.getStackTraceString(e));
            }

            // GslbSdk.getDomain maps the configured variant URL to the address actually requested.
            String url = GslbSdk.getDomain(setting.getVariantUrl(), true);
            String appKey = setting.getAppKey();
            AbUtils.log.d("begin net connect: " + requestJsonBody);

            String response = null;
            // 0：有内容，1：空内容，-1：失败
            int code = -1;
            if (requestJsonBody == null)
                requestJsonBody = "";
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                // The SSL factory is built once and kept in AbUtils.sslSocketFactory; if SslHelper
                // gives no context, this connection keeps the platform defaults and the next
                // request tries again.
                if (urlConnection instanceof HttpsURLConnection) {
                    if (AbUtils.sslSocketFactory == null) {
                        SSLContext sslContext = SslHelper.createSslContext();
                        if (sslContext != null) {
                            AbUtils.sslSocketFactory = sslContext.getSocketFactory();
                        }
                    }
                    if (AbUtils.sslSocketFactory != null) {
                        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(AbUtils.sslSocketFactory);
                        ((HttpsURLConnection) urlConnection).setHostnameVerifier(SslHelper.hostnameVerifier);
                    }
                }
                urlConnection.setRequestProperty("accept", "*/*");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Counts the UTF-8 bytes, the same encoding the writer below uses, so the header
                // matches what is sent.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(requestJsonBody.getBytes(Charset.forName("UTF-8")).length));
                if (appKey != null) {
                    urlConnection.setRequestProperty("x-api-key", appKey);
                }
                urlConnection.setRequestMethod("POST");
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Closing the writer finishes the body; getResponseCode then waits for the reply.
                PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), Charset.forName("UTF-8")));
                printWriter.write(requestJsonBody);
                printWriter.flush();
                printWriter.close();
                int responseCode = urlConnection.getResponseCode();

                String message = urlConnection.getResponseMessage();
                AbUtils.log.i("url:" + url + " code:" + responseCode + " " + message);
                InputStream is;
                BufferedReader reader;
                // Lines are joined without separators, which leaves the JSON intact.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = urlConnection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    response = builder.toString();
                    // "{}" counts as empty content, code 1: nothing is parsed and lastUpdateTime
                    // is not stamped, so the cache stays expired.
                    if (TextUtils.equals("{}", response)) {
                        code = 1;
                        response = null;
                    } else if (TextUtils.isEmpty(response)) {
                        code = -1;
                        response = null;
                    } else {
                        code = 0;
                    }
                } else {
                    is = urlConnection.getErrorStream();
                    // Error bodies are read as well and marked 0, so the server's status and
                    // message reach the parsing below; if reading throws, code stays -1.
                    reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    response = builder.toString();
                    code = 0;
                }
                reader.close();
                is.close();
            } catch (Throwable e) {
                // Unknown-host failures log only the message instead of a stack trace.
                if (e instanceof UnknownHostException) {
                    AbUtils.log.e(e.getMessage());
                } else {
                    AbUtils.log.e(Log.getStackTraceString(e));
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            AbUtils.log.d("updateVariants response = " + response);
            // Only code 0 is parsed; after -1 or 1 the cache, its timestamp and the listener are
            // left untouched.
            if (code == 0) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    // The JSON status field, not the HTTP code, decides success.
                    if (jResponse.optInt("status") == 200) {
                        JSONObject data = jResponse.optJSONObject("data");
                        if (data != null) {
                            JSONArray vars = data.optJSONArray("target_vars");
                            List<ABTestVariant> tmpVariants = new ArrayList<>();
                            if (vars != null) {
                                for (int i = 0; i < vars.length(); i++) {
                                    JSONObject jVariant = vars.getJSONObject(i);
                                    tmpVariants.add(new ABTestVariant(jVariant.getLong("exp_id"),
                                            jVariant.getLong("layer_id"), jVariant.getLong("id"),
                                            jVariant.getJSONObject("info")));
                                }
                            }

                            // getJSONObject throws when project_info is missing, before the list
                            // is swapped, so the cached variants survive.
                            JSONObject projectInfo = data.getJSONObject("project_info");
                            // Replaced at once and only after the reply has parsed, so a malformed
                            // reply keeps the cached list and readers never see it empty.
                            variants = new CopyOnWriteArrayList<>(tmpVariants);
                            projectId = projectInfo.optLong("id");
                            version = projectInfo.optLong("revision");
                            // interval_seconds is clamped to at least 900: 300 gives 900000 ms,
                            // 3600 gives 3600000 ms, and a missing value gives 900000 ms.
                            intervalMillis = Math.max(projectInfo.optLong("interval_seconds"), 15 * 60) * 1000;
                            if (listener != null) {
                                listener.onGetTargetVars(variantsToJson(variants));
                            }
                        } else {
                            // A success without data counts as unchanged only when its message
                            // says so; the listener then gets the current list again.
                            if (jResponse.optString("message", "").contains("no new content")) {
                                if (listener != null) {
                                    listener.onGetTargetVars(variantsToJson(variants));
                                }
                            }
                        }

                        // Any status-200 reply, with or without data, restarts the interval and is
                        // persisted.
                        lastUpdateTime = System.currentTimeMillis();
                        save();
                    } else {
                        // A non-200 status leaves lastUpdateTime alone, so the next check retries;
                        // the server's illegal api key message is passed on as illegal appkey.
                        String message = jResponse.optString("message", "");
                        if (message.equals("illegal api key")) {
                            message = "illegal appkey";
                        }
                        if (listener != null) {
                            listener.onError(message);
                        }
                    }
                } catch (Exception e) {
                    AbUtils.log.e(Log.getStackTraceString(e));
                }
            }
        }
    }
}
