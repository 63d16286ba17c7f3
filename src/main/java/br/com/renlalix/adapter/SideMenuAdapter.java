/*
 * Fills the side menu with one row per SideMenuItem constant, in declaration order. Each row is a
 * single TextView showing the item's string resource and optional left icon.
 */
package br.com.renlalix.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.util.SideMenuItem;

public class SideMenuAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        // The enum fixes the row count, so adding a constant adds a menu row.
        return SideMenuItem.values().length;
    }

    @Override
    public SideMenuItem getItem(int i) {
        return SideMenuItem.values()[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SideMenuItem itemMenu = getItem(i);

        if (view == null) {
            view = View.inflate(viewGroup.getContext(), R.layout.side_menu_item, null);
        }

        // The side_menu_item layout's root must be a TextView, or this cast fails.
        TextView item = (TextView) view;
        item.setText(itemMenu.resName);
        // Only a positive resource id is set as the left drawable; otherwise a recycled row's icon
        // is cleared.
        if (itemMenu.resIcon > 0) {
            item.setCompoundDrawablesWithIntrinsicBounds(itemMenu.resIcon, 0, 0, 0);
        } else {
            item.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        return view;
    }
}
