/*
 * Keeps a history of drug search terms, one row per distinct term stamped with its last use,
 * newest first and capped at MAX_TERMS rows.
 */
package br.com.renlalix.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "drug_search_terms")
public class DrugSearchTerm extends Model {
	
	private static final long serialVersionUID = -4886130539636638222L;
	
	private static final int MAX_TERMS = 100;
	
	@Column(name = "term")
	public String term;
	
	@Column(name = "date")
	public Date date;
	
	@Override
	public String toString() {
		return term;
	}
	
	public static void addTerm(String term) {
		if (!TextUtils.isEmpty(term)) {
			// Reusing the existing row for an identical term refreshes its date instead of adding
			// a duplicate.
			DrugSearchTerm drugSearchTerm = getTerm(term);
			if (drugSearchTerm == null) {
				drugSearchTerm = new DrugSearchTerm();
			}
			drugSearchTerm.term = term;
			drugSearchTerm.date = new Date();
			drugSearchTerm.save();
			
			List<DrugSearchTerm> terms = getTerms();
			if (terms.size() > MAX_TERMS) {
				// The list is newest first, so the last entry is the oldest; with 100 stored, a
				// new term makes 101 and the oldest is deleted, leaving 100.
				terms.get(terms.size() - 1).delete();
			}
		}
	}
	
	public static List<DrugSearchTerm> getTerms() {
		return new Select().from(DrugSearchTerm.class).orderBy("date DESC").execute();
	}
	
	public static DrugSearchTerm getTerm(String term) {
		return new Select().from(DrugSearchTerm.class).where(
			"term = ?", term).executeSingle();
	}

}
