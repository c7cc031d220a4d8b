/*
 * Checks two UI helpers under Robolectric: a grid layout manager that picks its column count from
 * the width it is laid out at, and a checkbox preference whose title may wrap. gridSpans records
 * the span count before layout, after the first layout, and after the grid is detached and
 * attached again; the two grid tests run it under portrait and landscape screen qualifiers.
 */
package com.brivoro.ArashBrokenAngelMP3Offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The span count of a two-column grid that fills a screen: before and after its first layout,
     * and after it is attached once more.
     */
    private static int[] gridSpans() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Read before any layout pass, while the view still has zero width, so it is the count
        // given to the constructor.
        int before = layoutManager.getSpanCount();
        // Running the main looper performs the layout; the assertion then makes sure a real width
        // was reached.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recyclerView.getWidth() > 0);
        int laidOut = layoutManager.getSpanCount();
        // Replacing the content detaches the grid, and setting it back attaches it again, to check
        // that the recomputed count holds.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {before, laidOut, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void aPortraitGridKeepsItsColumns() {
        // At 320 dp wide the two requested columns are kept throughout.
        assertArrayEquals(new int[] {2, 2, 2}, gridSpans());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void aLandscapeGridWaitsForItsWidthThenTakesTheNearestColumnWidth() {
        // Portrait gives 320 / 2 = 160 px a column; at 470 px, 3 columns (156 px) come nearest,
        // again when the grid is attached once more.
        assertArrayEquals(new int[] {2, 3, 3}, gridSpans());
    }

    @Test
    public void theCheckboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The title view starts single-line and carries the id that the preference looks up.
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);

        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(title));

        assertFalse(title.isSingleLine());
    }
}
