/*
 * Turns a list of prescriptions into a sectioned list. A header row with the patient's name and
 * tinted avatar comes before each run of prescriptions for the same patient, followed by one row
 * per prescription with its name and formatted date. Each Cell builds its own view. The adapter
 * only dispatches to it and declares two view types, so recycled views always match the kind of
 * cell that reuses them. Header rows are disabled and getPrescription returns null for them, so
 * only prescription rows count as selectable.
 */
package br.com.renlalix.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.Prescription;
import br.com.renlalix.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionAdapter extends BaseAdapter {

    // interface comum para os itens da lista
    interface Cell {
        public View getView(int position, View convertView, ViewGroup parent);
    }

    // celula bloco de perfil do paciente
    static class HeaderCell implements Cell {
        Patient patient;

        public HeaderCell(Patient patient) {
            this.patient = patient;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The avatar tint below is applied after colorize, using the patient's colorText
            // string.
            HeaderViewHolder headerHolder;

            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.prescription_header_item, null);

                headerHolder = new HeaderViewHolder();

                headerHolder.patientName = (TextView) convertView.findViewById(R.id.patient_name);
                headerHolder.patientAvatar = (ImageView) convertView.findViewById(R.id.patient_avatar);

                convertView.setTag(headerHolder);
            } else {
                headerHolder = (HeaderViewHolder) convertView.getTag();
            }

            headerHolder.patientName.setText(patient.name);

            PatientAdapter.colorize(parent.getContext(), headerHolder.patientName, null, convertView, patient);

            // SRC_ATOP tints the avatar's opaque pixels with the patient's text color and leaves
            // transparent areas alone.
            headerHolder.patientAvatar.setColorFilter(Color.parseColor(patient.colorText), PorterDuff.Mode.SRC_ATOP);
            return convertView;
        }
    }

    static class HeaderViewHolder {
        ImageView patientAvatar;
        TextView patientName;
    }

    // celula com item de prescrição
    static class ItemCell implements Cell {
        Prescription prescription;

        public ItemCell(Prescription prescription) {
            this.prescription = prescription;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemHolder;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.prescription_item, null);

                itemHolder = new ItemViewHolder();
                itemHolder.prescriptionName = (TextView) convertView.findViewById(R.id.prescription_name);
                itemHolder.prescriptionDate = (TextView) convertView.findViewById(R.id.prescription_date);

                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemViewHolder) convertView.getTag();
            }
            itemHolder.prescriptionName.setText(prescription.name);
            // Helper.getDateFormatted turns the stored date into the text shown, using the
            // parent's context.
            itemHolder.prescriptionDate.setText(Helper.getDateFormatted(parent.getContext(), prescription.date));
            return convertView;
        }
    }

    static class ItemViewHolder {
        TextView prescriptionName;
        TextView prescriptionDate;
    }

    /**
     * Flattened rows, headers and items mixed, in the order they are shown.
     */
    List<Cell> items;

    public PrescriptionAdapter(List<Prescription> prescriptions) {
        items = new ArrayList<>();

        // A header is added whenever the patient reference differs from the previous
        // prescription's. This is identity, not equals. The input should be grouped by patient:
        // patients A, A, B, A give rows H(A), A, A, H(B), B, H(A), A. Because the tracker starts
        // as null, leading prescriptions with a null patient get no header.
        Patient currentPatient = null;
        for (Prescription p : prescriptions) {
            if (currentPatient != p.patient) {
                currentPatient = p.patient;
                items.add(new HeaderCell(currentPatient));
            }
            items.add(new ItemCell(p));
        }

    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return getItem(i).getView(i, view, viewGroup);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Cell getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position is the id, so ids are stable only while the list is unchanged.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a header and type 1 a prescription item. The cell getView methods cast the
        // recycled view's tag to their own holder, and that cast depends on this split.
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        return getItem(i) instanceof HeaderCell ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int i) {
        // Header rows are not clickable.
        return !(getItem(i) instanceof HeaderCell);
    }

    public Prescription getPrescription(int i) {
        // Maps a clicked row back to its prescription. Header positions give null.
        return getItem(i) instanceof HeaderCell ? null : ((ItemCell) getItem(i)).prescription;
    }
}
