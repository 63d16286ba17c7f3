/*
 * Stores drug alerts (an alert type and a patient precaution, keyed by a farm code) as
 * ActiveAndroid rows in the alerts table, with Gson mapping the remote id. loadAlerts seeds the
 * table from a semicolon-separated UTF-8 CSV asset inside one transaction; updateFromRemote and
 * deletePersistentValue are the BaseModel sync hooks.
 */
package br.com.renlalix.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.csvreader.CsvReader;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

@Table(name = "alerts")
public class Alert extends BaseModel implements Serializable {

	@Column(name = "remote_id")
	@SerializedName("id")
	public String remoteId;

	@Column(name = "farm_code")
	@SerializedName("farm_code")
	public int farmCode;

	@Column(name = "alert_type")
	@SerializedName("alert_type")
	public String alertType;

	@Column(name = "precaution")
	public String precaution;

	/**
	 * Renders the alert type in bold followed by a colon and the precaution text.
	 */
	public Spanned getSpannedText() {
		return Html.fromHtml("<b>" + alertType + ":</b> " + precaution);
	}

	@Override
	public String getRemoteId() {
		return remoteId;
	}

	public static void loadAlerts(Context context) {
		CsvReader alerts = null;
		try {
			// endTransaction in the finally block rolls back unless setTransactionSuccessful was
			// reached, so an IOException or a bad farm code mid-file saves no rows.
			ActiveAndroid.beginTransaction();
			InputStream in = context.getAssets().open("csv/alertas.csv");
			alerts = new CsvReader(in, ';', Charset.forName("UTF-8"));
			alerts.readHeaders();
			while (alerts.readRecord()) {
				Alert newAlert = new Alert();
				newAlert.farmCode = Integer.parseInt(alerts.get("codigo_farm"));
				newAlert.alertType = alerts.get("tipo_alerta");
				newAlert.precaution = alerts.get("precaucao_paciente");
				// Marking rows as synced keeps BaseModel.save from turning their status into
				// SYNC_STATUS_NOT_CREATED.
				newAlert.syncStatus = SYNC_STATUS_OK;
				newAlert.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		}
		catch (IOException e) {
			e.printStackTrace();

		}
		finally {
			if (alerts != null) {
				alerts.close();
			}
			ActiveAndroid.endTransaction();
		}
	}

	@Override
	public void updateFromRemote(BaseModel object) {
		Alert alertObject = (Alert) object;
		this.farmCode = alertObject.farmCode;
		this.alertType = alertObject.alertType;
		this.precaution = alertObject.precaution;
		// Only the three content fields are copied; this row keeps its own remote id, and the save
		// keeps its sync status if it is OK, otherwise it becomes not created.
		super.save();
	}

	@Override
	public void deletePersistentValue() {
		// Rows without a remote id cannot be matched, so they are left in place.
		if (this.getRemoteId() != null) {
			new Delete().from(this.getClass()).where(BaseModel.REMOTE_ID_COLUMN + " = ?", this.getRemoteId())
				.execute();
		}
	}
}
