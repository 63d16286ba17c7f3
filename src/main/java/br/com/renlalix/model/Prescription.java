package br.com.renlalix.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

/**
 * A prescription of a patient, kept as photos (PrescriptionImage rows, which the database removes
 * with it).
 */
@Table(name = "prescriptions")
public class Prescription
        extends Model {
    private static final long serialVersionUID = 4529863610874390127L;

    @Column(name = "name")
    public String name;

    @Column(name = "date")
    public Date date;

    @Column(name = "patient")
    public Patient patient;

    /**
     * All prescriptions, those of one patient together, as PrescriptionAdapter groups them.
     */
    public static List<Prescription> getPrescriptions() {
        return new Select()
                .from(Prescription.class)
                .orderBy("patient ASC, date ASC")
                .execute();
    }

    public List<PrescriptionImage> getImages() {
        return new Select()
                .from(PrescriptionImage.class)
                .where("prescription = ?", getId())
                .execute();
    }
}
