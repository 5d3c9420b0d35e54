/*
 * Static helpers shared by the A/B-test classes: a logger, a cached SSL socket factory,
 * process-name and network checks, the SIM country code, and whole-file read and write.
 * ABTestManager uses the process name to pick its cache file and the file helpers to persist it.
 * It also stores the socket factory here so later requests reuse it.
 */
package app.abtest;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.ObjectLogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class AbUtils {

    /**
     * One logger, tagged ABTest, is shared by every class; error paths log stack traces through it
     * rather than throwing.
     */
    public static ObjectLogUtils log = new ObjectLogUtils.Builder()
            .setGlobalTag("ABTest")
            .setLogHeadSwitch(true)
            .setBorderSwitch(false)
            .create();

    /**
     * Starts null; fetchVariants fills it on the first HTTPS request and reads it on every later
     * one, without locking.
     */
    public static SSLSocketFactory sslSocketFactory = null;

    /**
     * 获取进程名
     */
    public static String getProcessName(@NonNull Context context) {
        String processName = null;
        try {
            // On API 28 and up the name is read directly; older versions scan the running
            // processes for this pid.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                int pid = Process.myPid();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
                if (processInfoList != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processInfoList) {
                        if (process.pid == pid) {
                            processName = process.processName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When nothing matched or an exception was thrown, the package name is used instead.
        if (TextUtils.isEmpty(processName)) {
            processName = context.getPackageName();
        }
        return processName;
    }

    /**
     * 判断网络是否连接
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            // On API 23 and up a network counts only if it has a Wi-Fi, cellular, VPN or Ethernet
            // transport.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    return networkCapabilities != null &&
                            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                }
            } else {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo == null) {
                    return false;
                }
                return netInfo.isConnected();
            }
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
        }
        // Reached when there is no active network on API 23 and up, or after an exception.
        return false;
    }

    /**
     * 获取SIM国家代码，获取不到返回空字符串
     */
    @NonNull
    public static String getSimMcc() {
        String simOperator = DeviceInfo.getSimOperator();
        // The first three digits of a SIM operator code are the mobile country code: "12345" gives
        // "123". Shorter or empty codes give "".
        if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
            return simOperator.substring(0, 3);
        }
        return "";
    }

    /**
     * Replaces the file's content with the string encoded in the platform default charset;
     * failures are logged and the caller is not told.
     */
    public static void writeFile(@NonNull String fileName, @NonNull String content) {
        FileOutputStream fOutStream = null;
        try {
            fOutStream = new FileOutputStream(fileName);
            fOutStream.write(content.getBytes());
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
        } finally {
            if (fOutStream != null) {
                try {
                    fOutStream.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    @NonNull
    public static String readFile(@Nullable File file) {
        if (file == null) {
            return "";
        }
        FileInputStream fInStream = null;
        try {
            if (!file.exists()) {
                return "";
            }
            fInStream = new FileInputStream(file);
            // The buffer is sized by available() and filled by one read, then decoded with the
            // default charset, the same one writeFile uses.
            byte[] buf = new byte[fInStream.available()];
            fInStream.read(buf);
            return new String(buf);
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
        } finally {
            if (fInStream != null) {
                try {
                    fInStream.close();
                } catch (IOException e1) {
                }
            }
        }
        // Returns "" for a null, missing or unreadable file, which load treats as no cache.
        return "";
    }
}
