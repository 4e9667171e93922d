package com.talritor.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {

    /**
     * The title is the about-title template with the app name filled in. The OK button has no
     * listener, so pressing it only dismisses the dialog.
     */
    static AlertDialog createAboutDialog(Context context) {
        // Load resources
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        // Inflate layout
        Context themed = new ContextThemeWrapper(context, R.style.AboutDialog);
        // Inflated through the themed context with no parent, so the layout takes its styling from
        // the AboutDialog theme. The builder below uses the same themed context so the dialog
        // frame matches.
        View aboutView = View.inflate(themed, R.layout.about_dialog, null);

        // Update version
        TextView versionView = (TextView) aboutView.findViewById(R.id.app_version);
        if (versionView != null) {
            // The filled template goes through Html.fromHtml, so markup in it is rendered. If the
            // package lookup fails, the version part is an empty string.
            String versionTemplate = context.getString(R.string.about_dialog_app_version, getAppVersion(context));
            versionView.setText(Html.fromHtml(versionTemplate));
        }

        // Update developer
        TextView developerView = (TextView) aboutView.findViewById(R.id.app_developer);
        if (developerView != null) {
            String devTemplate = context.getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>");
            developerView.setText(Html.fromHtml(devTemplate));
            // Made visible explicitly, so the developer line appears even when the layout starts
            // with it hidden.
            developerView.setVisibility(View.VISIBLE);
        }

        // Update build version
        TextView build = (TextView) aboutView.findViewById(R.id.build_version);
        if (build != null) {
            String buildTemplate = context.getString(R.string.about_dialog_build_version, "4.6.2/336");
            build.setText(buildTemplate);
        }

        // Update copyright
        TextView copyrightView = (TextView) aboutView.findViewById(R.id.copyright);
        if (copyrightView != null) {
            String copyTemplate = context.getString(R.string.about_dialog_copyright, "2016");
            copyrightView.setText(copyTemplate);
        }

        // Show separator after info block
        View aboutSeparator = aboutView.findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        // Hide Andromo branding section
        View andromoSection = aboutView.findViewById(R.id.about_andromo);
        if (andromoSection != null) {
            andromoSection.setVisibility(View.GONE);
        }

        // Hide Andromo logo
        View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        // Hide Andromo banner
        View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        // Hide custom text
        TextView customText = (TextView) aboutView.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        // Hide analytics notice
        Analytics.isEnabled();
        View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        return new AlertDialog.Builder(themed)
                .setTitle(title)
                .setView(aboutView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Reads versionName from the installed package's info. On NameNotFoundException it returns the
     * empty string it started with.
     */
    private static String getAppVersion(Context context) {
        String pkg = context.getPackageName();
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }
}
