package com.transsion.abtest;

/**
 * Receives this device's variants as a JSON array, or the reason they could not be had.
 */
public interface ABTestListener {

    void onGetTargetVars(String json);

    void onError(String message);
}
