/*
 * Part of the Robolectric host, not of the module: Robolectric delivers ordered broadcasts sent
 * without BroadcastOptions only. This hands the overload with options, which MainActivity uses,
 * to the same delivery; the options are left out, as no receiver here reads them.
 */
package io.github.drabera.honor;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class OrderedBroadcasts extends ShadowContextImpl {
    @Implementation
    protected void sendOrderedBroadcast(Intent intent, String permission, Bundle options,
            BroadcastReceiver result, Handler scheduler, int code, String data, Bundle extras) {
        sendOrderedBroadcast(intent, permission, result, scheduler, code, data, extras);
    }
}
