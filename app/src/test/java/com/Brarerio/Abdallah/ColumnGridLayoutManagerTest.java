/*
 * Robolectric tests that attach ColumnGridLayoutManager to a RecyclerView in a real activity under
 * set screen qualifiers, then check the span count it settles on after layout. layOut builds the
 * grid with a default of 3 columns and idles the main looper so the attach and layout passes run
 * before any assertion.
 */
package com.Brarerio.Abdallah;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The README's example: a grid of 3 columns on a screen 1080 px wide in portrait.
     */
    private ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);

        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        return layoutManager;
    }

    /**
     * At xxhdpi (3 px per dp) this screen is 1920 by 1080 px; 1080 / 3 gives 360 px columns, and
     * five whole ones fit in 1920.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeKeepsTheColumnWidth() {
        ColumnGridLayoutManager layoutManager = layOut();
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        Activity activity = (Activity) recyclerView.getContext();

        assertEquals(5, layoutManager.getSpanCount());

        // Attached again, the count is still worked out from the default of 3.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void portraitKeepsTheDefault() {
        // At xxhdpi, 360 dp is 1080 px, which is already the portrait width, so the count stays at
        // 3.
        assertEquals(3, layOut().getSpanCount());
    }
}
