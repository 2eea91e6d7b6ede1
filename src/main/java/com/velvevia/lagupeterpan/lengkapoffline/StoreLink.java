/*
 * Sends the user to the app's store page, choosing the store by the device manufacturer and
 * building every link from the one googleplay_sublink string resource. Each branch that opens a
 * link also logs that link to AnalyticsTracker under the Market category.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.content.Context;
import android.widget.Toast;

public class StoreLink {
  public void runIntent(Context context) {
    String action = context.getApplicationContext().getResources().getString(R.string.googleplay_sublink);

    // The sublink resource feeds every branch. The Amazon branch needs a package extracted from
    // it, and an empty package only shows a toast.
    if (StoreHelper.isAmazonDevice()) {
      String appPackage = StoreHelper.extractAppPackage(action);
      if (appPackage.length() > 0) {
        // Both links end in the extracted package; the second is the web fallback for a device
        // without the store app.
        String amazonMarketIntent = "amzn://apps/" + appPackage;
        String amazonMarketUrl = "http://www.amazon.com/gp/mas/dl/" + appPackage;
        StoreHelper.openMarketLink(context, amazonMarketIntent, amazonMarketUrl);
        AnalyticsTracker.logEvent("Market", amazonMarketIntent, null);
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }  else if (StoreHelper.isHuaweiDevice()) {
      String huaweiAppGalleryUrl = StoreHelper.getHuaweiAppGalleryUrl(context, action);
      // A null or empty URL opens nothing and shows no message.
      if (huaweiAppGalleryUrl != null && !huaweiAppGalleryUrl.equals("")) {
        // The same URL is both the store link and the fallback, so a device with no handler for it
        // ends at the toast.
        StoreHelper.openMarketLink(context, huaweiAppGalleryUrl, huaweiAppGalleryUrl);
        AnalyticsTracker.logEvent("Market", huaweiAppGalleryUrl, null);
      }
    } else {
      String marketIntent = "market://" + action;
      String marketUrl;

      // details? and developer? fall back to the web store's apps path over http, dev? to the same
      // path over https, and anything else to the store root.
      if (action.startsWith("details?") || action.startsWith("developer?")) {
        marketUrl = "http://play.google.com/store/apps/" + action;
      } else if (action.startsWith("dev?")) {
        marketUrl = "https://play.google.com/store/apps/" + action;
      } else {
        marketUrl = "http://play.google.com/store/" + action;
      }

      StoreHelper.openMarketLink(context, marketIntent, marketUrl);
      AnalyticsTracker.logEvent("Market", marketIntent, null);
    }
  }
}
