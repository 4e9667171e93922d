package com.talritor.com;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and theme set-up shared by every screen, and the items of default_options_menu.
 */
final class ThemeHelper {

    /** The theme a screen is styled with: the application's theme. */
    static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The up arrow is shown only on a screen that is not the root and asks for it. */
    static void configureActionBar(ActionBar actionBar, boolean isRoot, boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(!isRoot && homeAsUp);
    }

    static void setActionBarTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /**
     * Only the action bar is styled here; the activity itself is left unchanged.
     */
    static void applyActivityTheme(Activity activity, ActionBar actionBar, int themeResId) {
        applyActionBarTheme(actionBar, themeResId);
    }

    /** Gives the bar the background of the theme's action bar style; a null bar is skipped. */
    static void applyActionBarTheme(ActionBar actionBar, int themeResId) {
        if (actionBar != null) {
            // The wrapper lets themeResId take effect over the bar's own themed context.
            Context themed = new ContextThemeWrapper(actionBar.getThemedContext(), themeResId);
            // Reads android:background from the theme's actionBarStyle.
            TypedArray attributes = themed.obtainStyledAttributes(null, new int[] { android.R.attr.background },
                    android.R.attr.actionBarStyle, 0);
            Drawable background = attributes.getDrawable(0);
            // The drawable stays usable after recycle, but the array must not be read again.
            attributes.recycle();
            // A theme with no bar background leaves the current background in place.
            if (background != null) {
                actionBar.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * About opens the screen's dialog 0 and Home returns to the dashboard; false for any other item.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home starts the dashboard instead of finishing this screen.
            activity.startActivity(Dashboard_000.createIntent(activity));
            return true;
        case R.id.about:
            activity.showDialog(0);
            return true;
        default:
            return false;
        }
    }

    /** The name put in "listening to" texts when nothing is playing. */
    static String getAppTitle(Context context, int themeResId) {
        // themeResId is not used, so the title is the same under every theme.
        return context.getString(R.string.app_name);
    }

    /** The theme's up arrow, or null when it has none. */
    static Drawable getUpIndicator(Activity activity) {
        // Read from the activity's own theme, not the application's.
        TypedArray attributes = activity.obtainStyledAttributes(new int[] { android.R.attr.homeAsUpIndicator });
        Drawable indicator = attributes.getDrawable(0);
        attributes.recycle();
        return indicator;
    }
}
