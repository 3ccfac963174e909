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
        for (String name : names) {
            try {
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false);
            } catch (Exception e) {
                failures.add(name + ": " + describe(e));
            }
        }
        if (!failures.isEmpty()) {
            fail("layouts that do not inflate:\n" + String.join("\n", failures));
        }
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
