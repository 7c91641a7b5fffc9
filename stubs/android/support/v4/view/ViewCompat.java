// Stand-in for the Android support library's ViewCompat, which no reachable registry serves: only
// the member this app calls, handing on to the framework.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
