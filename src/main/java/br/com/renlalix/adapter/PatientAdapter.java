/*
 * Shows a replaceable list of patients as simple rows, one inflated row per patient with the name
 * in it, coloured by the static colorize helper. changeItems swaps the whole list and refreshes
 * the view. colorize is public and static, so it can colour views outside this adapter too.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.Patient;

import java.util.List;

public class PatientAdapter extends BaseAdapter {

	List<Patient> items;
	
	public PatientAdapter(List<Patient> objects) {
		items = objects;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	public void changeItems(List<Patient> objects) {
		items = objects;

		notifyDataSetChanged();
	}
	
	@Override
	public Patient getItem(int position) {
		// Only the upper bound is checked: a position at or past the end yields null, but a
		// negative one still reaches List.get.
		if (position < items.size())
			return items.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		final Patient patient = getItem(position);

		if (converView == null) {
			converView = View.inflate(parent.getContext(), R.layout.patient_choice_item, null);
		}

		TextView patientNameTextView = (TextView) converView.findViewById(R.id.patient_name);
		patientNameTextView.setText(patient.name);

		// Passing null as the content view means only the name colour and the row background are
		// set.
		colorize(parent.getContext(), patientNameTextView, null, converView, patient);
		
		return converView;
	}

	public static void colorize(Context context, TextView patientNameTextView, View contentView, View converView, Patient patient) {
		int colorText = 0;
		int colorBg = 0;

		// A missing patient or a missing colour string falls back to the app font colour on white.
		// Otherwise Color.parseColor must get a valid colour string, or it throws
		// IllegalArgumentException.
		if (patient == null || patient.colorBg == null || patient.colorText == null) {
			colorText = context.getResources().getColor(R.color.app_font);
			colorBg = Color.WHITE;
		}
		else {
			colorText = Color.parseColor(patient.colorText);
			colorBg = Color.parseColor(patient.colorBg);
		}

		if (patientNameTextView != null)
			patientNameTextView.setTextColor(colorText);
		if (converView != null)
			converView.setBackgroundColor(colorBg);
		// When a content view is given, the outer view's background is overwritten with the text
		// colour and the inner content view takes the background colour.
		if (contentView != null) {
			if (converView != null)
				converView.setBackgroundColor(colorText);
			contentView.setBackgroundColor(colorBg);
		}
	}

}
