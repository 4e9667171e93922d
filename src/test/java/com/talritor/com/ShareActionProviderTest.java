/*
 * Tests the share submenu of ShareActionProvider against two fake share targets registered with
 * Robolectric's package manager. addShareTarget makes each package resolve ACTION_SEND for
 * text/plain. prepareSubMenu builds a fresh ActionBarSherlock submenu each time and lets the
 * provider fill it. Items are chosen through performIdentifierAction. The tests check that the
 * chosen activity receives the share intent, and that the choice history reorders the menu, both
 * in the same provider and in a second provider that reads the history file after a background
 * write.
 */
package com.talritor.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private void addShareTarget(String packageName, String label)
    {
        // The class name is the package plus ".Send", which the started-intent assertion rebuilds
        // exactly.
        ComponentName component = new ComponentName(packageName, packageName + ".Send");
        // This label is what the assertions later read back as the item titles.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Activities reached by implicit intents through startActivity must declare
        // CATEGORY_DEFAULT, so the filter carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try
        {
            filter.addDataType("text/plain");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            // text/plain is well formed, so this only turns the checked exception into a test
            // failure.
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * A new MenuBuilder on each call means every call shows the provider's current order from
     * scratch, with no items left over.
     */
    private SubMenu prepareSubMenu(ShareActionProvider provider)
    {
        SubMenu subMenu = new MenuBuilder(app).addSubMenu("share");
        provider.onPrepareSubMenu(subMenu);
        return subMenu;
    }

    @Test
    public void chosenTargetIsStartedAndComesFirstNextTime() throws Exception
    {
        addShareTarget("org.example.alpha", "Alpha");
        addShareTarget("org.example.beta", "Beta");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Listening to Song");

        // The menu inflater gives the provider the activity as its context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActionProvider provider = new ShareActionProvider(activity);
        provider.setShareHistoryFileName("share_test.xml");
        provider.setShareIntent(shareIntent);
        SubMenu subMenu = prepareSubMenu(provider);
        // With no history yet, the expected order is Alpha, then Beta.
        assertEquals(2, subMenu.size());
        assertEquals("Alpha", subMenu.getItem(0).getTitle().toString());
        assertEquals("Beta", subMenu.getItem(1).getTitle().toString());

        // Index 1 is Beta here.
        subMenu.performIdentifierAction(subMenu.getItem(1).getItemId(), 0);
        // The started intent is read from the activity, because the provider was given the
        // activity as its context.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.beta", "org.example.beta.Send"), started.getComponent());
        assertEquals("Listening to Song", started.getStringExtra(Intent.EXTRA_TEXT));
        // One choice is enough for Beta to move to the top in the same provider.
        assertEquals("Beta", prepareSubMenu(provider).getItem(0).getTitle().toString());

        // "share_test" names the same file under another model, which reads what the first one
        // wrote (the worker runs the write before this read).
        ShareActionProvider nextRun = new ShareActionProvider(activity);
        nextRun.setShareHistoryFileName("share_test");
        nextRun.setShareIntent(new Intent(shareIntent));
        String first = prepareSubMenu(nextRun).getItem(0).getTitle().toString();
        // Polls up to 200 times, 10 ms apart (about 2 s), idling the main looper so posted results
        // apply, and stops as soon as Beta comes first; if it never does, the assertion below
        // fails with Alpha.
        for (int i = 0; i < 200 && !first.equals("Beta"); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            first = prepareSubMenu(nextRun).getItem(0).getTitle().toString();
        }
        assertEquals("Beta", first);
    }

    @Test
    public void latestChoiceComesFirst()
    {
        addShareTarget("org.example.alpha", "Alpha");
        addShareTarget("org.example.beta", "Beta");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Each test uses its own history file name, so choices from the other test don't change
        // this order.
        ShareActionProvider provider = new ShareActionProvider(Robolectric.buildActivity(Activity.class).setup().get());
        provider.setShareHistoryFileName("share_recent.xml");
        provider.setShareIntent(shareIntent);

        // Beta, then Alpha: each chosen once, so the newer choice weighs more.
        SubMenu subMenu = prepareSubMenu(provider);
        // With the order Alpha, Beta, index 1 is Beta; after that choice Beta is first, so the
        // index 1 below is Alpha, and Alpha ends up on top.
        subMenu.performIdentifierAction(subMenu.getItem(1).getItemId(), 0);
        subMenu = prepareSubMenu(provider);
        subMenu.performIdentifierAction(subMenu.getItem(1).getItemId(), 0);
        assertEquals("Alpha", prepareSubMenu(provider).getItem(0).getTitle().toString());
    }
}
