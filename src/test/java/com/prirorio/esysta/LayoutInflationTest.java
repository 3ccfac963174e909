package com.prirorio.esysta;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Inflates every layout of src/main/res/layout with the app theme, so that a screen that cannot
 * open for want of a view class, a resource or a theme attribute fails here, named by its layout.
 *
 * The layouts are listed from the source folder: aapt 1 writes the whole symbol table into the R
 * class of every library package, so neither R.layout nor the resource package tells the app's
 * layouts from the libraries'.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /**
     * Layouts holding an app view or fragment class that is not in the build yet (pom.xml
     * excludes it, or it is not written yet), with those classes. Such a layout must fail on one
     * of its classes alone; once all of them are built it inflates, and this test fails until the
     * layout is taken out of here. Empty this map as the classes come into the build.
     */
    private static final Map<String, Set<String>> LAYOUTS_WITH_CUSTOM_VIEWS_NOT_IN_BUILD = Map.ofEntries(
            Map.entry("activity_dashboard", Set.of("com.prirorio.esysta.ui.widget.PageIndicator",
                    "com.prirorio.esysta.ui.GraphFragment")),
            Map.entry("activity_diary", Set.of("com.prirorio.esysta.ui.TimelineFragment")),
            Map.entry("activity_onboarding_wizard", Set.of("com.prirorio.esysta.ui.widget.PageIndicator")),
            Map.entry("activity_product_tour", Set.of("com.prirorio.esysta.ui.widget.PageIndicator")),
            Map.entry("color_list_item", Set.of("com.prirorio.esysta.ui.widget.CircleView")),
            Map.entry("dialog_preparation", Set.of("com.prirorio.esysta.ui.widget.KeyBackEditText")),
            Map.entry("fragment_page_one", Set.of("com.prirorio.esysta.ui.widget.StackBarView")),
            Map.entry("glucose_list_item", Set.of("com.prirorio.esysta.ui.widget.CircleView")),
            Map.entry("insulin_list_item", Set.of("com.prirorio.esysta.ui.widget.CircleView")),
            Map.entry("step_linear", Set.of("com.prirorio.esysta.ui.widget.CircleView")));

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        String basedir = System.getProperty("basedir");
        File dir = basedir == null ? new File("src/main/res/layout") : new File(basedir, "src/main/res/layout");
        Set<String> names = new TreeSet<>();
        String[] files = dir.list();
        assertTrue("no layouts in " + dir.getAbsolutePath(), files != null && files.length > 0);
        for (String file : files) {
            names.add(file.replace(".xml", ""));
        }

        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.setFactory2(new FragmentTagCheck());

        List<String> failures = new ArrayList<>();
        for (String name : LAYOUTS_WITH_CUSTOM_VIEWS_NOT_IN_BUILD.keySet()) {
            if (!names.contains(name)) {
                failures.add(name + ": listed as not in the build, but there is no such layout");
            }
        }
        for (String name : names) {
            int id = R.layout.class.getField(name).getInt(null);
            Set<String> missingClasses = LAYOUTS_WITH_CUSTOM_VIEWS_NOT_IN_BUILD.get(name);
            try {
                inflater.inflate(id, new FrameLayout(context), false);
                if (missingClasses != null) {
                    failures.add(name + ": inflates now; take it out of LAYOUTS_WITH_CUSTOM_VIEWS_NOT_IN_BUILD");
                }
            } catch (Exception e) {
                String missing = missingClassOf(e);
                if (missingClasses == null || missing == null || !missingClasses.contains(missing)) {
                    failures.add(name + ": " + describe(e));
                }
            }
        }
        if (!failures.isEmpty()) {
            fail("layouts that do not inflate:\n" + String.join("\n", failures));
        }
    }

    /** The name of the class whose absence broke the inflation, or null for any other cause. */
    private static String missingClassOf(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException) {
                return t.getMessage();
            }
        }
        return null;
    }

    private static String describe(Throwable e) {
        List<String> causes = new ArrayList<>();
        for (Throwable t = e; t != null; t = t.getCause()) {
            causes.add(t.toString());
        }
        return String.join(" / ", causes);
    }

    /**
     * A <fragment> tag needs the fragment manager of a running activity. The tag is checked for a
     * fragment class in the build and replaced by a plain frame; the fragment's own layout is
     * inflated by this test on its own.
     */
    private static class FragmentTagCheck implements LayoutInflater.Factory2 {
        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            if (!"fragment".equals(name)) {
                return null;
            }
            String className = null;
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeNameResource(i) == android.R.attr.name) {
                    className = attrs.getAttributeValue(i);
                }
            }
            try {
                if (!Fragment.class.isAssignableFrom(Class.forName(className, false, context.getClassLoader()))) {
                    throw new IllegalStateException(className + " is not a Fragment");
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("fragment class not found", e);
            }
            return new FrameLayout(context, attrs);
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }
    }
}
