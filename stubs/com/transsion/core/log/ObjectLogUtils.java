/*
 * Stand-in for the maker's log SDK, which can't be had here: writes to android.util.Log under the
 * global tag, with the caller's place as head and a line above and below as border when switched on.
 */
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {

    private final String globalTag;
    private final boolean logHead;
    private final boolean border;

    private ObjectLogUtils(Builder builder) {
        globalTag = builder.globalTag;
        logHead = builder.logHead;
        border = builder.border;
    }

    public void i(Object msg) {
        log(Log.INFO, msg);
    }

    public void d(Object msg) {
        log(Log.DEBUG, msg);
    }

    public void e(Object msg) {
        log(Log.ERROR, msg);
    }

    private void log(int priority, Object msg) {
        String text = String.valueOf(msg);
        if (logHead) {
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            text = caller.getClassName() + "." + caller.getMethodName()
                    + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ") " + text;
        }
        if (border) {
            text = "----------------\n" + text + "\n----------------";
        }
        Log.println(priority, globalTag, text);
    }

    public static class Builder {
        private String globalTag = "";
        private boolean logHead;
        private boolean border;

        public Builder setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean logHead) {
            this.logHead = logHead;
            return this;
        }

        public Builder setBorderSwitch(boolean border) {
            this.border = border;
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }
}
