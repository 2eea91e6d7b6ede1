/*
 * Tests the store link, run either from the options menu or through StoreLink.runIntent with a
 * swapped sublink string. The open helper makes only the given URIs resolvable and turns on
 * activity checking, so a link opens only when some app handles it. This lets each test declare
 * which store apps "exist" and read back which URI was started. ShadowBuild's manufacturer chooses
 * between the Google Play, Amazon and Huawei schemes.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The options menu's store link opens the store that the device's maker has. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * The package id that is appended to every store URI.
     */
    static final String ID = "com.velvevia.lagupeterpan.lengkapoffline";
    AudioPlayerActivity screen;

    @Before
    public void launch() throws Exception {
        screen = new AppHost().<AudioPlayerActivity>launch().get();
    }

    @Test
    public void theMenuItemOpensTheGooglePlayPage() {
        // Only the market link resolves, so it opens directly without trying the web page.
        assertEquals("market://details?id=" + ID, open(null, "market://details?id=" + ID));
    }

    @Test
    public void withNoStoreAppTheWebPageOpensAndWithNeitherAToastShows() {
        // With no resolvable link, nothing starts and a toast with the unable-to-open message
        // shows.
        assertNull(open(null));
        assertEquals(screen.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        String web = "http://play.google.com/store/apps/details?id=" + ID;
        assertEquals(web, open(null, web));
    }

    @Test
    public void theWebFallbackFollowsTheSublinksKind() {
        // The web fallback depends on the sublink: "dev?id=1" becomes an https link under
        // store/apps, while "search?q=a" becomes an http link under store.
        assertEquals("https://play.google.com/store/apps/dev?id=1",
                open("dev?id=1", "https://play.google.com/store/apps/dev?id=1"));
        assertEquals("http://play.google.com/store/search?q=a", open("search?q=a", "http://play.google.com/store/search?q=a"));
    }

    @Test
    public void amazonAndHuaweiDevicesOpenTheirOwnStores() {
        // The Amazon manufacturer switches the link to the amzn scheme.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/" + ID, open(null, "amzn://apps/" + ID));
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("appmarket://details?id=" + ID, open(null, "appmarket://details?id=" + ID));
    }

    @Test
    public void aSublinkNamingNoPackageOpensNothingWithAToastOnAmazonOnly() {
        // No URI is made resolvable here. On Amazon the sublink opens nothing and shows a toast.
        // On Huawei it also opens nothing, but the toast count stays at 1, so only Amazon shows
        // one.
        ShadowBuild.setManufacturer("Amazon");
        new StoreLink().runIntent(withSublink("dev?id=1"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        ShadowBuild.setManufacturer("HUAWEI");
        new StoreLink().runIntent(withSublink("dev?id=1"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Runs the store link, from the menu when sublink is null, while only the handled links have
     * an app; returns the link opened, or null.
     */
    String open(String sublink, String... handled) {
        // With activity checking on, Robolectric refuses to start an activity that nothing
        // resolves, which is what lets the handled list decide what may open.
        shadowOf(screen.getApplication()).checkActivities(true);
        for (String uri : handled) {
            // Any activity info works here; all that matters is that the intent resolves.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "store";
            info.activityInfo.name = "Store";
            shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
        }
        if (sublink == null) {
            // The menu handler must report the item as handled.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_store_link)));
        } else {
            new StoreLink().runIntent(withSublink(sublink));
        }
        // Reading the next started activity consumes it, so each call sees only the start it
        // caused.
        Intent started = shadowOf(screen).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    /** The screen, with another store sublink in its resources. */
    Context withSublink(String sublink) {
        Resources base = screen.getResources();
        // Only the googleplay_sublink string is swapped; every other resource comes from the
        // screen's own resources.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.googleplay_sublink ? sublink : super.getString(id);
            }
        };
        // Returning itself as the application context keeps the swapped resources visible to code
        // that reaches for the application context. Activity starts still go through to the
        // screen, where the shadow records them.
        return new ContextWrapper(screen) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
