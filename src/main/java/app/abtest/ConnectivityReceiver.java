/*
 * Reacts to connectivity broadcasts by asking the manager for a check, at most three times per
 * window. After three, only a broadcast arriving more than a day after the window began resets the
 * count and the window. That broadcast itself schedules nothing.
 */
package app.abtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * 网络监听器
 * 1. 监听网络连接状态 2.监听网络切换
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    public int retryCount = 0;
    public long lastRetryTime = 0L;
    // 忽略第一次收到的广播
    public boolean ignoreFirst = true;

    /**
     * The window is measured on the elapsed-since-boot clock, so wall-clock changes do not move
     * it.
     */
    public ConnectivityReceiver() {
        lastRetryTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Skips the first delivery, which for this sticky broadcast comes at registration and
        // reports the current state rather than a change.
        if (ignoreFirst) {
            ignoreFirst = false;
            return;
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            try {
                if (AbUtils.isNetworkAvailable(context)) {
                    if (retryCount < 3) {
                        ABTestManager abTestManager = ABTestManager.getInstance(context, null);
                        if (abTestManager != null) {
                            abTestManager.scheduleCheck();
                        }
                        retryCount++;
                    } else {
                        // 超过一天后重置重试次数
                        long duration = Math.abs(lastRetryTime - SystemClock.elapsedRealtime());
                        if (duration > 86400000L) {
                            retryCount = 0;
                            lastRetryTime = SystemClock.elapsedRealtime();
                        }
                    }
                }
            } catch (Exception e) {
                AbUtils.log.e(Log.getStackTraceString(e));
            }
        }
    }
}
