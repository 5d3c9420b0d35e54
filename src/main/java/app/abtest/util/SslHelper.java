package app.abtest.util;

import android.util.Log;

import androidx.annotation.Nullable;

import app.abtest.AbUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TLS for https variant URLs, trusting what the platform trusts.
 */
public class SslHelper {

    /**
     * Checks the host against the server's certificate as the platform does.
     */
    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Returns null when no TLS context can be made.
     */
    @Nullable
    public static SSLContext createSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            AbUtils.log.e(Log.getStackTraceString(e));
            return null;
        }
    }
}
