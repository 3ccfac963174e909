/*
 * Base for classes that drive a transition framework through untyped Object transitions, with the
 * framework calls left abstract for subclasses. Its concrete helpers gather views from a hierarchy
 * by visibility, transition group or transition name. Several helpers change transition names at
 * once or register OneShotPreDrawListener runnables that set or restore names just before the next
 * draw, so the timing of those calls relative to drawing matters.
 */
package support.fragment;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewGroupCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public abstract class ViewTransitionImpl
{
    public abstract void addTargets(Object transition, ArrayList<View> targets);

    public abstract void addTargetsToView(Object transition, View container, ArrayList<View> targets);

    public abstract Object cloneTransition(Object transition);

    public abstract boolean canHandle(Object transition);

    /**
     * Fills epicenter with the view's rectangle in screen coordinates. Example: a 100x50 view at
     * (10, 20) gives left 10, top 20, right 110, bottom 70.
     */
    protected void getBoundsOnScreen(View view, Rect epicenter) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        epicenter.set(left, location[1], view.getWidth() + left, location[1] + view.getHeight());
    }

    /**
     * A null list counts as empty.
     */
    protected static boolean isEmptyList(List list) {
        return (list == null) || list.isEmpty();
    }

    public abstract Object wrapTransition(Object transition);

    public abstract Object mergeSequence(Object transition1, Object transition2, Object transition3);

    public abstract Object mergeTogether(Object transition1, Object transition2, Object transition3);

    public abstract void setTransitionTargets(Object transition, ArrayList<View> inViews, ArrayList<View> outViews);

    public abstract void replaceTargets(Object transition, ArrayList<View> oldTargets, ArrayList<View> newTargets);

    public abstract void scheduleRemoveTargets(Object transition, View parent);

    // Adds the view and its descendants breadth-first, skipping views that were already in the list.
    protected static void addViewTree(List<View> views, View v) {
        // start marks where this call's additions begin. Only entries before it are checked for
        // duplicates, and the loop uses the list from start onward as a breadth-first queue.
        int start = views.size();
        if (containsViewBefore(views, v, start)) {
            return;
        }
        views.add(v);
        // views.size() is read again on each pass because children are appended during the loop.
        for (int i = start; i < views.size(); i++) {
            v = views.get(i);
            if ((v instanceof ViewGroup)) {
                ViewGroup parent = (ViewGroup)v;
                int numChildren = parent.getChildCount();
                for (int childIndex = 0; childIndex < numChildren; childIndex++) {
                    v = parent.getChildAt(childIndex);
                    // Only views that were in the list before this call are skipped; new children
                    // are appended to be scanned later.
                    if (!containsViewBefore(views, v, start)) {
                        views.add(v);
                    }
                }
            }
        }
    }

    /**
     * Compares by identity (==) and scans only indexes 0 to end - 1.
     */
    private static boolean containsViewBefore(List<View> views, View view, int end) {
        for (int i = 0; i < end; i++) {
            if (views.get(i) == view) {
                return true;
            }
        }
        return false;
    }

    public abstract void scheduleHideViews(Object transition, View parent, ArrayList<View> views);

    public abstract void mergeAllTransitions(Object together, Object sequence, ArrayList<View> inChildren, Object sharedElementTransition, ArrayList<View> inSharedElements, Object finalTransition, ArrayList<View> outChildren);

    /**
     * Visible leaf views are added. A visible transition group is added as one view without
     * visiting its children. Views that are not VISIBLE are skipped together with their subtrees.
     */
    void addVisibleViews(ArrayList<View> views, View v) {
        if (v.getVisibility() == View.VISIBLE) {
            if ((v instanceof ViewGroup)) {
                ViewGroup group = (ViewGroup)v;
                if (ViewGroupCompat.isTransitionGroup(group)) {
                    views.add(v);
                } else {
                    int numChildren = group.getChildCount();
                    for (int index = 0; index < numChildren; index++) {
                        v = group.getChildAt(index);
                        addVisibleViews(views, v);
                    }
                }
            } else {
                views.add(v);
            }
        }
    }

    public abstract void setEpicenter(Object trans, View view);

    public abstract void setEpicenterRect(Object trans, Rect bounds);

    /**
     * Returns names in list order, null entries included, and clears each view's name as it is
     * read.
     */
    ArrayList<String> captureTransitionNames(ArrayList<View> sharedElements) {
        ArrayList<String> names = new ArrayList();
        int numSharedElements = sharedElements.size();
        for (int i = 0; i < numSharedElements; i++) {
            View view = sharedElements.get(i);
            names.add(ViewCompat.getTransitionName(view));
            ViewCompat.setTransitionName(view, null);
        }
        return names;
    }

    /**
     * Maps every visible view that has a transition name, descending only into visible groups.
     * When two views share a name, the later one in depth-first order replaces the earlier.
     */
    void findNamedViews(Map<String, View> namedViews, View view) {
        if (view.getVisibility() == View.VISIBLE) {
            String transitionName = ViewCompat.getTransitionName(view);
            if (transitionName != null) {
                namedViews.put(transitionName, view);
            }
            if ((view instanceof ViewGroup)) {
                ViewGroup viewGroup = (ViewGroup)view;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    findNamedViews(namedViews, viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * At the next pre-draw, each named view is renamed to the key in nameOverrides whose value
     * equals its current name. A name with no such key becomes null.
     */
    void setNamesOnPreDraw(final View view, final ArrayList<View> views, final Map<String, String> nameOverrides) {
        OneShotPreDrawListener.add(view, new Runnable() {
            @Override
            public void run() {
                int numSharedElements = views.size();
                for (int i = 0; i < numSharedElements; i++) {
                    View view = (View)views.get(i);
                    String name = ViewCompat.getTransitionName(view);
                    if (name != null) {
                        String newName = ViewTransitionImpl.findKeyByValue(nameOverrides, name);
                        ViewCompat.setTransitionName(view, newName);
                    }
                }
            }
        });
    }

    /**
     * Linear scan that returns the first matching key in the map's iteration order, or null if
     * none matches.
     */
    static String findKeyByValue(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return (String)entry.getKey();
            }
        }
        return null;
    }

    // Exchanges the transition names between the two shared element lists and restores them before the next draw.
    void swapSharedElements(View container, final ArrayList<View> sharedElementsIn, final ArrayList<View> sharedElementsOut, final ArrayList<String> inNames, final Map<String, String> nameOverrides) {
        // The count comes from sharedElementsOut, but sharedElementsIn and inNames are indexed
        // with the same i, so all three lists must be aligned and at least this long.
        int numSharedElements = sharedElementsOut.size();
        final ArrayList<String> outNames = new ArrayList();
        for (int i = 0; i < numSharedElements; i++) {
            View view = sharedElementsIn.get(i);
            String name = ViewCompat.getTransitionName(view);
            outNames.add(name);
            if (name != null) {
                ViewCompat.setTransitionName(view, null);
                // nameOverrides maps an in view's current name to an in-name; the out view whose
                // inNames entry equals it takes over the name. Example: an in view named "a", with
                // overrides {"a" to "b"} and inNames[1] equal to "b", renames sharedElementsOut[1]
                // to "a".
                String inName = (String)nameOverrides.get(name);
                for (int j = 0; j < numSharedElements; j++) {
                    if (inName.equals(inNames.get(j))) {
                        ViewCompat.setTransitionName((View)sharedElementsOut.get(j), name);
                        break;
                    }
                }
            }
        }
        final int numFinalNames = numSharedElements;
        OneShotPreDrawListener.add(container, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < numFinalNames; i++) {
                    // Restores names at the next pre-draw: out views get their inNames entries
                    // back and in views get their captured original names.
                    ViewCompat.setTransitionName((View)sharedElementsOut.get(i), (String)inNames.get(i));
                    ViewCompat.setTransitionName((View)sharedElementsIn.get(i), (String)outNames.get(i));
                }
            }
        });
    }

    /**
     * At the next pre-draw, each view is renamed to namedViews.get of its current name. A name
     * missing from the map becomes null.
     */
    void setNamesOnLayout(ViewGroup view, final ArrayList<View> views, final Map<String, String> namedViews) {
        OneShotPreDrawListener.add(view, new Runnable() {
            @Override
            public void run() {
                int numSharedElements = views.size();
                for (int i = 0; i < numSharedElements; i++) {
                    View view = (View)views.get(i);
                    String name = ViewCompat.getTransitionName(view);
                    ViewCompat.setTransitionName(view, (String)namedViews.get(name));
                }
            }
        });
    }

    public abstract void beginDelayedTransition(ViewGroup sceneRoot, Object transition);

    public abstract void removeTarget(Object transition, View view);
}
