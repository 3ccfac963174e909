// Bridge: the app's name for androidx.recyclerview.widget.LinearSnapHelper (attachToRecyclerView as b()).
package androidx.recyclerview.widget;

public class k_2 extends LinearSnapHelper {

    public void b(RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView);
    }
}
