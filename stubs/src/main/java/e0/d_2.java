// Bridge: the app's second name for androidx.fragment.app.Fragment (same letters as support.fragment.d_2).
package e0;

public class d_2 extends support.fragment.d_2 {
}
