/*
 * A started Android Service with no logic; onBind returns null, so clients can start it but cannot
 * bind to it.
 */
package com.talbevik.talbevik.module.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class NetworkService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
