package com.talritor.com;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils {
	
	public static boolean isSmallScreen(Context context){
		DisplayMetrics metrics = new DisplayMetrics();
		boolean isLarge = true;
		if (context != null){
			// An Activity reads the default display's metrics; other contexts use their resources'
			// metrics.
			if (context instanceof Activity){
				((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			}else{
				Resources resources = context.getResources();
				metrics = new DisplayMetrics();
				if (resources != null){
					metrics = resources.getDisplayMetrics();
				}
			}
		}
	
		// Without a context or metrics the screen is not treated as small
		if (context == null || metrics == null){
			isLarge = true;
		}else{
			// A height of 480 pixels reports small and 800 does not.
			isLarge = metrics.heightPixels > 500 ;
		}
		return !isLarge;
	}
}
