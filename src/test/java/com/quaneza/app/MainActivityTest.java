/*
 * Starts MainActivity and checks its list, a DetachingRecyclerView laid out by a
 * ColumnGridLayoutManager. The list shows two store rows, "Rate this app" and "More apps".
 * Clicking the second row launches an ACTION_VIEW intent for the developer's market page.
 */
package com.quaneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithStoreRowsThatOpenTheirLinks() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.list);
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        // An explicit measure and a 480 by 800 layout make the list bind its rows, so the child
        // views exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("Rate this app", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("More apps", ((TextView) list.getChildAt(1)).getText().toString());

        list.getChildAt(1).performClick();
        // The shadow records started activities instead of launching them.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://developer?id=Quaneza", started.getDataString());
    }
}
