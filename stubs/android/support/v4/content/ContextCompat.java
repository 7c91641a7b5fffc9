// Stand-in for the Android support library's ContextCompat, which no reachable registry serves:
// only the member this app calls, handing on to the framework.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return context.startForegroundService(intent);
        return context.startService(intent);
    }
}
