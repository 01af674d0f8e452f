/*
 * Stand-in for androidx.core's ActivityCompat, which is served only as an AAR: hands the permission
 * request on to the framework activity (the app calls it only from Android 6.0 on).
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No Android version check, unlike AndroidX, which answers directly on versions below
        // Android 6.0.
        activity.requestPermissions(permissions, requestCode);
    }
}
