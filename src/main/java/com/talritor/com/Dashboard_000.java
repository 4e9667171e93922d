/*
 * Shows the app's launcher screen: a themed action bar, a scaled background image and a
 * three-column grid whose item clicks start the activity named at the same index in the
 * activity_000_classes resource array. onCreate builds the views and the grid adapter, while the
 * lifecycle callbacks forward each event to ActivityHooks and keep the adapter attached and then
 * cleared. The same class-name array is served through ClassNamesProvider and read again on each
 * click. Theme and action-bar state set up in onCreate is reapplied in onStart when the activity
 * is not the root.
 */
package com.talritor.com;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class Dashboard_000 extends SherlockActivity implements AdapterView.OnItemClickListener, ClassNamesProvider
{

    private static final int DIALOG_ABOUT_ID = 0;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    /**
     * Builds an intent that returns to this dashboard; with FLAG_ACTIVITY_CLEAR_TOP, an instance
     * already on the back stack is brought forward and the activities above it are finished,
     * rather than a new copy being stacked.
     */
    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public String[] getClassNamesArray(Context context)
    {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the id of the same array that getClassNamesArray loads, for callers that need the id
     * rather than the strings.
     */
    public int getClassNamesArrayResId()
    {
        return R.array.activity_000_classes;
    }

    private ImageView backgroundImage;

    /**
     * The value -1 marks the theme as not yet resolved; onCreate fills it in only on the non-root
     * path, and onStart reads it on that same path.
     */
    int themeResId = -1;

    /**
     * Starts as true and is not reassigned in this class, so onCreate takes the root action-bar
     * branch and onStart skips its theme step.
     */
    private boolean isRoot = true;

    private boolean showRootView = true;

    private boolean showShareAction = false;

    int selectedPosition = 0;

    int lastPosition = 0;

    GridAdapter gridAdapter = null;

    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_000_layout);

        // Only on API 10 and below is the slide animation set here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            if (isRoot)
            {
                ThemeHelper.configureActionBar(actionBar, true, false);
                String title = getString(R.string.app_name);
                ThemeHelper.setActionBarTitle(actionBar, title);
                actionBar.setHomeButtonEnabled(false); // no response to click on
                                                       // app icon
            }
            else
            {
                // Resolved once, so a value already set is kept.
                if (themeResId == -1)
                {
                    themeResId = ThemeHelper.getThemeResId(this);
                }
                boolean enableReturnToRoot = homeUpHelper.shouldUseHomeAsUp(this, "gallery");
                ThemeHelper.configureActionBar(actionBar, false, enableReturnToRoot);
                ThemeHelper.applyActivityTheme(this, actionBar, themeResId);
            }
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null)
        {
            // From API 14 the largest texture size is measured by a helper view added to the
            // content root, but only while either limit is still unset (zero or less); older
            // versions get a fixed 1024 by 1024 limit, set before the image is loaded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                if (BackgroundLoader.maxWidth <= 0 || BackgroundLoader.maxHeight <= 0)
                {
                    // The texture size is not known yet; a helper view measures it
                    ViewGroup rootContent = (ViewGroup) findViewById(android.R.id.content);
                    if (rootContent != null)
                    {
                        MaxTextureSizeView textureSizeView = new MaxTextureSizeView(this);
                        rootContent.addView(textureSizeView);
                    }
                }
            }
            else
            {
                BackgroundLoader.maxWidth = 1024;
                BackgroundLoader.maxHeight = 1024;
            }

            BackgroundLoader.loadBackground(backgroundImage, this.getResources(), R.drawable.dashboard_000_background_image);
        }

        GridView gridview = (GridView) findViewById(R.id.gridview);
        if (gridview != null)
        {
            gridview.setOnItemClickListener(this);
            // The adapter is created here but attached to the activity only in onResume.
            gridview.setNumColumns(3);

            gridAdapter = new GridAdapter(this);

            ViewTreeObserver observer = gridview.getViewTreeObserver();
            // The listener receives the activity and runs once the grid has been laid out.
            observer.addOnGlobalLayoutListener(new LayoutReadyListener(this));
        }

        if (showRootView)
        {
            LinearLayout containerLayout = (LinearLayout) findViewById(R.id.RootView);
            ActivityHooks.attachContentLayout(this, containerLayout);
        }

        AppInitializer.initialize(this);

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        // Id 0 builds the about dialog; any other id falls back to the default handling.
        case DIALOG_ABOUT_ID:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        // The share menu is inflated before the default menu, so its items come first in the menu.
        if (showShareAction)
        {
            // This uses the imported MenuItem from ActionBarSherlock
            inflater.inflate(R.menu.dashboard_options_menu, menu);

            // Locate MenuItem with ShareActionProvider
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = MarketLinkHelper.createShareIntent(this);
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        // The adapter is cleared, and the background drawables are dropped, so the destroyed
        // activity no longer holds the grid contents or the background image.
        gridAdapter.clear();
        
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        String[] activityNames = getResources().getStringArray(R.array.activity_000_titles);
        String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);

        // The title is read before the bounds check, so the titles array must have an entry at
        // this position. A position with no matching class name launches nothing; for example,
        // with five classes, a click at position 5 is ignored.
        final String name = activityNames[position];

        if (position < activityClassNames.length)
        {
            ActivityLauncher.launchActivity(this, activityClassNames[position], name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // ThemeHelper gets the first chance at every menu item; only items it does not handle
        // reach the superclass.
        boolean handled = ThemeHelper.handleOptionsItem(this, item);

        if (handled)
        {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Attached after super.onResume and before the hooks run, so the grid adapter is bound
        // each time the activity returns to the foreground.
        gridAdapter.attach(this);

        ActivityHooks.onResume(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (!isRoot)
        {
            // Only a non-root instance reapplies its action-bar theme here, using the themeResId
            // resolved in onCreate.
            ActionBar actionBar = getSupportActionBar();
            ThemeHelper.applyActionBarTheme(actionBar, themeResId);
        }

        ActivityHooks.onStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        ActivityHooks.onStop(this);
    }

}
