/*
 * Shows a horizontal row of seven toggle buttons, one per day of week numbered 1 to 7, and reports
 * which ones are checked. Each constructor calls init, which builds the buttons once and keeps
 * them in weekDays in day order, so a list index is the day minus one; setChecked and
 * getSelectedDaysOfWeek rely on that order. Labels come from string resources looked up by name.
 * The selection can be read back as day numbers, as a comma list of numbers or as a comma list of
 * labels.
 */
package br.com.renlalix.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import br.com.renlalix.R;

import java.util.ArrayList;
import java.util.List;

public class PickerDayOfWeekView extends LinearLayout{

    List<ToggleButton> weekDays;

    @SuppressLint("NewApi")
    public PickerDayOfWeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public PickerDayOfWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public PickerDayOfWeekView(Context context) {
        super(context);
        init();
    }

    protected void init(){
        setOrientation(HORIZONTAL);
        weekDays = new ArrayList<ToggleButton>(7);
        ToggleButton toggleButton;
        for(int i=1;i<=7;i++){
            toggleButton = new ToggleButton(getContext());
            // Width 0 with weight 1 makes the seven buttons share the row width equally.
            toggleButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            toggleButton.setBackgroundResource(R.drawable.weekly_bg);
            toggleButton.setPadding(0,0,0,0);
            toggleButton.setTextColor(getContext().getResources().getColor(R.color.btn_bg));
            toggleButton.setTextSize(12);
            toggleButton.setTypeface(toggleButton.getTypeface(), Typeface.BOLD);
            String txt = getDayOfWeekText(i);
            toggleButton.setText(txt);
            // Using the same text for on and off keeps the label unchanged when the button is
            // toggled.
            toggleButton.setTextOn(txt);
            toggleButton.setTextOff(txt);
            // The tag holds the day number that getSelectedDaysOfWeek reads back.
            toggleButton.setTag(i);
            weekDays.add(toggleButton);
            addView(toggleButton);
        }
    }

    public void setChecked(int dayOfWeek, boolean checked){
        // dayOfWeek must be 1 to 7; 0 or 8 fall outside the list.
        weekDays.get(dayOfWeek-1).setChecked(checked);
    }

    public static String getDayOfWeekText(Context context, int dayOfWeek){
        int id = context.getResources().getIdentifier("frequency_day_of_week_"+dayOfWeek, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource with that name, such as
        // frequency_day_of_week_3, exists, so a missing label gives an empty string.
        return id > 0 ? context.getString(id) : "";
    }

    public String getDayOfWeekText(int dayOfWeek){
        return getDayOfWeekText(getContext(), dayOfWeek);
    }

    public List<Integer> getSelectedDaysOfWeek(){
        List<Integer> selectedDaysOfWeek = new ArrayList<Integer>();
        for(ToggleButton toggleButton : weekDays){
            if (toggleButton.isChecked()) selectedDaysOfWeek.add((Integer)toggleButton.getTag());
        }
        return selectedDaysOfWeek;
    }

    public String getSelectedDescription(){
        List<Integer> daysOfWeek = getSelectedDaysOfWeek();
        String [] days = new String[daysOfWeek.size()];
        for(int i=0; i<daysOfWeek.size(); i++){
            days[i] = getDayOfWeekText(daysOfWeek.get(i));
        }
        return TextUtils.join(", ", days);
    }

    public String getSelected(){
        // Joins the day numbers with no space, so days 2, 4 and 6 checked give "2,4,6";
        // getSelectedDescription joins their labels with ", " instead.
        return TextUtils.join(",", getSelectedDaysOfWeek().toArray());
    }
}
