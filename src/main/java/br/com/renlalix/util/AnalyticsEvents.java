/*
 * Defines the user-interface events reported to Google Analytics, each constant carrying the
 * category, action and label of its hit. sendEvent puts those three values into an event hit with
 * HitBuilders.EventBuilder and sends it through the tracker held by the application object.
 */
package br.com.renlalix.util;

import android.app.Application;

import br.com.renlalix.RenlaLixApplication;

import com.google.android.gms.analytics.HitBuilders;

public enum AnalyticsEvents {

	SearchDrug("ui_action", "touch", "SEARCH_DRUG_BTN_PRESSED"), DrugDetails("ui_action", "touch", "DRUG_DETAILS_BTN_PRESSED"), 
	
	NewPatient("ui_action", "touch", "NEW_PATIENT_BTN_PRESSED"), 
	ManagerPatients("ui_action", "touch", "MANAGER_PATIENTS_BTN_PRESSED"), 
	
	SettingsMenu("ui_action", "touch", "SETTINGS_MENU_BTN_PRESSED"), AboutMenu("ui_action", "touch", "ABOUT_MENU_BTN_PRESSED"),
	RatingMenu("ui_action", "touch", "RATING_MENU_BTN_PRESSED"), SupportMenu("ui_action", "touch", "SUPPORT_MENU_BTN_PRESSED"), 
	ShowTutorialMenu("ui_action", "touch", "SHOW_TUTORIAK_MENU_BTN_PRESSED"),
	
	JeraCredits("ui_action", "touch", "JERA_BTN_PRESSED")
	
	;
	/**
	 * These three values go into the hit unchanged. Every constant here uses category ui_action
	 * and action touch, so only the label tells events apart.
	 */
	public String category;
	public String action;
	public String label;
	
	private AnalyticsEvents(String category, String action,String label){
		this.category = category;
		this.action = action;
		this.label = label;
	}
	
	/**
	 * The Application passed in must be a RenlaLixApplication, or the cast throws
	 * ClassCastException.
	 */
	public void sendEvent(Application application){
		((RenlaLixApplication)application).getAnalyticsTracker()
			.send(new HitBuilders.EventBuilder()
			    .setCategory(category)
			    .setAction(action)
			    .setLabel(label)
			    .build());
	}
}
