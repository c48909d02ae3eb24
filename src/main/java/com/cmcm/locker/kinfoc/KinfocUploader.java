package com.cmcm.locker.kinfoc;

import android.content.Context;

public class KinfocUploader {
    /**
     * Starts sending the cached packets now; does nothing before KinfocInit.init.
     */
    public static void upload(Context context) {
        // Read once into a local so a concurrent init cannot change it between the check and the
        // call.
        Reporter reporter = KinfocInit.getReporter();
        if (reporter != null) {
            reporter.startCacheSenders();
        }
    }
}
