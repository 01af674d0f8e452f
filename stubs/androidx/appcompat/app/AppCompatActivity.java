/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which is served only as an AAR. The app uses
 * nothing of it beyond a plain framework Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike the AndroidX class, no support action bar or AppCompat theming exists here.
 */
public class AppCompatActivity extends Activity {
}
