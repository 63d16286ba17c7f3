/*
 * A list adapter for managing patients. Each row shows the patient's name and has edit and delete
 * buttons that report to an optional OnPatientManagerListener. Coloring of the name and the row is
 * handed to PatientAdapter.colorize. The list is held by reference and is swapped as a whole
 * through changeItems, which also refreshes the views.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.Patient;

import java.util.List;

public class PatientsMangerAdapter extends BaseAdapter {

    /**
     * The caller's list, not a copy. Edits the caller makes show up only after
     * notifyDataSetChanged or changeItems.
     */
    List<Patient> patients;
    Context context;
    OnPatientManagerListener listener;

    public PatientsMangerAdapter(Context context, List<Patient> patients) {
        this.patients = patients;
        this.context = context;

    }

    public List<Patient> getPatients() {
        return patients;
    }

    public void setListener(OnPatientManagerListener listener) {
        this.listener = listener;
    }

    @Override
    public Patient getItem(int i) {
        // There is no bounds check, so a bad index throws from List.get.
        return patients.get(i);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Replaces the whole backing list and then notifies. Passing null makes the next getCount
     * throw.
     */
    public void changeItems(List<Patient> objects) {
        this.patients = objects;
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return patients.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views found once per inflated row are cached in a ViewHolder stored as the row's tag.
        // Recycled rows skip the lookups and are only rebound.
        Patient p = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.patients_manager_item, null);
            holder.patientItemContent = convertView.findViewById(R.id.patient_time_content);
            holder.patientNameTextView = (TextView) convertView.findViewById(R.id.patient_name);
            holder.editButton = convertView.findViewById(R.id.patient_edit);
            holder.deleteButton = convertView.findViewById(R.id.patient_remove);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.patientNameTextView.setText(getItem(position).name);
        // The listeners are set again on every bind. Each row therefore reports the position and
        // id it currently shows, not those of the item it was first inflated for.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onEditClick(PatientsMangerAdapter.this, view, position, getItemId(position));
                }

            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onDeleteClick(PatientsMangerAdapter.this, view, position, getItemId(position));
                }
            }
        });

        // Applies the patient's colors to the name text and the whole row. The third argument is
        // passed as null.
        PatientAdapter.colorize(getContext(), holder.patientNameTextView, null, convertView, p);

        return convertView;
    }

    @Override
    public long getItemId(int i) {
        // A patient without an id reports 0.
        return getItem(i).getId() == null ? 0 : getItem(i).getId();
    }


    public class ViewHolder {
        TextView patientNameTextView;
        View editButton;
        View deleteButton;
        View patientItemContent;
    }


    public interface OnPatientManagerListener {

        public void onEditClick(PatientsMangerAdapter adapter, View v, int position, long id);

        public void onDeleteClick(PatientsMangerAdapter adapter, View v, int position, long id);
    }


}
