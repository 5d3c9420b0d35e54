package com.transsion.abtest;

import org.json.JSONObject;

/**
 * One experiment's variant for one layer. variants holds the variant's info object.
 */
public class ABTestVariant {
    public final long expId;
    public final long layerId;
    public final long varId;
    public final JSONObject variants;

    /**
     * The empty variant: ids 0 and no info.
     */
    public ABTestVariant() {
        this(0L, 0L, 0L, new JSONObject());
    }

    public ABTestVariant(long expId, long layerId, long varId, JSONObject info) {
        this.expId = expId;
        this.layerId = layerId;
        this.varId = varId;
        this.variants = info;
    }
}
