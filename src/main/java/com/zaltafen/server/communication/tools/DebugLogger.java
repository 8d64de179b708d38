/*
 * Static logging facade over android.util.Log that writes under the fixed tag DEBUG_MODE only
 * while a process-wide debug flag is on. Each public e, d, i and w method maps to a level constant
 * and forwards to one of two log overloads, with or without an exception. When the flag is off,
 * every call is a no-op.
 */
package com.zaltafen.server.communication.tools;

public class DebugLogger
{
    /**
     * Private level codes, used only to pick the Log method in the switches. Their numeric order
     * carries no meaning.
     */
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int ERROR = 3;
    private static final int WARING = 0;
    private static final String LOG_TAG = "DEBUG_MODE";

    /**
     * Defaults to false, so nothing is logged until setIsInDebugMode(true) is called. Being
     * static, the setting applies to all callers at once.
     */
    private static boolean mIsInDebugMode = false;

    public static void setIsInDebugMode(boolean isDebugMode)
    {
        mIsInDebugMode = isDebugMode;
    }

    public static boolean isInDebugMode()
    {
        return mIsInDebugMode;
    }

    public static void e(String message)
    {
        log(ERROR, message);
    }

    public static void d(String message)
    {
        log(DEBUG, message);
    }

    public static void i(String message)
    {
        log(INFO, message);
    }

    public static void w(String message)
    {
        log(WARING, message);
    }

    /**
     * A mode outside the four constants falls through the switch and logs nothing.
     */
    private static void log(int mode, String message)
    {
        if (mIsInDebugMode)
        {
            switch (mode)
            {
                case INFO:
                    android.util.Log.i(LOG_TAG, message);
                    break;
                case DEBUG:
                    android.util.Log.d(LOG_TAG, message);
                    break;
                case ERROR:
                    android.util.Log.e(LOG_TAG, message);
                    break;
                case WARING:
                    android.util.Log.w(LOG_TAG, message);
                    break;
            }
        }
    }

    public static void e(String message, Exception e)
    {
        log(ERROR, message, e);
    }

    public static void d(String message, Exception e)
    {
        log(DEBUG, message, e);
    }

    public static void i(String message, Exception e)
    {
        log(INFO, message, e);
    }

    public static void w(String message, Exception e)
    {
        log(WARING, message, e);
    }

    /**
     * Same dispatch as the two-argument log, passing the exception so Log appends its stack trace.
     */
    private static void log(int mode, String message, Exception e)
    {
        if (mIsInDebugMode)
        {
            switch (mode)
            {
                case INFO:
                    android.util.Log.i(LOG_TAG, message, e);
                    break;
                case DEBUG:
                    android.util.Log.d(LOG_TAG, message, e);
                    break;
                case ERROR:
                    android.util.Log.e(LOG_TAG, message, e);
                    break;
                case WARING:
                    android.util.Log.w(LOG_TAG, message, e);
                    break;
            }
        }
    }
}
