package com.talritor.com;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the store this build targets.
 */
final class MarketLinkHelper {

    /** Build setting: the store this build targets, "play", "amazon" or "alternate". */
    static final String TARGET_MARKET = "play";

    /** Build setting: the link prefix of the alternate store, for a build that targets one. */
    static final String ALTERNATE_MARKET_URL = "";

    static boolean isAmazonMarket() {
        return TARGET_MARKET.equals("amazon");
    }

    static boolean isAlternateMarket() {
        return TARGET_MARKET.equals("alternate");
    }

    /** The Amazon item for a "details?id=" sublink; "" for any other sublink. */
    static String getAmazonPackage(String sublink) {
        String prefix = "details?id=";
        // "details?id=com.example.app" gives "android?p=com.example.app".
        return sublink.startsWith(prefix) ? "android?p=" + sublink.substring(prefix.length()) : "";
    }

    /** "" when the build sets no alternate store. */
    static String getAlternateMarketUrl(Context context, String sublink) {
        return ALTERNATE_MARKET_URL.length() > 0 ? ALTERNATE_MARKET_URL + sublink : "";
    }

    /** Views the market URI, or the web URL when no installed app handles the market URI. */
    static void openLink(Context context, String marketUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        // The web fallback is not checked; with no app for it, startActivity throws
        // ActivityNotFoundException.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        context.startActivity(intent);
    }

    /** Shares this app's store link. */
    static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "market://details?id=" + context.getPackageName());
        return intent;
    }
}
