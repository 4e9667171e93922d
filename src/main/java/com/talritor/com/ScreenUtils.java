package com.talritor.com;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils {
	
	public static boolean isSmallScreen(Context context){
		DisplayMetrics metrics = new DisplayMetrics();
		boolean isSmall = true;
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
			isSmall = true;
		}else{
			// The flag holds the opposite of its name: it is true for tall screens and is negated
			// on return, so a height of 480 pixels reports small and 800 does not.
			isSmall = metrics.heightPixels > 500 ;
		}
		return !isSmall;
	}
}
