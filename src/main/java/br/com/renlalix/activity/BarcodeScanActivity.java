/*
 * Scans barcodes with the camera and returns the first value found. A BarcodeDetector set to all
 * formats is fed by a CameraSource, which starts when the preview surface is created and stops
 * when it is destroyed. When a frame holds a barcode, the detector's processor puts its value in
 * the BARCODE_SCAN_PARAM extra and finishes the activity with RESULT_OK. A single timer asks,
 * after ten seconds, whether to stop scanning; the cancel button, a pause or a result cancels that
 * timer.
 */
package br.com.renlalix.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import br.com.renlalix.R;
import br.com.renlalix.picker.AlertDialog;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity destined to read barcodes in the device
 */
public class BarcodeScanActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * In milliseconds: 10 * 1000 = 10000, so the timeout dialog appears after ten seconds.
     */
    public static final int SCAN_BARCODE_TIME_OUT = 10 * 1000;
    public static final String BARCODE_SCAN_PARAM = "barcode_scan";

    CameraSource cameraSource;
    SurfaceView cameraView;
    BarcodeDetector barcodeDetector;
    /**
     * Written on the detector's thread by receiveDetections and read by sendResultAndFinish.
     */
    SparseArray<Barcode> barcodes;

    /**
     * A cancelled java.util.Timer rejects new tasks, so this one is scheduled only once, in
     * onCreate.
     */
    private Timer timer = new Timer();
    /**
     * Runs on the timer's thread, so the dialog is built on the UI thread instead.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog alertDialog = new AlertDialog(BarcodeScanActivity.this, R.string.bar_code_scan_timed_out_title);
                    alertDialog.setPositiveButton(R.string.yes, BarcodeScanActivity.this);
                    alertDialog.setNegativeButton(R.string.no, null);
                    alertDialog.setMessage(R.string.bar_code_scan_timed_out);
                    alertDialog.show();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_scan_barcode_title);

        trackScreen(R.string.activity_scan_barcode_title);

        setContentView(R.layout.activity_barcode_scan);

        cameraView = (SurfaceView) findViewById(R.id.surface_camera);
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();

        setupCamera();
        setupReader();

        findViewById(R.id.qrcode_cancel_btn).setOnClickListener(this);

        timer.schedule(task, SCAN_BARCODE_TIME_OUT);
    }

    @Override
    public void onClick(View v) {
        // Cancelling the timer before finishing keeps the timeout dialog from appearing after the
        // screen has closed.
        switch (v.getId()) {
            case R.id.qrcode_cancel_btn:
                timer.cancel();
                finish();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the yes button closes the scanner; no has no listener here, so scanning goes on.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                finish();
                dialog.dismiss();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the camera and frees it and the detector it feeds.
        cameraSource.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelled on every pause and never rescheduled, so after coming back no timeout dialog
        // appears.
        timer.cancel();
    }

    /**
     * The camera starts only once the surface exists, since start needs a ready holder, and it
     * stops when the surface goes away.
     */
    private void setupCamera() {
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .build();
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    if (ActivityCompat.checkSelfPermission(BarcodeScanActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                    // Any exception from start, such as a camera that can't be opened, is logged
                    // and finishes the screen.
                    cameraSource.start(cameraView.getHolder());
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });
    }

    private void setupReader() {
        // receiveDetections is called on the detector's thread for each processed frame, and the
        // first frame with any barcode ends the scan.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                barcodes = detections.getDetectedItems();

                if (detections.getDetectedItems().size() > 0) {
                    sendResultAndFinish();
                }
            }
        });
    }

    /**
     * The launching intent is reused as the result, so its extras go back to the caller together
     * with the barcode's displayValue.
     */
    private void sendResultAndFinish() {
        final Intent intent = getIntent();
        // valueAt(0) takes the entry with the lowest key in the SparseArray.
        intent.putExtra(BARCODE_SCAN_PARAM, this.barcodes.valueAt(0).displayValue);
        setResult(RESULT_OK, intent);
        timer.cancel();
        finish();
    }
}
