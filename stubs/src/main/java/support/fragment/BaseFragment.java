// Bridge: the app's third name for androidx.fragment.app.Fragment (letters from support.fragment.d_2).
package support.fragment;

public class BaseFragment extends e0.d_2 {
}
