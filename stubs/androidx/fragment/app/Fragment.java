package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library, not served by any
 * registry here). It is the platform's own android.app.Fragment under the AndroidX name.
 */
public class Fragment extends android.app.Fragment {
}
