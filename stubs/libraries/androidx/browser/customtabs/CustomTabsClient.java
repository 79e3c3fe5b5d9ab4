package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for AndroidX Browser's CustomTabsClient (not served here): binds the browser's custom
 * tabs service through the framework; there is no browser to warm up.
 */
public class CustomTabsClient {
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean warmup(long flags) {
        return false;
    }

    public CustomTabsSession newSession(Object callback) {
        return new CustomTabsSession();
    }
}
