/*
 * Lazily created, process-wide singleton that keeps only the application context, so the Context
 * passed to the first getInstantce call is not itself retained.
 */
package com.belveria.baselibrary.util;

import android.content.Context;

public class RuntimePermitUtils {
    private RuntimePermitUtils(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * Receives one of the RUNTIME_PERMIT_STATE constants.
     */
    public interface CheckRuntimePermitCallback
    {
        void checkRuntimePermision(int permitState);
    }

    private static class CheckRPJog
    {
        int runtimePermit;
        CheckRuntimePermitCallback callback;
    }

    public static final int RUNTIME_PERMIT_STATE_HAD    =1;
    public static final int RUNTIME_PERMIT_STATE_FAILED =2;

    private Context mContext = null;
    private static RuntimePermitUtils g_runtimePermitUtils=null;
    /**
     * Synchronized so concurrent first calls create a single instance; later calls ignore their
     * context argument.
     */
    public static synchronized RuntimePermitUtils getInstantce(Context context)
    {
        if(g_runtimePermitUtils==null)
        {
            g_runtimePermitUtils = new RuntimePermitUtils(context);
        }
        return g_runtimePermitUtils;
    }
}
