package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.DialogFragment (AndroidX Fragment library), built on the
 * platform's android.app.DialogFragment: onCreateDialog, getActivity, getResources and dismiss
 * come from there, so the dialog really shows.
 */
public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.platformManager, tag);
    }

    /** The manager that holds this fragment, e.g. to show a further dialog from this one. */
    public FragmentManager getParentFragmentManager() {
        // This returns a new wrapper on each call. The real method throws when the fragment has no
        // manager, but this one wraps the null.
        return new FragmentManager(getFragmentManager());
    }
}
