package com.transsion.abtest;

import androidx.annotation.Nullable;

/**
 * The project id and key, the base URL handed to GSLB and the URL the variants are asked from.
 */
public class ABTestSetting {
    private final long appid;
    @Nullable
    private final String appKey;
    private final String baseUrl;
    private final String variantUrl;

    /**
     * A null appKey sends no x-api-key header.
     */
    public ABTestSetting(long appid, @Nullable String appKey, String baseUrl, String variantUrl) {
        this.appid = appid;
        this.appKey = appKey;
        this.baseUrl = baseUrl;
        this.variantUrl = variantUrl;
    }

    public long getAppid() {
        return appid;
    }

    @Nullable
    public String getAppKey() {
        return appKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getVariantUrl() {
        return variantUrl;
    }
}
