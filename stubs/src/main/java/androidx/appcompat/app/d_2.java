// Bridge: the app's name for androidx.appcompat.app.AppCompatActivity (renamed getters).
package androidx.appcompat.app;

import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.FragmentManager;

public class d_2 extends AppCompatActivity {

    public FragmentManager H() {
        return getSupportFragmentManager();
    }

    public ActionBar R() {
        return getSupportActionBar();
    }

    public OnBackPressedDispatcher w() {
        return getOnBackPressedDispatcher();
    }
}
