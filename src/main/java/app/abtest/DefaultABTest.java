/*
 * Fallback ABTest used when init was never called: every lookup logs an error and returns an empty
 * variant, whatever the layer id.
 */
package app.abtest;

import android.util.Log;

import com.transsion.abtest.ABTest;
import com.transsion.abtest.ABTestVariant;

/**
 * 如果使用者未调用 ABTest 的 init 方法，则默认使用这个
 */
public class DefaultABTest extends ABTest {

    public DefaultABTest() {
        super(null, null, null);
    }

    @Override
    public ABTestVariant getVariant(long layerId) {
        Log.e("ABTest", "ABTest init method not called");
        return new ABTestVariant();
    }
}
