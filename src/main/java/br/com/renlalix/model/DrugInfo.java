/*
 * Holds one titled text entry of a drug parsed from JSON and renders it as HTML, with the title in
 * bold followed by a colon and the description.
 */
package br.com.renlalix.model;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DrugInfo implements Serializable {

	private static final long serialVersionUID = -3302568734311750614L;

	@SerializedName("titulo")
	public String title;
	
	@SerializedName("descricao")
	public String description;
	
	public Spanned getSpannedText() {
		return Html.fromHtml("<b>" + title + ":</b> " + description);
	}

}
