package stubs;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: records each view in Android's log.
 */
public class Analytics {

    public void trackView(Enum<?> view) {
        Log.i("Analytics", "view " + view);
    }
}
