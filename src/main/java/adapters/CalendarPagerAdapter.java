/*
 * Supplies a ViewPager with a fixed number of CalendarPage objects built by a PageFactory and
 * keeps each instantiated page in an array by position. reloadPage and swapPages change a page's
 * content in place: they move child views into its existing container and copy a date onto it, so
 * the pager keeps the same container object. refreshAll reloads every slot.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.GregorianCalendar;

public class CalendarPagerAdapter
  extends PagerAdapter
{
  private final int pageCount;
  private final CalendarPage[] pages;
  private final PageFactory pageFactory;

  public CalendarPagerAdapter(int pageCount, PageFactory pageFactory)
  {
    this.pageCount = pageCount;
    // Slots are filled only by instantiateItem. reloadPage, swapPages and refreshAll read them, so
    // the page at an index must have been instantiated first.
    pages = new CalendarPage[pageCount];
    this.pageFactory = pageFactory;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    CalendarPage page = (CalendarPage)object;
    container.removeView(page.getContainer());
  }

  @Override
  public int getCount()
  {
    return pageCount;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    CalendarPage page = pageFactory.createPage(position);
    pages[position] = page;
    container.addView(page.getContainer());
    return page;
  }

  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    // The page's container is the view added in instantiateItem, so that is the view the pager
    // matches against.
    return view == ((CalendarPage)object).getContainer();
  }

  // Moves the views of a freshly created page into the existing one.
  public void reloadPage(int index) {
    CalendarPage page = pages[index];
    CalendarPage newPage = pageFactory.createPage(index);

    // The page's old children are removed first. The loop below can safely call removeChildView,
    // because that leaves newPage's list unchanged.
    page.clearViews();
    for (View child : newPage.getViews()) {
      newPage.removeChildView(child);
      page.addChildView(child);
    }

    // The page gets its own calendar holding the same instant instead of sharing newPage's
    // GregorianCalendar object.
    GregorianCalendar pageDate = new GregorianCalendar();
    pageDate.setTimeInMillis(newPage.getDate().getTimeInMillis());
    page.setDate(pageDate);
  }

  public void swapPages(int dragged, int dropped)
  {
    CalendarPage draggedPage = pages[dragged];
    CalendarPage droppedPage = pages[dropped];
    // With equal indexes, clearing the dropped page would also empty the dragged page's list
    // before it is copied, so the method returns early.
    if (dragged == dropped)
      return;

    droppedPage.clearViews();
    for (View view : draggedPage.getViews()) {
      draggedPage.removeChildView(view);
      droppedPage.addChildView(view);
    }

    GregorianCalendar droppedPageDate = new GregorianCalendar();
    droppedPageDate.setTimeInMillis(draggedPage.getDate().getTimeInMillis());
    droppedPage.setDate(droppedPageDate);
  }

  public void refreshAll()
  {
    // Each index goes through reloadPage, so every slot must hold an instantiated page.
    for (int i = 0; i < pages.length; i++)
      reloadPage(i);
  }

  public static abstract interface PageFactory
  {
    public abstract CalendarPage createPage(int position);
  }
}
