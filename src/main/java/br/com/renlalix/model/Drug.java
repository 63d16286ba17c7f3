/*
 * Maps a drug to the local drugs table through ActiveAndroid and to server JSON through Gson field
 * names, and offers static lookups by row id, remote id, name fragment or barcode fragment. Unit
 * lists arrive in JSON as a string array but are stored as one comma-joined column: save joins
 * them and getUnits splits them back lazily. loadDrugs seeds the table from a bundled
 * semicolon-separated CSV asset inside one transaction, and updateFromRemote overwrites local
 * fields from a server copy. The display helpers build HTML snippets from the stored text.
 */
package br.com.renlalix.model;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;

import br.com.renlalix.R;
import br.com.renlalix.util.Helper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.csvreader.CsvReader;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;

@Table(name = "drugs")
public class Drug extends BaseModel implements Serializable {
	
	private static final long serialVersionUID = 5598401770577140802L;
	
	@Column(name = "farm_code")
    @SerializedName("farm_code")
    public int farmCode;

    @Column(name = "name")
    @SerializedName("nome")
    public String name;

    @Column(name = "dosage")
    @SerializedName("dosagem")
    public String dosage;

    @Column(name = "composition")
    @SerializedName("apresentacao")
    public String composition;

    @Column(name = "verb")
    @SerializedName("verbo")
    private String verb;

    @Column(name = "ean")
    @SerializedName("ean1")
    public String ean;

    /**
     * Persisted comma-joined form of units; for example units {"tablet","ml"} is stored as
     * "tablet,ml".
     */
    @Column(name = "units")
    @SerializedName("unit_app")
    public String unitValues;

    /**
     * Not a column: it is filled only from JSON, or lazily by getUnits from unitValues.
     */
    @SerializedName("unidades")
    public String[] units;

    @Column(name = "laboratory")
    @SerializedName("laboratorio")
    public String laboratory;

    @Column(name = "prescription")
    @SerializedName("prescricao")
    public String prescription;

    @Column(name = "summary")
    @SerializedName("resumo")
    public String summary;

    @Column(name = "continuos")
    @SerializedName("uso_continuo")
    public boolean continuos;

    /**
     * Stored column with no JSON name, so Gson matches it only by its field name infoExtra.
     */
    @Column(name = "inforamcao_extra")
    public String infoExtra;

    /**
     * infos and alerts exist only on objects parsed from JSON and are not stored in the table.
     */
    @SerializedName("informacoes")
    public List<DrugInfo> infos;

    @SerializedName("alertas")
    public List<DrugInfo> alerts;

    @Column(name = "remote_id")
    @SerializedName("id")
    public String remoteId;

    public static Drug getDrug(String remoteId) {
        // A null or empty id returns null without running a query.
        return TextUtils.isEmpty(remoteId) ? null
                : new Select().from(Drug.class).where("drugs.remote_id=?", remoteId).executeSingle();
    }

    public static Drug getDrug(long id) {
        // Zero is treated as no id and returns null without a query.
        return id == 0L ? null
                : new Select().from(Drug.class).where("drugs.Id=?", id).executeSingle();
    }

    public Spanned getSummaryText(Context context) {
    	// summary is inserted unescaped, so any HTML tags in it are rendered after the bold
    	// localized title.
    	return Helper.fromHtml("<b>" + context.getString(R.string.drug_summary_title) + ":</b> " + summary);
    }

    public Spanned getPrescriptionText(Context context) {
    	return Helper.fromHtml("<b>" + context.getString(R.string.drug_prescription_title) + ":</b> " + prescription);
    }

    public String getCompositionDescription() {
    	// With both dosage and verb empty only composition is returned; otherwise dosage "500mg",
    	// verb "oral" and composition "20 tablets" give "500mg - oral<br>20 tablets".
    	return TextUtils.isEmpty(dosage) && TextUtils.isEmpty(verb) ? "" + composition :
    		dosage + " - " + verb + "<br>" + composition;
    }


    public static List<Drug> getDrugsByTerm(String term) {
        // The fragment may sit anywhere in the name; it is bound as a parameter, so a % or _
        // inside it still acts as a LIKE wildcard.
        From qry = new Select("drugs.*").from(Drug.class).where("name LIKE ?", "%" + term + "%");
        return qry.execute();
    }

