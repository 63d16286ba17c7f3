/*
 * Lists the drugs a patient is currently using. Each row shows an optional zoomable photo, the
 * name, the posology and optional observations, plus edit, alarm and interrupt buttons. Edit and
 * interrupt taps go to the listener. The alarm button flips the item's alarm flag, saves it and
 * redraws, and an active alarm is highlighted. Tapping the row opens DrugDetailsActivity in
 * view-only mode. Rows are recycled through a ViewHolder kept in the view tag.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.activity.DrugDetailsActivity;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.picker.ImageZoomDialog;
import br.com.renlalix.util.Helper;

import java.util.List;

public class DrugsInUseAdapter extends BaseAdapter {
	public interface OnDrugsInUseListener {
		public void onEditClick(DrugsInUseAdapter parent, View view,
				int position, long id);

		public void onInterruptClick(DrugsInUseAdapter parent, View view,
				int position, long id);
	}

	List<PatientDrug> drugs;
	Context context;
	OnDrugsInUseListener listener;

	public DrugsInUseAdapter(Context context, List<PatientDrug> drugs) {
		super();
		this.context = context;
		this.drugs = drugs;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return drugs == null ? 0 : drugs.size();
	}

	@Override
	public PatientDrug getItem(int location) {
		return drugs == null ? null : drugs.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The row id is the model's own id, not the position.
		return getItem(location).getId();
	}

	public void setListener(OnDrugsInUseListener listener) {
		this.listener = listener;
	}

	/**
	 * Caches the child views of a row for recycling. It holds one zoom dialog per row view, which
	 * is given a new image on each bind.
	 */
	protected class ViewHolder {
		ImageView photoView;
		View photoZoomView;
		TextView drugNameTextView;
		TextView amountTextView;
		TextView observationsTextView;
		TextView editButton;
		TextView alarmButton;
		TextView interruptButton;
		ImageZoomDialog zoomDialog;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final Context context = parent.getContext();
		final PatientDrug item = getItem(position);
		final ViewHolder holder;

		// A new row is inflated and tagged with its holder. A recycled row reuses the holder from
		// its tag.
		if (view == null) {
			view = View.inflate(context, R.layout.drugs_in_use_item, null);
			holder = new ViewHolder();
			holder.photoView = (ImageView) view.findViewById(R.id.drug_photo);
			holder.photoZoomView = view.findViewById(R.id.drug_photo_zoom);
			holder.drugNameTextView = (TextView) view
					.findViewById(R.id.drug_name);
			holder.amountTextView = (TextView) view
					.findViewById(R.id.drug_amount);
			holder.observationsTextView = (TextView) view
					.findViewById(R.id.observations);
			holder.editButton = (TextView) view.findViewById(R.id.edit);
			holder.alarmButton = (TextView) view.findViewById(R.id.alarm);
			holder.interruptButton = (TextView) view.findViewById(R.id.interrupt);
			holder.zoomDialog = new ImageZoomDialog(context);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		// Photo
		final Drawable photo = Helper.getPhoto(context, item.photo);
		// A missing photo hides the zoom area, and a present one sets it VISIBLE again for
		// recycled rows.
		if (photo != null) {
			holder.photoZoomView.setVisibility(View.VISIBLE);
			holder.photoView.setImageDrawable(photo);
			holder.zoomDialog.setImage(photo);
			final ImageZoomDialog imageZoomDialog = holder.zoomDialog;
			holder.photoZoomView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageZoomDialog.show();
				}
			});

		} else
			holder.photoZoomView.setVisibility(View.GONE);

		// Name
		holder.drugNameTextView.setText(Html.fromHtml(item.drug.name));

		// Posology
		String desc = context.getString(R.string.drug_detail_posology,
				item.drug.getVerb(context), item.getDosageDescription(),
				item.frequency.description);
		holder.amountTextView.setText(Html.fromHtml(desc));

		// Observations
		if (TextUtils.isEmpty(item.observations))
			holder.observationsTextView.setVisibility(View.GONE);
		else {
			Spanned observations = Html.fromHtml("<b>"
					+ context.getString(R.string.observations_hint)
					+ ":</b> " + item.observations);
			holder.observationsTextView.setText(observations);
			// Made visible again because a recycled row may have had it hidden.
			holder.observationsTextView.setVisibility(View.VISIBLE);
		}

		// Button Edit
		holder.editButton.setTextColor(context.getResources().getColor(
				R.color.app_light_font));
		holder.editButton.setText(R.string.drug_detail_edit);
		holder.editButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_edit_gray, 0, 0, 0);
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DrugsInUseAdapter.this.listener != null)
					DrugsInUseAdapter.this.listener.onEditClick(
							DrugsInUseAdapter.this, v, position,
							getItemId(position));
			}
		});

		// Button Alarm
		holder.alarmButton.setTextColor(context.getResources().getColor(
				R.color.app_light_font));
		holder.alarmButton.setText(R.string.drug_detail_alarm);
		holder.alarmButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_diary_postpone, 0, 0, 0);
		holder.alarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag on the item itself and saves it. The redraw then shows the new
				// state through the highlight applied further down.
				item.alarm = !item.alarm;
				item.save(null);

				DrugsInUseAdapter.this.notifyDataSetChanged();
			}
		});

		// Button Interrupt
		holder.interruptButton.setTextColor(context.getResources().getColor(
				R.color.app_light_font));
		holder.interruptButton.setText(R.string.drug_detail_interrupt);
		holder.interruptButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_diary_ignore_normal, 0, 0, 0);
		holder.interruptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires setListener to have been called before this tap, since the listener is
				// used directly here.
				DrugsInUseAdapter.this.listener.onInterruptClick(
						DrugsInUseAdapter.this, v, position, getItemId(position));
			}
		});

		// Runs after the default styling, so the highlight overrides it only for items whose alarm
		// is on.
		if (item.alarm) {
			holder.alarmButton.setTextColor(context.getResources().getColor(
					R.color.log_used_font));
			holder.alarmButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_diary_postpone_on, 0, 0, 0);
		}

		// Tapping the row opens details with the drug's remote id, its local id and only_view set
		// to true.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DrugDetailsActivity.class);
				intent.putExtra("drug_remote_id", item.drug.remoteId);
				intent.putExtra("drug_id", item.drug.getId());
				intent.putExtra("only_view", true);
				context.startActivity(intent);
			}
		});

		return view;
	}

	public List<PatientDrug> getDrugs() {
		return drugs;
	}

	public void setDrugs(List<PatientDrug> drugs) {
		// Does not notify the list; callers must call notifyDataSetChanged themselves.
		this.drugs = drugs;
	}
}
