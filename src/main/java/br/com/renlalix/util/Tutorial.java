/*
 * Describes overlay screens, namely the terms of use and the tutorial pages, each a layout shown
 * until it is marked as seen. show checks a boolean flag in one of two SharedPreferences files and
 * opens a TutorialDialog when the flag is false. The dialog writes the flag back as true when it
 * is dismissed. acceptTermsUse reads the terms flag, and showAll resets the tutorial flags so that
 * the pages appear again.
 */
package br.com.renlalix.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import br.com.renlalix.R;

public enum Tutorial {
	TermsUse(R.layout.terms_use), About(R.layout.tutorial_about), Main(R.layout.tutorial_main), MainNavigation(R.layout.tutorial_main_navigation), 
	Posology(R.layout.tutorial_posology), SelectTimes(R.layout.tutorial_select_times),Sumary(R.layout.tutorial_sumary), UserTimes(R.layout.turorial_user_times),
	PatientTime(R.layout.tutorial_patient_time), PatientNewTime(R.layout.tutorial_patient_new_time), PatientPhone(R.layout.tutorial_patient_phone),
	ChoseTime(R.layout.tutorial_chose_times),
    CustomFrequencyMain(R.layout.tutorial_custon_frequency_main), CustomFrequencyDialy(R.layout.tutorial_custon_frequency_dialy), CustomFrequencyWeekly(R.layout.tutorial_custon_frequency_weekly), 
    CustomFrequencyPeriodic(R.layout.tutorial_custon_frequency_periodic), CustomFrequencyCustom(R.layout.tutorial_custon_frequency_custom)
	;

	public int resView;
	public static final String TUTORIAL_FILENAME="TUTORIAL";
	public static final String TERMS_USE_FILENAME="TERMS_USE";
	
	private Tutorial(int resView) {
		this.resView = resView;
	}

	/**
	 * Key for the seen flag, for example Tutorial_Main for Main.
	 */
	public String getParam() {
		return "Tutorial_"+toString();
	}
	
	public void show(Context context,  DialogInterface.OnCancelListener cancelListener){
		SharedPreferences prefs;
        boolean isViewed;

        // TermsUse and About live in the TERMS_USE file and default to unseen, so they appear on
        // first run. Every other page defaults to seen and stays hidden until showAll has written
        // false for it.
        if ((this == TermsUse) || (this == About)) {
            prefs = context.getSharedPreferences(Tutorial.TERMS_USE_FILENAME, Context.MODE_PRIVATE);
            isViewed = prefs.getBoolean(getParam(), false);
        }else{
            prefs = context.getSharedPreferences(Tutorial.TUTORIAL_FILENAME, Context.MODE_PRIVATE);
            isViewed = prefs.getBoolean(getParam(), true);
        }
		if(!isViewed){
			TutorialDialog tutorialDialog = new TutorialDialog(context, this);
			tutorialDialog.setOnCancelListener(cancelListener);
			tutorialDialog.show();
		}
	}
	
	public static boolean acceptTermsUse(Context context){
		SharedPreferences prefs = context.getSharedPreferences(Tutorial.TERMS_USE_FILENAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(TermsUse.getParam(), false);
	}
	
	public static void showAll(Context context){
		SharedPreferences prefs = context.getSharedPreferences(Tutorial.TUTORIAL_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes every value, TermsUse and About included, into the TUTORIAL file. show reads
		// those two from TERMS_USE, so showAll does not bring them back.
		for(Tutorial tutorial : values()){
			editor.putBoolean(tutorial.getParam(), false);
		}
		editor.commit();
	}
	
	public static class TutorialDialog extends Dialog{
		
		Tutorial tutorial;
		boolean termsUserAccept= false;

		public TutorialDialog(Context context, Tutorial tutorial) {
			// The layout must contain a view with id close, because its click listener is set
			// without a null check.
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			this.tutorial=tutorial;
			setContentView(tutorial.resView);
			
			View closeButton = findViewById(R.id.close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Set before cancel, because cancel leads to dismiss, which reads this flag.
					termsUserAccept=true;
					cancel();
				}
			});
			
			getWindow().setWindowAnimations(R.style.DialogNoAnimation);
		}

		public Tutorial getTutorial() {
			return tutorial;
		}

		/**
		 * Back does nothing, so from the user's side only the close button closes the dialog.
		 */
		@Override
		public void onBackPressed() {
		}
		
		@Override
		public void dismiss() {
            SharedPreferences prefs;

            // TermsUse counts as accepted only after the close button has set termsUserAccept. If
            // the dialog is dismissed any other way, its flag goes to the TUTORIAL file, which
            // acceptTermsUse does not read.
            if ((tutorial == TermsUse && termsUserAccept) || (tutorial == About)) {
                prefs = getContext().getSharedPreferences(Tutorial.TERMS_USE_FILENAME, Context.MODE_PRIVATE);
            }else{
                prefs = getContext().getSharedPreferences(Tutorial.TUTORIAL_FILENAME, Context.MODE_PRIVATE);
            }
            prefs.edit().putBoolean(tutorial.getParam(), true).commit();


			super.dismiss();
		}
	}
}
