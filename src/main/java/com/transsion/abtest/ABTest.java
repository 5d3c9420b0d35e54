package com.transsion.abtest;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.abtest.ABTestManager;
import app.abtest.DefaultABTest;

/**
 * The library's entry: init once, usually in Application.onCreate, then look variants up by layer
 * id.
 */
public class ABTest {

    public static ABTest instance;

    @Nullable
    private ABTestManager manager;

    /**
     * With a null context nothing is started.
     */
    public ABTest(@Nullable Context context, @Nullable ABTestSetting setting, @Nullable ABTestListener listener) {
        if (context != null) {
            // The worker loads the saved variants under this lock, so it sees the listener.
            synchronized (ABTestManager.class) {
                manager = ABTestManager.getInstance(context.getApplicationContext(), setting);
                manager.listener = listener;
            }
        }
    }

    /**
     * Only the first call starts the library.
     */
    public static synchronized void init(@NonNull Context context, @NonNull ABTestSetting setting,
                                         @Nullable ABTestListener listener) {
        if (instance == null) {
            instance = new ABTest(context, setting, listener);
        }
    }

    /**
     * Before init, a DefaultABTest that gives empty variants.
     */
    @NonNull
    public static synchronized ABTest getInstance() {
        return instance != null ? instance : new DefaultABTest();
    }

    /**
     * null when no variant of this layer is known.
     */
    @Nullable
    public ABTestVariant getVariant(long layerId) {
        return manager.getVariantByLayerId(layerId);
    }
}
