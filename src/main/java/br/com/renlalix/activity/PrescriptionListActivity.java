/*
 * Lists every stored prescription and adds new ones, each made of a patient, a name and one camera
 * photo. Adding runs as a chain: the dialog in newPrescription fills the prescription field,
 * takePhoto asks for the camera and storage permissions and starts the camera, and
 * onActivityResult stamps the date, saves the row and its image, then rebuilds the list. The
 * prescription field carries the state from the dialog to the camera result, so nothing is saved
 * when the camera is cancelled or a permission is denied. Tapping a row opens the first photo of
 * that prescription in a zoom dialog.
 */
package br.com.renlalix.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renlalix.R;
import br.com.renlalix.adapter.PrescriptionAdapter;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.Prescription;
import br.com.renlalix.model.PrescriptionImage;
import br.com.renlalix.picker.ImageZoomDialog;
import br.com.renlalix.util.PermissionUtils;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.util.Date;

/**
 * The prescriptions of all patients, each kept as a camera photo.
 */
public class PrescriptionListActivity extends BaseActivity {

    /**
     * Ties the camera result in onActivityResult to the request made in takePhoto.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1800;

    ListView listView;
    PrescriptionAdapter adapter;

    /**
     * Patient and name chosen in the add dialog, saved once the photo arrives.
     */
    Prescription prescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.side_menu_prescriptions);
        trackScreen(R.string.side_menu_prescriptions);
        setContentView(R.layout.activity_prescription_list);

        // listView must be set before loadPrescriptions, which gives it its adapter.
        listView = (ListView)findViewById(R.id.prescription_list);
        loadPrescriptions();
        // Header rows are disabled, so only prescription rows get here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the first image of the tapped prescription is shown.
                PrescriptionImage image = adapter.getPrescription(position).getImages().get(0);
                new ImageZoomDialog(PrescriptionListActivity.this, image.getDrawable()).show();
            }
        });
    }

    /**
     * A fresh adapter is built from the database on each call, so after a save the new row takes
     * its sorted place, by patient and then by date.
     */
    protected void loadPrescriptions() {
        adapter = new PrescriptionAdapter(Prescription.getPrescriptions());
        listView.setAdapter(adapter);
    }

    public void newPrescription(View view) {
        View content = View.inflate(this, R.layout.prescription_dialog, null);
        final Spinner patients = (Spinner)content.findViewById(R.id.prescription_patient);
        // With no patients the spinner is empty and getSelectedItem returns null, which the check
        // in the OK handler catches.
        patients.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Patient.getPatients()));
        final TextView name = (TextView)content.findViewById(R.id.prescription_name);

        new AlertDialog.Builder(this)
                .setTitle(R.string.prescription_add)
                .setView(content)
                .setNegativeButton(R.string.global_cancel, null)
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new object on each OK, so a rejected entry leaves no old values for
                        // the next try.
                        prescription = new Prescription();
                        prescription.patient = (Patient)patients.getSelectedItem();
                        prescription.name = name.getText().toString();
                        // Either a missing patient or an empty name shows the invalid-model toast,
                        // and the dialog still closes, so the user must open it again.
                        if(prescription.patient == null || TextUtils.isEmpty(prescription.name)) {
                            Toast.makeText(PrescriptionListActivity.this, getText(R.string.model_is_not_valid), Toast.LENGTH_LONG).show();
                        } else {
                            takePhoto();
                        }
                    }
                })
                .show();
    }

    /**
     * The camera intent needs the camera permission, declared by the app, and the photo is written
     * to external storage.
     */
    private void takePhoto() {
        // The camera starts only once both permissions are granted. On a denial nothing happens,
        // and the unsaved prescription stays in the field until the next OK replaces it.
        PermissionUtils.checkPermission(this, R.string.prescription_permission, new PermissionUtils.PermissionResultCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture comes back as RESULT_CANCELED, so nothing is stored.
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The date is when the photo arrived, not when the dialog was confirmed.
            prescription.date = new Date();
            // The prescription is saved first so it has the id that its image rows point to, as
            // getImages selects them by that id.
            prescription.save();
            // Without an output file, the camera app returns a small Bitmap under the "data"
            // extra.
            PrescriptionImage.create(this, prescription, (Bitmap)data.getExtras().get("data"));
            // Reload so the new prescription appears.
            loadPrescriptions();
        }
    }
}
