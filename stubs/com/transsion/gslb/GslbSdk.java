/*
 * Stand-in for the maker's GSLB SDK, which can't be had here. It resolves the given URLs' hosts
 * with the system's DNS and knows no other servers, so each URL is connected to as given.
 */
package com.transsion.gslb;

import android.content.Context;

import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GslbSdk {

    public interface InitListener {

        void onInitSuccess(Map<String, String> map);

        void onInitFail();
    }

    private static final Map<String, String> resolved = new ConcurrentHashMap<>();

    /**
     * Resolves off the calling thread, then reports each resolved URL with its address.
     */
    public static void init(Context context, String[] urls, InitListener listener) {
        new Thread(() -> {
            Map<String, String> map = new HashMap<>();
            for (String url : urls) {
                try {
                    map.put(url, InetAddress.getByName(new URL(url).getHost()).getHostAddress());
                } catch (Exception e) {
                    // left out: not resolved
                }
            }
            resolved.putAll(map);
            if (map.isEmpty()) {
                listener.onInitFail();
            } else {
                listener.onInitSuccess(map);
            }
        }, "GSLB init").start();
    }

    public static boolean isInitSuccess(String url) {
        return resolved.containsKey(url);
    }

    public static String getDomain(String url, boolean useGslb) {
        return url;
    }
}
