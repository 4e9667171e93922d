/*
 * Opens the store page named by the Market102686_sublink string, choosing an Amazon,
 * alternate-vendor or Google Play link by what MarketLinkHelper reports.
 */
package com.talritor.com;

import android.content.Context;
import android.widget.Toast;

public class Market102686 {
	public void runIntent(Context context) {
		Context application = context.getApplicationContext();
		String sublink = application.getResources().getString(R.string.Market102686_sublink);
		if (MarketLinkHelper.isAmazonMarket()) {
			String item = MarketLinkHelper.getAmazonPackage(sublink);
			// An empty Amazon package shows a short toast instead.
			if (item.length() > 0)
				MarketLinkHelper.openLink(context, "amzn://apps/" + item, "http://www.amazon.com/gp/mas/dl/" + item);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketLinkHelper.isAlternateMarket()) {
			String vendorUrl = MarketLinkHelper.getAlternateMarketUrl(context, sublink);
			// A null or empty vendor URL opens nothing and shows no message.
			if ((vendorUrl != null) && !vendorUrl.equals(""))
				MarketLinkHelper.openLink(context, vendorUrl, vendorUrl);
		}
		else
			MarketLinkHelper.openLink(context, "market://" + sublink, !sublink.startsWith("details?") && !sublink.startsWith("developer?") ? "http://play.google.com/store/" + sublink : "http://play.google.com/store/apps/" + sublink);
	}
}
