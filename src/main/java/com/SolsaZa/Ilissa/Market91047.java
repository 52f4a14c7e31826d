/*
 * Opens a store page for the link in the Market91047_sublink string resource, checking Amazon
 * first, then an alternative store, else Google Play. For Play, a link like details?id=x falls
 * back to play.google.com/store/apps/details?id=x, and other links fall back to
 * play.google.com/store/.
 */
package com.SolsaZa.Ilissa;

import android.content.Context;
import android.widget.Toast;

public class Market91047 {

    public void runIntent(Context context)
	{
		String link = null;
		link = context.getApplicationContext().getResources().getString(R.string.Market91047_sublink);
		
		if(StoreHelper.isAmazonStore() == true) {
			String marketLink = StoreHelper.toAmazonAppId(link);
        	// An empty Amazon app id shows a short toast instead of opening anything.
        	if(marketLink.length() > 0) {
				StoreHelper.openLink(context, "amzn://apps/" + marketLink, "http://www.amazon.com/gp/mas/dl/" + marketLink);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else
		if(StoreHelper.isAlternativeStore() == true) {
			String m = StoreHelper.resolveStoreLink(context, link);
        	// A null or empty resolved link ends the call silently, with no toast.
        	if(m != null && m.equals("") == false) {
				StoreHelper.openLink(context, m, m);
			}
		} else {
			// Play Store: the market:// URI first, the web page as fallback
			StoreHelper.openLink(context, "market://" + link, (link.startsWith("details?") || link.startsWith("developer?")? "http://play.google.com/store/apps/" + link : "http://play.google.com/store/" + link));
		}
	}
}
