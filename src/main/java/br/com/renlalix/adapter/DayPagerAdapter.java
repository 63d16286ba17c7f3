/*
 * Shows one page per calendar day in a pager that can be swiped almost without end in both
 * directions. Each page's date is worked out from a single anchor: currentDay is the date shown at
 * currentPosition, and getItem offsets from that pair. When a page is selected, both the anchor
 * date and position move. setDay replaces the anchor and forces every page to be rebuilt. Page
 * events are handled here first and then passed to an optional outer listener.
 */
package br.com.renlalix.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.ViewGroup;

import br.com.renlalix.util.BasePagerAdapter;

import java.util.Calendar;
import java.util.Date;

public class DayPagerAdapter extends BasePagerAdapter implements
		OnPageChangeListener {

	DayAdapter dayAdapter;
	Date currentDay;
	int currentPosition;
	OnPageChangeListener onPageChangeListener;

	public interface DayAdapter {
		View getView(Date day, View view, ViewGroup viewGroup);
	}

	public DayPagerAdapter(DayAdapter dayAdapter) {
		this.dayAdapter = dayAdapter;
		// Starts in the middle of the range so the user can swipe both back and forward.
		// Integer.MAX_VALUE / 2 is 1073741823.
		this.currentPosition = getCount() / 2;
		currentDay = new Date();
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the ViewPager drop and re-create every page on
		// notifyDataSetChanged, so all pages redraw after setDay changes the anchor.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	protected Date getItem(int position) {
		Calendar c = Calendar.getInstance();
		c.setTime(currentDay);
		// The offset from the anchor becomes a day count. For example, with currentPosition 100
		// and position 102, the page shows currentDay plus two days.
		c.add(Calendar.DAY_OF_MONTH, position - currentPosition);
		return c.getTime();
	}

	@Override
	protected View getView(Object item, View view, ViewGroup viewGroup) {
		return dayAdapter.getView((Date) item, view, viewGroup);
	}

	public void setDay(Date day) {
		this.currentDay = day;
		// The listener is told that the current position was selected again, so it can react to
		// the new date.
		notifyDataSetChanged();
		if (this.onPageChangeListener != null)
			this.onPageChangeListener.onPageSelected(currentPosition);
	}

	public Date getDay() {
		return this.currentDay;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (this.onPageChangeListener != null)
			this.onPageChangeListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (this.onPageChangeListener != null)
			this.onPageChangeListener.onPageScrolled(position, positionOffset,
					positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		Calendar c = Calendar.getInstance();
		c.setTime(currentDay);
		// Steps exactly one day toward the new position. This keeps in step with getItem when the
		// selected page is next to the old one.
		if (position > currentPosition) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			this.currentDay = c.getTime();
		} else {
			c.add(Calendar.DAY_OF_MONTH, -1);
			this.currentDay = c.getTime();
		}

		// Must be updated after the day step, so that later getItem offsets are measured from the
		// new date and position pair.
		currentPosition = position;

		if (this.onPageChangeListener != null)
			this.onPageChangeListener.onPageSelected(position);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
	}

}
