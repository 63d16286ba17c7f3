/*
 * Keeps a prescription photo as a JPEG file in a fixed folder on external storage, with only the
 * file name stored in the prescription_images table. create writes the bitmap before saving the
 * row. getFile and getDrawable rebuild the full path from getDir plus the stored name, and delete
 * removes the file before the row.
 */
package br.com.renlalix.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@Table(name = "prescription_images")
public class PrescriptionImage
        extends Model {
    private static final long serialVersionUID = -8178665153637060451L;

    @Column(name = "path")
    public String path;

    @Column(name = "prescription", onDelete = Column.ForeignKeyAction.CASCADE)
    public Prescription prescription;

    public static PrescriptionImage create(Context context,
            Prescription prescription, Bitmap image) {
        PrescriptionImage prescriptionImage = new PrescriptionImage();
        prescriptionImage.prescription = prescription;
        // Only the file name, built from the current time in milliseconds, is stored; getDir
        // supplies the folder again each time the file is used.
        prescriptionImage.path = "prescription_" + System.currentTimeMillis() + ".jpg";

        // A failed write is only logged inside saveImage, so the row is saved either way.
        prescriptionImage.saveImage(image);
        prescriptionImage.save();

        return prescriptionImage;
    }

    @Override
    public void delete() {
        getFile().delete();
        super.delete();
    }

    static File getDir() {
        return new File(
                Environment.getExternalStorageDirectory() + "/Caixa de Remedios/Receitas/");
    }

    /**
     * Creates the folder if needed, removes any file of the same name and writes the bitmap as
     * JPEG at quality 100; try-with-resources closes the stream even when compression throws.
     */
    void saveImage(Bitmap photo) {
        File myDir = getDir();
        myDir.mkdirs();

        File file = new File(myDir, path);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();

        } catch (Exception e) {
            Log.e("SAVE PHOTO", "Error", e);
        }
    }

    /**
     * Returns null when path is empty or when the file cannot be opened or read.
     */
    public Drawable getDrawable() {
        Drawable d = null;
        if (!TextUtils.isEmpty(path)) {
            try (FileInputStream fis = new FileInputStream(getFile())) {
                d = Drawable.createFromStream(fis, path);
            } catch (IOException e) {
            }
        }

        return d;
    }

    public File getFile() {
        return new File(getDir(), path);
    }
}
