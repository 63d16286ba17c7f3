/*
 * Lays out one square toggle per Colors constant, each framed in that color's text shade, and
 * keeps at most one toggle on at a time. A toggle's index in toggles equals the ordinal of its
 * color, so the getters and setSelectedColor map between toggles and Colors.values() by position.
 * Checking one toggle unchecks the rest through onCheckedChanged.
 */
package br.com.renlalix.picker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import br.com.renlalix.R;
import br.com.renlalix.util.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class PickerColorsView
        extends FlowLayout
        implements CompoundButton.OnCheckedChangeListener {
    /**
     * Filled in init in Colors order, so position i holds the toggle for Colors.values()[i].
     */
    List<ToggleButton> toggles;

    public PickerColorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerColorsView(Context context) {
        super(context);
        init();
    }

    protected void init() {
        toggles = new ArrayList<>(Colors.values().length);
        for (int i = 0; i < Colors.values().length; i++) {
            FrameLayout frameLayout = new FrameLayout(getContext());
            frameLayout.setBackgroundColor(Color.parseColor(Colors.values()[i].colorText));
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(10, 10);
            frameLayout.setLayoutParams(params);

            ToggleButton button = new ToggleButton(getContext());
            // Each toggle is 49dp square, converted to pixels for the current screen.
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(calcDpi(49), calcDpi(49));
            button.setLayoutParams(buttonParams);
            button.setTextOn("");
            button.setTextOff("");
            button.setText("");
            button.setBackgroundResource(R.drawable.colors_bg);
            button.setTag(i);
            button.setOnCheckedChangeListener(this);
            toggles.add(button);

            frameLayout.addView(button);
            addView(frameLayout);
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates, so 49dp at density 2.0 gives
     * 98.
     */
    protected int calcDpi(int dp) {
        Resources r = getContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Returns the background of the first checked toggle, or null when none is checked.
     */
    public String getSelectedColorBg() {
        String colorBg = null;

        for (int i = 0; i < toggles.size(); i++) {
            if (toggles.get(i).isChecked()) {
                colorBg = Colors.values()[i].colorBg;
                break;
            }
        }

        return colorBg;
    }

    public String getSelectedColorText() {
        String colorText = null;

        for (int i = 0; i < toggles.size(); i++) {
            if (toggles.get(i).isChecked()) {
                colorText = Colors.values()[i].colorText;
                break;
            }
        }

        return colorText;
    }

    /**
     * Checking the matching toggle clears the others through onCheckedChanged; a null or unknown
     * value leaves the current selection as it is.
     */
    public void setSelectedColor(String colorBg) {

        for (int i = 0; i < toggles.size(); i++) {
            if (Colors.values()[i].colorBg.equals(colorBg)) {
                toggles.get(i).setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean state) {
        // Only a toggle turning on clears the others; the off events this causes change nothing,
        // and turning the selected toggle off leaves none selected.
        for (int i = 0; i < toggles.size(); i++) {
            if (state && !button.equals(toggles.get(i))) {
                toggles.get(i).setChecked(false);
            }
        }
    }

    /**
     * Each constant pairs a light background with a darker text color, both as hex strings for
     * Color.parseColor.
     */
    public static enum Colors {
        Red("#ffd9d9", "#c46363"), Orange("#ffd2a6", "#d6914b"), Yellow("#fff9b1", "#b49400"), Green("#daf1bb", "#5f8728"), Blue(
                "#d7eaf6", "#00558f"), Purple(
                "#e3d4fb", "#7f5abb");
        public String colorBg;
        public String colorText;

        Colors(String colorBg, String colorText) {
            this.colorBg = colorBg;
            this.colorText = colorText;
        }
    }
}
