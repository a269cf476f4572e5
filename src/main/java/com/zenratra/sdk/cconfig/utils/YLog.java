/*
 * Debug-gated logcat wrapper for remote config. Each level method logs only after setDebug(true),
 * prefixing the message with the caller's file name and line number taken from a fresh stack
 * trace. setDebug also switches ABLog, and setLogTag changes the tag for all later calls.
 */
package com.zenratra.sdk.cconfig.utils;

import android.util.Log;

import com.zenratra.sdk.cconfig.abtest.utils.ABLog;

public class YLog {

    static String tagStr ="YFRemoteConfig";
    static boolean isDebug = false;

    public static boolean isDebuggable() {
       return isDebug;
    }

    private static String createLog(String log) {
        StringBuffer buffer = new StringBuffer();
        // Produces text such as "(Foo.java:42)==>:message" from the fields captured just before by
        // getMethodNames.
        buffer.append("(").append(className).append(":").append(lineNumber).append(")==>:");
        buffer.append(log);
        return buffer.toString();
    }

    public static void setDebug(boolean isOpen){
        isDebug=isOpen;
        ABLog.setDebug(isOpen);
    }


    public static void setLogTag(String tag){
        tagStr=tag;
    }


    /**
     * These static fields are overwritten on every enabled log call and read immediately
     * afterwards by createLog.
     */
    static String className;
    static String methodName;
    static int lineNumber;


    /**
     * Element 0 is the YLog level method that created the Throwable, so element 1 is its caller.
     */
    private static void getMethodNames(StackTraceElement[] sElements) {
        className = sElements[1].getFileName();
        methodName = sElements[1].getMethodName();
        lineNumber = sElements[1].getLineNumber();
    }

    public static void e(String message)
    {
        // When debugging is off, no Throwable is created, so disabled logging skips the
        // stack-trace cost.
        if (isDebuggable())
        {
            getMethodNames(new Throwable().getStackTrace());
            Log.e(tagStr, createLog(message));
        }
    }

    public static void i(String message)
    {
        if (isDebuggable())
        {
            getMethodNames(new Throwable().getStackTrace());
            Log.i(tagStr, createLog(message));
        }
    }

    public static void d(String message)
    {
        if (isDebuggable())
        {
            getMethodNames(new Throwable().getStackTrace());
            Log.d(tagStr, createLog(message));
        }
    }

    public static void v(String message)
    {
        if (isDebuggable())
        {
            getMethodNames(new Throwable().getStackTrace());
            Log.v(tagStr, createLog(message));
        }
    }

    public static void w(String message)
    {
        if (isDebuggable())
        {
            getMethodNames(new Throwable().getStackTrace());
            Log.w(tagStr, createLog(message));
        }
    }


}
