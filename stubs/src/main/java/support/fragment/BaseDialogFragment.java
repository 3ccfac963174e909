// Bridge: the app's name for androidx.fragment.app.DialogFragment (renamed setArguments, setCancelable, show).
package support.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class BaseDialogFragment extends DialogFragment {

    public void p1(Bundle args) {
        setArguments(args);
    }

    public void L1(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void O1(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
