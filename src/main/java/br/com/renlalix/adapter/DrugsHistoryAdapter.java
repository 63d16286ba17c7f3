/*
 * Lists a patient's past drugs. Each row shows an optional zoomable photo, the name, the posology
 * and a period line. Restore and delete taps go to an optional listener. A drug the patient is
 * still using loses both buttons and shows its start date instead. Tapping the row opens
 * DrugDetailsActivity in view-only mode. Rows are recycled through a ViewHolder kept in the view
 * tag.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.activity.DrugDetailsActivity;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.picker.ImageZoomDialog;
import br.com.renlalix.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DrugsHistoryAdapter extends BaseAdapter {
	public interface OnDrugsHistoryListener {
		public void onRestoreClick(DrugsHistoryAdapter parent, View view,
				int position, long id);

		public void onDeleteClick(DrugsHistoryAdapter parent, View view,
				int position, long id);
	}

	List<PatientDrug> drugs;
	Context context;
	OnDrugsHistoryListener listener;

	public DrugsHistoryAdapter(Context context, List<PatientDrug> drugs) {
		super();
		this.context = context;
		this.drugs = drugs;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are drawn.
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

	public void setListener(OnDrugsHistoryListener listener) {
		this.listener = listener;
	}

	/**
	 * Caches the child views of a row so recycled rows skip findViewById. Each row view gets one
	 * zoom dialog, which is reused with the new image on every bind.
	 */
	protected class ViewHolder {
		ImageView photoView;
		View photoZoomView;
		TextView drugNameTextView;
		TextView amountTextView;
		TextView dateEndTextView;
		TextView restoreButton;
		TextView deleteButton;
		ImageZoomDialog zoomDialog;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Uses the parent's context for inflating, strings and the detail Intent.
		final Context context = parent.getContext();
		final PatientDrug item = getItem(position);
		final ViewHolder holder;

		// A new row is inflated and its holder stored as the tag. A recycled row reuses its
		// holder.
		if (view == null) {
			view = View.inflate(context, R.layout.drugs_history_item, null);
			holder = new ViewHolder();
			holder.photoView = (ImageView) view.findViewById(R.id.drug_photo);
			holder.photoZoomView = view.findViewById(R.id.drug_photo_zoom);
			holder.drugNameTextView = (TextView) view
					.findViewById(R.id.drug_name);
			holder.amountTextView = (TextView) view
					.findViewById(R.id.drug_amount);
			holder.dateEndTextView = (TextView) view
					.findViewById(R.id.suspension_date);
			holder.restoreButton = (TextView) view.findViewById(R.id.restore);
			holder.deleteButton = (TextView) view.findViewById(R.id.delete);
			holder.zoomDialog = new ImageZoomDialog(context);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		// Photo
		final Drawable photo = Helper.getPhoto(context, item.photo);
		// A missing photo hides the whole zoom area. Because rows are recycled, the other branch
		// must set it VISIBLE again.
		if (photo != null) {
			holder.photoZoomView.setVisibility(View.VISIBLE);
			holder.photoView.setImageDrawable(photo);
			holder.zoomDialog.setImage(photo);
			// A final local copy is made so the anonymous click listener can capture it.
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

		// Button Restore
		holder.restoreButton.setTextColor(context.getResources().getColor(
				R.color.app_light_font));
		holder.restoreButton.setText(R.string.drug_detail_restore);
		holder.restoreButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_edit_gray, 0, 0, 0);
		// Listeners are rebound on every bind, so a recycled row reports its current position, not
		// an old one.
		holder.restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DrugsHistoryAdapter.this.listener != null)
					DrugsHistoryAdapter.this.listener.onRestoreClick(
							DrugsHistoryAdapter.this, v, position,
							getItemId(position));
			}
		});

		// Button Delete
		holder.deleteButton.setTextColor(context.getResources().getColor(
				R.color.app_light_font));
		holder.deleteButton.setText(R.string.drug_detail_delete);
		holder.deleteButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_delete_gray, 0, 0, 0);
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DrugsHistoryAdapter.this.listener != null)
					DrugsHistoryAdapter.this.listener.onDeleteClick(
							DrugsHistoryAdapter.this, v, position,
							getItemId(position));
			}
		});

		// Still in use: hide the actions and show since when
		if (item.hasUsed() && item.patient.isUsingMedicine(item.drug)) {
			holder.restoreButton.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.GONE);
			holder.dateEndTextView
					.setText(context.getString(
							R.string.alert_drug_history_in_use_since,
							formatDate(item.dateStart)));
		} else {
			// Both buttons are made visible again, because a recycled row may have had them
			// hidden.
			holder.restoreButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			String date = "De " + formatDate(item.dateStart) + " até "
					+ formatDate(item.dateEnd);
			holder.dateEndTextView.setText(date);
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

	/**
	 * A new formatter is built on each call. The output is two-digit day, month and year, then a
	 * literal word, then the time in the 24-hour clock.
	 */
	public String formatDate(Date d) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd/MM/yy 'ás' HH:mm");
		return dateFormat.format(d);
	}

	/**
	 * Ignores both arguments and only redraws the list.
	 */
	public void changeStatus(PatientDrugTime time, int status) {
		notifyDataSetChanged();
	}

	public List<PatientDrug> getDrugs() {
		return drugs;
	}

	/**
	 * Does not notify the list; callers must call notifyDataSetChanged themselves.
	 */
	public void setDrugs(List<PatientDrug> drugs) {
		this.drugs = drugs;
	}

}
