package intents;

import android.content.Context;
import android.content.Intent;

/**
 * Sends a result intent to this app's own receivers only.
 */
public final class IntentDispatcher {
    private IntentDispatcher() {}

    public static void dispatch(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
