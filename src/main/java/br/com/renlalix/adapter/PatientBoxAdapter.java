/*
 * Lists patients as cards, each holding a grid of dose boxes that Box.generate builds for the
 * adapter's date, plus one extra trailing card for adding a patient. The add card shows a template
 * grid of default times, and that grid is visible only when no patients exist. Tapping a patient
 * card opens its calendar, while tapping the add card opens the new-patient screen. The edit and
 * drug-list buttons open their own screens for the patient.
 */
package br.com.renlalix.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.activity.DrugsActivity;
import br.com.renlalix.activity.PatientActivity;
import br.com.renlalix.activity.PatientCalendarActivity;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.model.PatientTime;
import br.com.renlalix.picker.PickerColorsView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientBoxAdapter extends BaseAdapter {
	/**
	 * Built once when the class loads, with one empty box per default PatientTime. Blank boxes are
	 * then inserted at indexes 2, 4 and 6 for 10:00, 16:00 and 21:30. Each insert shifts later
	 * entries, so each index counts the boxes inserted before it. All three blank boxes share one
	 * empty times list.
	 */
	protected static final List<Box> boxDefault;
	
	static {
		List<PatientTime> patientTimes = PatientTime.getDefaultPatientTimes();

		boxDefault = new ArrayList<Box>(patientTimes.size());
		for (PatientTime patientTime : patientTimes) {
			boxDefault.add(new Box(null, null, patientTime));
		}

		//em branco
		final List<PatientDrugTime> times = new ArrayList<PatientDrugTime>(0);
		boxDefault.add(2, new Box(null, null, 10, 0, times));
		boxDefault.add(4, new Box(null, null, 16, 0, times));
		boxDefault.add(6, new Box(null, null, 21, 30, times));
	}
	
	List<Patient> items;
	/**
	 * Stays null until setDate or getDate sets it. getView reads the field directly, so before
	 * either call it passes null to Box.generate and to the calendar intent.
	 */
	Date date;

	public PatientBoxAdapter(List<Patient> objects) {
		items = objects;
	}
	
	public void setDate(Date date) {
		this.date = date;
		notifyDataSetChanged();
	}

	public Date getDate() {
		if (date == null) {
			date = new Date();
		}
		return date;
	}

	@Override
	public int getCount() {
		// The extra slot at position items.size() is the add-patient card, for which getItem
		// returns null.
		return items.size() + 1;
	}

	public void changeItems(List<Patient> objects) {
		items = objects;

		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		final Patient patient = getItem(position);
		ViewHolder holder;

		if (converView == null) {
			converView = View.inflate(parent.getContext(), R.layout.patient_box_item, null);

			holder = new ViewHolder();
			holder.patientNameTextView = (TextView) converView.findViewById(R.id.patient_name);
			holder.patientListDrugsButton = converView.findViewById(R.id.patient_drugs);
			holder.patientEditButton = converView.findViewById(R.id.patient_edit);
			holder.boxContainer = (GridView)converView.findViewById(R.id.patient_box);
			holder.patientAvatar = (ImageView)converView.findViewById(R.id.patient_avatar);
			holder.patientContainer = converView.findViewById(R.id.patient_item);

			// Clicks on grid cells are forwarded to the card's own click, so a tap inside the grid
			// acts like a tap on the card. The forwarder is set only at inflation because it
			// always calls whatever card listener is current.
			final View item = converView;

			holder.boxContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					item.performClick();
				}

			});

			converView.setTag(holder);
		}
		else {
			holder = (ViewHolder)converView.getTag();
		}

		// A null patient marks the trailing add-patient card.
		if (patient == null) {
			holder.patientNameTextView.setText(R.string.add_patient);
			holder.patientNameTextView.setGravity(Gravity.CENTER);
			holder.patientEditButton.setVisibility(View.GONE);
			holder.patientListDrugsButton.setVisibility(View.GONE);

			final int color = Color.parseColor(PickerColorsView.Colors.Green.colorText);
			holder.patientNameTextView.setTextColor(color);
			holder.patientAvatar.setImageResource(R.drawable.ic_add_user_plus);
			holder.patientAvatar.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			holder.patientContainer.setBackgroundColor(Color.parseColor(BoxAdapter.getTranslucentColor(PickerColorsView.Colors.Green.colorBg)));

			// A count above 1 means at least one patient exists, so the template grid is shown
			// only when the list is empty.
			if (getCount() > 1){
				holder.boxContainer.setVisibility(View.GONE);
			}
			else{
				holder.boxContainer.setVisibility(View.VISIBLE);
			}

			// The template boxes come from the shared static list, so every add card shows the
			// same default and blank times.
			BoxAdapter inBoxAdapter = new BoxAdapter(boxDefault);
			holder.boxContainer.setAdapter(inBoxAdapter);

			converView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent patientIntent = new Intent(v.getContext(), PatientActivity.class);

					patientIntent.putExtra("REQUEST_NEW_PATIENT", true);

					v.getContext().startActivity(patientIntent);
				}
			});
		}
		else {
			// Grid visibility, gravity and the buttons are restored here because this view may
			// have been bound as the add card before, with those items hidden.
			holder.boxContainer.setVisibility(View.VISIBLE);

			final int colorText = Color.parseColor(patient.colorText);
				
			holder.patientNameTextView.setText(patient.name);
			holder.patientNameTextView.setGravity(Gravity.LEFT);
			holder.patientNameTextView.setTextColor(colorText);
			holder.patientContainer.setBackgroundColor(Color.parseColor(BoxAdapter.getTranslucentColor(patient.colorBg)));

			holder.patientAvatar.setImageResource(R.drawable.ic_avatar_green);
			holder.patientAvatar.setColorFilter(colorText, PorterDuff.Mode.SRC_ATOP);

			holder.patientEditButton.setVisibility(View.VISIBLE);
			holder.patientEditButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent patientIntent = new Intent(v.getContext(), PatientActivity.class);

					patientIntent.putExtra("patient", patient);
					patientIntent.putExtra("is_editing", true);

					v.getContext().startActivity(patientIntent);
				}
			});

			holder.patientListDrugsButton.setVisibility(View.VISIBLE);
			holder.patientListDrugsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent patientIntent = new Intent(v.getContext(), DrugsActivity.class);

					patientIntent.putExtra("patient", patient);

					v.getContext().startActivity(patientIntent);
				}
			});

			// The same date is passed as both range arguments, so the grid covers that single day.
			BoxAdapter inBoxAdapter = new BoxAdapter(Box.generate(patient, date, date, true, false));
			holder.boxContainer.setAdapter(inBoxAdapter);

			converView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent patientIntent = new Intent(v.getContext(), PatientCalendarActivity.class);

					patientIntent.putExtra("patient", patient);
					// The adapter's date field goes into the intent unchanged, so it can be null
					// if no date was set.
					patientIntent.putExtra("box_day", PatientBoxAdapter.this.date);

					v.getContext().startActivity(patientIntent);
				}
			});
		}

		return converView;
	}


	@Override
	public Patient getItem(int position) {
		if (position >= 0 && position < items.size())
			return items.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public static class ViewHolder {
		TextView patientNameTextView;
		GridView boxContainer;
		ImageView patientAvatar;
		View patientContainer;
		View patientListDrugsButton;
		View patientEditButton;
	}

}
