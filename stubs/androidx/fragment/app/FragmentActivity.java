package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment library), built on the
 * platform's android.app.Activity so that fragments and dialogs really show.
 */
public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Each call builds a new wrapper, whereas AndroidX returns the one manager the activity
        // keeps.
        return new FragmentManager(getFragmentManager());
    }
}