    public static List<Drug> getDrugsByBarcode(String barcode) {
        // Partial barcode match on the ean column, with the same wildcard wrapping as the name
        // search.
        From qry = new Select("drugs.*").from(Drug.class).where("ean LIKE ?", "%" + barcode + "%");
        return qry.execute();
    }

    public List<Alert> getAlerts() {
        // Alerts are linked to the drug by farmCode, not by row id or remote id.
        From qry = new Select("alerts.*").from(Alert.class).where("farm_code = ?", farmCode);
        qry.execute();
        return qry.execute();
    }

    @Override
    public void save() {
        // Units from JSON are flattened before the row is written; when units is null the stored
        // unitValues is kept.
        if (units != null) {
            unitValues = TextUtils.join(",", units);
        }
        super.save();
    }

    public String[] getUnits() {
        // Split once from the stored string and cached in units, so a later change to unitValues
        // is not seen while units is set.
        if (units == null)
            units = TextUtils.split(unitValues, ",");
        return units;
    }

    public String getVerb(Context context) {
        return TextUtils.isEmpty(verb) ? context.getString(R.string.drug_verb_default) : verb;
    }

    @Override
    public String getRemoteId() {
        return remoteId;
    }

    public static void loadDrugs(Context context) {
        CsvReader products = null;
        try {
            // One transaction covers the whole file: endTransaction in finally commits only if
            // setTransactionSuccessful was reached, so an IOException or any other exception
            // mid-file rolls back every row inserted so far.
            ActiveAndroid.beginTransaction();

            InputStream in = context.getAssets().open("csv/produtos.csv");

            // The file's first row names the columns, which are then read below by header name.
            products = new CsvReader(in, ';', Charset.forName("UTF-8"));

            products.readHeaders();

            while (products.readRecord()) {
                Drug newDrug = new Drug();
                newDrug.remoteId = products.get("codigo_produto");
                // codigo_farm must be an integer; other text throws NumberFormatException, which
                // is not caught here and leaves the transaction uncommitted.
                newDrug.farmCode = Integer.parseInt(products.get("codigo_farm"));
                newDrug.name = products.get("nome");
                newDrug.dosage = products.get("conc_app");
                newDrug.composition = products.get("apres_app1");
                newDrug.verb = products.get("via_adm");
                newDrug.ean = products.get("ean1");
                newDrug.unitValues = products.get("un_app1");
                newDrug.laboratory = products.get("industria_app1");
                newDrug.prescription = products.get("receita_app");
                newDrug.summary = products.get("resumo");
                // Only the exact text "true" marks continuous use; "True" or "1" give false.
                newDrug.continuos = products.get("uso_continuo").equals("true");
                // Rows from the bundled file are marked with the OK sync status.
                newDrug.syncStatus = SYNC_STATUS_OK;
                newDrug.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (products != null) {
                products.close();
            }
            ActiveAndroid.endTransaction();
        }
    }

    public static boolean isUsing(Drug drug) {
        // Loads every patient drug that has a drug and compares remote ids; a drug whose remote id
        // is null never matches.
        List<PatientDrug> patientDrugs = new Select("patient_drugs.*").from(PatientDrug.class)
                .where("drug IS NOT NULL").execute();
        for (PatientDrug patientDrug : patientDrugs) {
            if (patientDrug.drug != null && patientDrug.drug.getRemoteId() != null &&
                    patientDrug.drug.getRemoteId().equals(drug.getRemoteId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateFromRemote(BaseModel object) {
        // The argument must be a Drug or the cast throws; remoteId, units, infos and alerts are
        // not copied.
        Drug drugObject = (Drug) object;

        prescription = drugObject.prescription;
        composition = drugObject.composition;
        laboratory = drugObject.laboratory;
        infoExtra = drugObject.infoExtra;
        unitValues = drugObject.unitValues;
        continuos = drugObject.continuos;
        farmCode = drugObject.farmCode;
        summary = drugObject.summary;
        dosage = drugObject.dosage;
        verb = drugObject.verb;
        name = drugObject.name;
        ean = drugObject.ean;

        // super.save bypasses this class's save, so the copied unitValues is stored as is rather
        // than rebuilt from the units array.
        super.save();
    }

    @Override
    public void deletePersistentValue() {
        // Removes every row sharing this remote id, not only this instance's row.
        new Delete().from(getClass()).where("remote_id = ?", getRemoteId()).execute();
    }

}
