/*
 * Supplies a fixed number of week pages to a ViewPager. It gets each page's WeekRow from a
 * provider and adds the row's container to the pager. The adapter remembers the last WeekRow made
 * for each position, so reloadWeek and swapWeeks can replace a page's child views and calendar in
 * place without the pager building a new page. Both need those positions to have been instantiated
 * first.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.GregorianCalendar;

public class WeekPagerAdapter extends PagerAdapter {

	final private WeekRow[] weeks;
	final private int count;
	final private WeekProvider provider;

	public WeekPagerAdapter(int count, WeekProvider provider) {
		this.count = count;
		weeks = new WeekRow[count];
		this.provider = provider;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		WeekRow week = (WeekRow) object;
		container.removeView(week.getContainer());
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		WeekRow week = provider.getWeek(position);
		// destroyItem leaves this entry in place, so the array can keep rows whose containers have
		// left the pager.
		weeks[position] = week;
		container.addView(week.getContainer());
		return week;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((WeekRow)object).getContainer();
	}

	public void reloadWeek(int i) {
		WeekRow currentWeek = weeks[i];
		WeekRow newWeek = provider.getWeek(i);

		currentWeek.clearViews();

		// move the views of the new week into the current one
		for (View v : newWeek.getChildViews()) {
			// removeChildView changes only the container, not the list being iterated, so the loop
			// visits every child view.
			newWeek.removeChildView(v);
			currentWeek.addChildView(v);
		}

		//update calendar
		GregorianCalendar gc = new GregorianCalendar();
		// The calendar is copied, so the two rows don't share one mutable instance.
		gc.setTimeInMillis(newWeek.getCalendar().getTimeInMillis());
		currentWeek.setCalendar(gc);
	}

	public void swapWeeks(int one, int two) {
		WeekRow weekOne = weeks[one];
		WeekRow weekTwo = weeks[two];

		weekTwo.clearViews();

		// Views move one way, from the first row into the second. The first row's container ends
		// up empty, while its list still holds the moved views.
		for (View v : weekOne.getChildViews()) {
			weekOne.removeChildView(v);
			weekTwo.addChildView(v);
		}

		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(weekOne.getCalendar().getTimeInMillis());
		weekTwo.setCalendar(gc);
	}

	public void reloadAll() {
		// Reads weeks[i] for every position, so each position must have been instantiated.
		for (int i = 0; i < weeks.length; ++i) {
			reloadWeek(i);
		}
	}

	public interface WeekProvider {
		WeekRow getWeek(int position);
	}
}
