/*
 * Pairs a ViewGroup with a date and a list of its child views; addChildView and clearViews update
 * the container and the list together so that views can be moved from one page into another.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class CalendarPage
{
  private final ViewGroup container;
  private final ArrayList<View> views;
  private GregorianCalendar date;

  public CalendarPage(GregorianCalendar date, ViewGroup container)
  {
    this.date = date;
    this.container = container;

    // Seeds the list with the container's existing children so getViews includes them.
    int count = container.getChildCount();
    views = new ArrayList(count);

    for (int i = 0; i < count; i++)
      views.add(this.container.getChildAt(i));
  }

  public void addChildView(View child)
  {
    container.addView(child);
    views.add(child);
  }

  public GregorianCalendar getDate()
  {
    return date;
  }

  public ArrayList<View> getViews() {
    return views;
  }

  public ViewGroup getContainer() {
    return container;
  }

  public void clearViews()
  {
    container.removeAllViews();
    views.clear();
  }

  public void removeChildView(View child) {
    // Only detaches the view from the container and leaves the list untouched, so callers can loop
    // over getViews while moving each child out.
    container.removeView(child);
  }

  public void setDate(GregorianCalendar date) {
    this.date = date;
  }
}
