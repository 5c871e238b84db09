/*
 * Checks that a fresh launch lands on Page1 and that its chapter grid lists four chapters in a
 * fixed order of string resources. The grid is found by walking every view under the decor view
 * with descendants and matching the adapter MainActivity exposes as chapterAdapter. The titles are
 * then read from rows the adapter builds directly.
 */
package com.sellemex.electricpuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start shows Page1 with the four chapters, as StartApp starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsPage1WithTheChapterList() throws Exception {
        MainActivity activity = StartApp.launch().get();
        assertEquals("Page1", activity.currentPage);

        GridView chapters = null;
        for (View view : descendants(activity.getWindow().getDecorView())) {
            // There is no break, so if several grids shared the adapter, the last one visited
            // would be the one kept.
            if (view instanceof GridView && ((GridView) view).getAdapter() == activity.chapterAdapter) {
                chapters = (GridView) view;
            }
        }
        // isShown also requires every ancestor to be visible, so a grid that exists on a hidden
        // page would fail here.
        assertTrue(chapters != null && chapters.isShown());
        assertEquals(4, chapters.getAdapter().getCount());

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Rows come straight from the adapter rather than from laid-out children, so this
            // check does not depend on a layout pass.
            View row = chapters.getAdapter().getView(i, null, chapters);
            titles.add(((TextView) row.findViewById(R.id.page1GridRowTitleText)).getText().toString());
        }
        assertEquals(List.of(activity.getString(R.string.Electric_wires), activity.getString(R.string.Rotating_resistors),
                activity.getString(R.string.Logic_gates), activity.getString(R.string.Semiconductor_diodes)), titles);
    }

    static List<View> descendants(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        // This is a breadth-first walk. The list grows while it is read, and the index loop
        // reaches the children added by earlier steps, where a for-each loop would throw
        // ConcurrentModificationException.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    all.add(group.getChildAt(c));
                }
            }
        }
        return all;
    }
}
