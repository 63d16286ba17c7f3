/*
 * Enumerates the side menu entries, each pairing a string resource for its title with a drawable
 * resource for its icon. getName resolves the title through the given Context, so the text follows
 * that context's resources.
 */
package br.com.renlalix.util;

import android.content.Context;

import br.com.renlalix.R;

public enum SideMenuItem {
	Config(R.string.side_menu_configs, R.drawable.ic_config), 
	ManagePacients(R.string.side_menu_manager_patients, R.drawable.ic_management), 
	Prescriptions(R.string.side_menu_prescriptions,R.drawable.ic_receitas),
	About(R.string.side_menu_about,R.drawable.ic_about), 
	Rating(R.string.side_menu_rating, R.drawable.ic_star),
	Support(R.string.side_menu_support,R.drawable.ic_suport),
	ShowTutorial(R.string.side_menu_show_tutorial,R.drawable.ic_tutorial)
	;
	public final int resName;
	public final int resIcon;
	
	private SideMenuItem(int resName, int resIcon) {
		this.resName = resName;
		this.resIcon = resIcon;
	}
	
	public String getName(Context context){
		return context.getString(resName);
	}
}
