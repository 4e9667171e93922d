package com.talritor.com;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share action of the options menus (named in their actionProviderClass): its sub-menu lists
 * the targets of the share intent, most used first, from the ChooserHistoryModel of the history
 * file; a choice is recorded and the target started with the intent.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener
{
    private final Context context;
    /**
     * Every model lookup passes this name, so it needs to be set before setShareIntent or the
     * sub-menu uses it.
     */
    private String shareHistoryFileName;

    public ShareActionProvider(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * No action view: the item opens its sub-menu.
     */
    @Override
    public View onCreateActionView()
    {
        return null;
    }

    @Override
    public boolean hasSubMenu()
    {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu)
    {
        // This runs each time the sub-menu opens, so clearing first keeps targets from being added
        // twice.
        subMenu.clear();
        ChooserHistoryModel model = ChooserHistoryModel.getInstance(context, shareHistoryFileName);
        PackageManager packageManager = context.getPackageManager();
        int activityCount = model.getActivityCount();
        for (int i = 0; i < activityCount; i++)
        {
            ResolveInfo activity = model.getActivity(i);
            // The item id is the target's index in the model, as chooseActivity takes it.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // The model is looked up again rather than kept, so it follows the current history file
        // name.
        Intent launchIntent = ChooserHistoryModel.getInstance(context, shareHistoryFileName).chooseActivity(item.getItemId());
        context.startActivity(launchIntent);
        // Returning true marks the click as handled.
        return true;
    }

    public void setShareHistoryFileName(String shareHistoryFileName)
    {
        this.shareHistoryFileName = shareHistoryFileName;
    }

    public void setShareIntent(Intent shareIntent)
    {
        ChooserHistoryModel.getInstance(context, shareHistoryFileName).setIntent(shareIntent);
    }
}
