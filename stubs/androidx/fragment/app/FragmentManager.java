package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library). It carries the
 * platform's android.app.FragmentManager, which does the work.
 */
public class FragmentManager {
    final android.app.FragmentManager platformManager;

    FragmentManager(android.app.FragmentManager platformManager) {
        this.platformManager = platformManager;
    }
}
