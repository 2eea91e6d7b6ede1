/*
 * Robolectric tests of the player screen: the track list's view and layout manager types, the
 * titles it shows, how the column count follows the list width, and loading the artwork through
 * Glide. The titles helper is also used by PlaylistTest to read what a launched screen lists.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void launcherListsTheBundledTracksAndDropsTheAdapterOnDetach() throws Exception {
        AudioPlayerActivity screen = new AppHost().<AudioPlayerActivity>launch().get();
        RecyclerView list = screen.findViewById(R.id.track_list);
        // The list must be these custom types: the detach check below and the column test depend
        // on their behaviour.
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(Arrays.asList("Song One", "Song Two", "Song Three"), titles(screen));

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    /** The titles that the screen's list shows. */
    static List<String> titles(AudioPlayerActivity screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        // Only children that are currently laid out are read, so this returns the rows shown on
        // screen and not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void columnsAdaptToTheListWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // The xxhdpi qualifier gives a reference width of 1080.
        assertEquals(1080, LayoutUtils.getReferenceWidth(context));
        // Reference 1080 with base 2 gives columns near 540: at width 1600, 3 of 533.
        RecyclerView wide = new RecyclerView(context);
        // The list is laid out before attaching so that its width is already known when the count
        // is computed.
        wide.layout(0, 0, 1600, 800);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        wide.setLayoutManager(manager);
        // onAttachedToWindow is called directly, since the list is never added to a window.
        manager.onAttachedToWindow(wide);
        assertEquals(3, manager.getSpanCount());
        manager.onAttachedToWindow(wide); // attached again, it keeps the count
        assertEquals(3, manager.getSpanCount());

        // Before layout the base count stays, and it is recomputed once layout has happened.
        RecyclerView unlaid = new RecyclerView(context);
        ColumnGridLayoutManager later = new ColumnGridLayoutManager(context, 2);
        unlaid.setLayoutManager(later);
        later.onAttachedToWindow(unlaid);
        assertEquals(2, later.getSpanCount());
        unlaid.layout(0, 0, 1600, 800);
        unlaid.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, later.getSpanCount());
    }

    @Test
    public void theArtworkLoadsThroughGlideAsConfigured() throws Exception {
        AudioPlayerActivity screen = new AppHost().<AudioPlayerActivity>launch().get();
        ImageView artwork = screen.findViewById(R.id.playlist_artwork);
        // Glide decodes on background threads and posts the result to the main thread. The loop
        // therefore sleeps briefly and idles the main looper, giving up after ten seconds.
        for (long end = System.currentTimeMillis() + 10_000;
             artwork.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(artwork.getDrawable());
        // getDecodeFormat is not public, so reflection reads it to confirm that the app's Glide
        // setup prefers ARGB_8888.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(screen)));
    }
}
