/*
 * Hosts a WebView screen. onCreate applies the action bar theme, attaches the chrome, page and
 * download handlers, and turns on JavaScript, storage and zoom. It then loads one of three things:
 * an asset page named by an intent extra, a saved WebView state, or a default URL from resources.
 * Lifecycle callbacks forward to ActivityHooks and pause or resume the WebView and cookie syncing
 * in step. The refresh menu item reloads the page and also holds the progress spinner, and the
 * Back key walks the WebView history before leaving.
 */
package com.talritor.com;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

public class Html36288 extends SherlockActivity {
	/**
	 * Shared by every instance; it is queried with "gallery" to decide whether the action bar home
	 * button acts as Up.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	// Invokes a no-argument WebView method by name; ignored where the platform lacks it.
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
			}
		}
	}


	protected final void showProgress() {
		// The menu item exists only after onCreateOptionsMenu, so calls made earlier do nothing
		// here; that method shows the spinner itself when progressVisible is set.
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}


	protected final void hideProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.html36288);
		// -1 marks an unresolved theme; the theme is looked up once here and reused in onStart.
		if (themeId == -1)
			themeId = ThemeHelper.getThemeResId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.configureActionBar(actionBar, false, Html36288.homeUpHelper.shouldUseHomeAsUp(this, "gallery"));
			ThemeHelper.applyActivityTheme(this, actionBar, themeId);
		}

		// Must run before the CookieSyncManager.getInstance calls in onPause and onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler(this));
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebViewHandler(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// PluginState is set only above API level ECLAIR_MR1, where that setting exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// The one zoomEnabled flag drives zoom controls, zoom support, overview mode and the wide
		// viewport together.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadHandler(this));

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
			navigationPage = intent.getStringExtra("com.talritor.com.NAVIGATION_PAGE");
		if ((navigationPage != null) && !navigationPage.equals("")) {
			String pageUrl = "file:///android_asset/Html36288" + navigationPage;
			webView.loadUrl(pageUrl);
		}  
		else {
			if (bundle != null)
				webView.restoreState(bundle);
			else
				webView.loadUrl(getString(R.string.Html36288_webview_content));
		}

		ActivityHooks.attachContentLayout(this, (LinearLayout)findViewById(R.id.contentLayout), SwipeDirection.NONE);
		AppInitializer.initialize(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 0 builds the about dialog; any other id falls back to the framework.
		switch (id) {
			case 0:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);
		// Kept so showProgress and hideProgress can swap its action view; the spinner appears at
		// once if progressVisible was already set.
		refreshItem = menu.findItem(R.id.refresh);	
		if (progressVisible)
			showProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// While the WebView has history, the Back key steps back in it and is consumed; otherwise
		// default key handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		}  
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Returns true for refresh and for items ThemeHelper handles; the superclass decides for
		// all others.
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				break;
			default:
				if (!ThemeHelper.handleOptionsItem(this, item))
					result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		// ActivityHooks runs before the framework pause, then the WebView is paused by reflection
		// and cookie syncing stops; onResume undoes these steps in reverse order.
		ActivityHooks.onPause(this);
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		ActivityHooks.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the WebView history and state into the bundle that onCreate restores when no
		// navigation page is given.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ActivityHooks.onStop(this);
	}

	private MenuItem refreshItem;
	WebView webView;
	int themeId = -1;
	private int pendingIndex = -1;
	boolean pendingFlag = false;
	boolean progressVisible = false;
	boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
}
