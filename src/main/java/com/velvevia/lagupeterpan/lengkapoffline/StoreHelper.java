/*
 * Helpers for StoreLink's store branches: two checks of the manufacturer string, parsing of a
 * package id out of a details? sublink, and launching a view intent with a web fallback.
 * openMarketLink tries the store URI first, then the fallback URL, and shows a toast only when
 * neither has a handler.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the app's store page in the store that the device has.
 */
final class StoreHelper {
    private StoreHelper() {
    }

    static boolean isAmazonDevice() {
        // equalsIgnoreCase, so any casing of the manufacturer name matches, and a null
        // manufacturer gives false.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isHuaweiDevice() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package that a details?id=… sublink names, or "" when it names none.
     */
    static String extractAppPackage(String sublink) {
        if (sublink == null || !sublink.startsWith("details?")) {
            return "";
        }
        // Prefixing a scheme makes the sublink parse as a URI, so details?id=a.b&x=1 yields a.b; a
        // missing id gives null, which is returned as an empty string.
        String appPackage = Uri.parse("market://" + sublink).getQueryParameter("id");
        return appPackage != null ? appPackage : "";
    }

    /**
     * Opens the store's link, or the web link when no app handles it.
     */
    static void openMarketLink(Context context, String marketUri, String fallbackUrl) {
        try {
            context.startActivity(view(marketUri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(view(fallbackUrl));
            } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent view(String uri) {
        // The new-task flag lets a context that is not an activity start the intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The AppGallery link of the sublink's package, or "" when the sublink names none.
     */
    static String getHuaweiAppGalleryUrl(Context context, String sublink) {
        String appPackage = extractAppPackage(sublink);
        return appPackage.length() > 0 ? "appmarket://details?id=" + appPackage : "";
    }
}
