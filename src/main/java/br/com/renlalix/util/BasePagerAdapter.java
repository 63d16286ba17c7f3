package br.com.renlalix.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter whose pages are views built by getView from getItem, like a list adapter. Views
 * of destroyed pages are handed back to getView for reuse.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
    private List<View> recycled = new ArrayList<>();

    protected abstract Object getItem(int position);

    protected abstract View getView(Object item, View view, ViewGroup parent);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        View view = getView(getItem(position), convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycled.add((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
