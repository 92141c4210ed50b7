/*
 * Covers three custom list controls: the span count of ColumnGridLayoutManager on normal and large
 * screens, DetachingRecyclerView dropping its adapter when it leaves its window, and
 * CustomCheckboxPreference letting a long title wrap. The span tests attach a list twice as wide
 * as the screen and compare the span count before and after the first layout pass.
 */
package com.quaneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ListControlsTest {

    /**
     * setupActivity creates, starts and resumes the activity, so content views set on it are
     * attached to a window.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Attaches a list twice as wide as the screen with a default of two columns.
     * @return the span count before the first layout and after it
     */
    private int[] spanCountsBeforeAndAfterLayout() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        GridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The list is twice the screen width and 100 pixels high.
        activity.setContentView(list, new ViewGroup.LayoutParams(2 * screenWidth, 100));
        // Read before the looper runs, when no layout has happened yet and the constructor's value
        // of 2 still holds.
        int before = layoutManager.getSpanCount();
        // Running the main looper performs the pending layout, during which the manager may change
        // the span count.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the layout used the requested width, which the span count depends on.
        assertEquals(2 * screenWidth, list.getWidth());
        return new int[]{before, layoutManager.getSpanCount()};
    }

    @Test
    public void normalScreenKeepsDefaultSpanCount() {
        int[] counts = spanCountsBeforeAndAfterLayout();
        assertEquals(2, counts[0]);
        // On a normal screen, layout keeps the default of two columns.
        assertEquals(2, counts[1]);
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSetsSpanCountClosestToIdealColumnAfterFirstLayout() {
        int[] counts = spanCountsBeforeAndAfterLayout();
        assertEquals(2, counts[0]);
        // Ideal column: half the screen; the list is two screens wide, so four columns fit it.
        assertEquals(4, counts[1]);
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenItLeavesTheWindow() {
        // Uses the list from the real activity layout, which starts out with an adapter.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DetachingRecyclerView list = main.findViewById(R.id.list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent takes it out of the window, and that alone clears its
        // adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void customCheckboxPreferenceShowsTitleOnSeveralLines() {
        // Preference layouts need the preference theme overlay to inflate.
        ContextThemeWrapper context = new ContextThemeWrapper(activity,
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View view = LayoutInflater.from(context)
                .inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        // createInstanceForTests wraps the inflated view, so onBindViewHolder can run without a
        // preference screen.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = view.findViewById(android.R.id.title);
        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        // Binding raises the title's line limit above one.
        assertTrue(title.getMaxLines() > 1);
    }
}
