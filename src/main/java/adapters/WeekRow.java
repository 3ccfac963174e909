/*
 * Pairs a week's calendar with a ViewGroup and a list of the group's child views, captured at
 * construction. Adding and clearing update both the container and the list. Removing a single view
 * detaches it from the container only.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class WeekRow {
	private final ViewGroup container;
	private final ArrayList<View> childViews;
	private GregorianCalendar calendar;

	public WeekRow(GregorianCalendar calendar, ViewGroup container) {
		this.calendar = calendar;
		this.container = container;

		int childCount = container.getChildCount();
		childViews = new ArrayList<>(childCount);
		for (int i = 0; i < childCount; ++i) {
			childViews.add(this.container.getChildAt(i));
		}
	}

	public void addChildView(View view) {
		container.addView(view);
		childViews.add(view);
	}

	public GregorianCalendar getCalendar() {
		return calendar;
	}

	public ArrayList<View> getChildViews() {
		return childViews;
	}

	public ViewGroup getContainer() {
		return container;
	}

	public void clearViews() {
		container.removeAllViews();
		childViews.clear();
	}

	public void removeChildView(View v) {
		// The list keeps the view, which lets WeekPagerAdapter iterate getChildViews while it
		// moves views out.
		container.removeView(v);
	}

	public void setCalendar(GregorianCalendar calendar) {
		this.calendar = calendar;
	}
}
