package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers the in-app receivers of WeChat results on the application context; the results are
 * sent inside the app only (see IntentDispatcher).
 */
public final class WxResultSender {
    private WxResultSender() {}

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        Context app = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }
}
