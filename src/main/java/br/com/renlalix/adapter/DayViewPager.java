/*
 * A ViewPager that owns a DayPagerAdapter and is built through config. config must run before
 * setDay, getDay or setOnPageChangeListener, because those all go through pagerAdapter.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.Date;

public class DayViewPager extends ViewPager {

	DayPagerAdapter pagerAdapter;

	public DayViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DayViewPager(Context context) {
		super(context);
	}

	public void config(DayPagerAdapter.DayAdapter dayAdapter) {
		this.pagerAdapter = new DayPagerAdapter(dayAdapter);
		// Calls super because this class's own setAdapter always throws.
		super.setAdapter(pagerAdapter);
		// Opens on the middle item, which equals the adapter's starting currentPosition, so the
		// first page shown is the adapter's starting day.
		setCurrentItem(pagerAdapter.getCount() / 2);
		// The adapter stays the pager's real page listener, so it can move its date before any
		// outer listener runs.
		super.setOnPageChangeListener(pagerAdapter);
	}

	@Override
	public final void setAdapter(PagerAdapter adapter) {
		throw new IllegalArgumentException();
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// Outer listeners are stored in the adapter, which forwards each event after updating its
		// date.
		pagerAdapter.setOnPageChangeListener(listener);
	}

	public void setDay(Date day) {
		pagerAdapter.setDay(day);
	}

	public Date getDay() {
		return pagerAdapter.getDay();
	}

	public void goToNext() {
		setCurrentItem(getCurrentItem() + 1);
	}

	public void goToPrev() {
		setCurrentItem(getCurrentItem() - 1);
	}

	public DayPagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

}
