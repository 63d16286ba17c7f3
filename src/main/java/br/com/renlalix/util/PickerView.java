/*
 * Shows one NumberPicker per column, laid out side by side and centred, with row counts and labels
 * taken from a PickerViewDataSource. Every constructor and setDataSource call update, which
 * discards the current pickers and rebuilds them from the source. The selection accessors then
 * read or set a picker by its position in the built list.
 */
package br.com.renlalix.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends LinearLayout{
	
	/**
	 * Default source, so the view shows something before setDataSource is called: one column of
	 * ten rows labelled 0 to 9.
	 */
	PickerViewDataSource pickerViewDataSource = new PickerViewDataSource() {
		
		@Override
		public String getLabel(int colum, int position) {
			return position+"";
		}
		
		@Override
		public int getColumnsSize() {
			return 1;
		}
		
		@Override
		public int getRowsSize(int colum) {
			return 10;
		}
	} ;
	List<NumberPicker> columns;

	public PickerView(Context context) {
		super(context);
		update();
	}
	
	

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		update();
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		update();
	}



	public void setDataSource(PickerViewDataSource pickerViewDataSource){
		this.pickerViewDataSource=pickerViewDataSource;
		update();
	}
	
	public void update(){
		setGravity(Gravity.CENTER);
		if(pickerViewDataSource!=null){
			columns = new ArrayList<NumberPicker>(pickerViewDataSource.getColumnsSize()); 
			removeAllViews();
			for(int i=0; i<pickerViewDataSource.getColumnsSize(); i++){
				int rowsSize = pickerViewDataSource.getRowsSize(i);
				// Columns with no rows get no picker, so list positions can differ from source
				// indices. With row sizes 3, 0 and 4, source column 2 becomes columns entry 1.
				if(rowsSize>0){
					NumberPicker numberPicker = new NumberPicker(getContext(), null);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
					layoutParams.setMargins(5, 0, 5, 0);
					
					numberPicker.setLayoutParams(layoutParams);
					// Keeps the picker's inner text field from taking focus, so values can be
					// scrolled but not typed.
					numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					numberPicker.setMinValue(0);
					// Values run from 0 to rowsSize-1, so the label array from getRowsLabels, of
					// length rowsSize, matches the range exactly; with 10 rows the values are 0 to
					// 9.
					numberPicker.setMaxValue(rowsSize-1);
					numberPicker.setDisplayedValues(getRowsLabels(i));
					
					columns.add(numberPicker);
					addView(numberPicker);
				}
			}
		}
	}
	
	private String[] getRowsLabels(int colIdx){
		String[] rowsLabels = new String[pickerViewDataSource.getRowsSize(colIdx)];
		for(int i=0; i<rowsLabels.length; i++){
			rowsLabels[i] = pickerViewDataSource.getLabel(colIdx, i);
		}
		
		return rowsLabels;
	}
	
	public void setRowSelected(int colIndex, int position){
		// Does nothing while no picker exists; an index past the built list still throws.
		if(columns!=null && !columns.isEmpty()){
			columns.get(colIndex).setValue(position);
		}
	}
	
	/**
	 * colIndex is a position in the built list, not a source column index.
	 */
	public int getRowSelected(int colIndex){
		return columns==null ? -1 : columns.get(colIndex).getValue();
	}

	public static interface PickerViewDataSource{
		public int getColumnsSize();
		public int getRowsSize(int colIdx);
		public String getLabel(int colIdx, int rowIdx);
	}
}
