/*
 * Lists the banner images, each a drawable resource paired with a display time, with Main kept out
 * of the random rotation.
 */
package br.com.renlalix.util;

import br.com.renlalix.R;

import java.util.Random;

public enum Banner {
	First(R.drawable.banner_blue_2, 20000), Second(R.drawable.banner_blue_3, 20000), Third(R.drawable.banner_blue_4, 20000), Fourth(R.drawable.banner_blue_5, 20000), Fifth(R.drawable.banner_blue_6, 20000),
	Main(R.drawable.banner_blue_1,8000)
	;
	public int resView;
	public int bannerTime;
	
	public static final String BANNER_URL = "http://www.sponsor.example";
	
	private Banner(int resView, int bannerTime) {
		this.resView = resView;
		this.bannerTime = bannerTime;
	}
	
	// picks any banner except Main, which is the last value
	public static Banner getRandonBanner(){
		Random random = new Random();
		
		// With six values, nextInt(5) yields 0 to 4, so the pick is one of First to Fifth; this
		// holds only while Main stays declared last.
		int r = random.nextInt(values().length-1);
		
		return values()[r];
	}
	
	public static Banner getMain(){
		return Main;
	}
}
