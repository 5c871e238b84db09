/*
 * Robolectric tests that drive MainActivity from page to page through the bars' icon grids, the
 * header Info buttons and the back key, checking after each step which page's views show. pages
 * maps every page name to its header, body and bar, and assertShown checks currentPage and the
 * visibility of all of those views in one pass. tap and info look up a grid or a clickable
 * ImageButton with the depth-first find, lay the window out first so grids have child views, then
 * call StartApp.settle so the checks that follow see the result of the click. shot repeats the
 * layout before StartApp.screenshot so every saved image has sized views.
 */
package com.sellemex.electricpuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pages that buildUi stacks in its three frames, switched by the bars' icon grids, and how each is drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PagesTest {

    /** Each page's header, body and bar, as showPage makes them visible. */
    static Map<String, View[]> pages(MainActivity a) {
        // A LinkedHashMap keeps insertion order, so assertShown always checks and reports pages in
        // this order. Index 2 of every array is the page's bar, which the tests hand to tap.
        Map<String, View[]> pages = new LinkedHashMap<>();
        pages.put("Page1", new View[] {a.buttonLayout, a.categoryMenu, a.bottomLayout});
        pages.put("Page2", new View[] {a.levelPageHeader, a.levelPageBody, a.levelPageBar});
        pages.put("Settings", new View[] {a.settingsPageHeader, a.settingsPageBody, a.settingsPageBar});
        pages.put("Help", new View[] {a.helpPageHeader, a.helpPageBody, a.helpPageBar});
        pages.put("Info", new View[] {a.infoPageHeader, a.infoPageBody, a.infoPageBar});
        pages.put("Shop", new View[] {a.shopPageHeader, a.shopPageBody, a.shopPageBar});
        // The Canvas page's middle view is canvasOverlay, so that overlay stands for the canvas
        // body in every visibility check.
        pages.put("Canvas", new View[] {a.canvasPageHeader, a.canvasOverlay, a.canvasPageBar});
        return pages;
    }

    /** The page is current, its three views show and every other page's views are hidden. */
    static void assertShown(MainActivity a, String page) {
        // The names used here must match the strings the activity stores in currentPage, or every
        // check fails on this first line.
        assertEquals(page, a.currentPage);
        for (Map.Entry<String, View[]> entry : pages(a).entrySet()) {
            for (View view : entry.getValue()) {
                // Other pages must be GONE rather than INVISIBLE. The message reads, for example,
                // "Help for Settings" when a Help view has the wrong visibility while Settings
                // should be the page showing.
                assertEquals(entry.getKey() + " for " + page, entry.getKey().equals(page) ? View.VISIBLE : View.GONE,
                        view.getVisibility());
            }
        }
    }

    /**
     * Pre-order, depth-first search that returns the first view of the type at or under view,
     * children in index order, or null. An ImageButton counts only if it has a click listener, so
     * image buttons without one are passed over and info reaches the button that opens Info.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && (type != ImageButton.class || view.hasOnClickListeners())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Callers use the result without a null check, so a view that is missing shows up as a
        // NullPointerException in the test.
        return null;
    }

    /** A tap on a grid's item (a bar's icon, a list's row), as the grid reports it to its listener. */
    static void tap(MainActivity a, View panel, int position) throws Exception {
        // A GridView creates its child views only in a layout pass, so without this call
        // getChildAt(position) would return null before the first frame.
        layout(a);
        GridView grid = find(panel, GridView.class);
        // getChildAt counts only the children that are laid out, so a position matches the adapter
        // position only while the grid's first item is visible, as it is in these short bars and
        // lists.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        StartApp.settle();
    }

    /** A layout pass of the window at the size that StartApp.screenshot draws. */
    static void layout(MainActivity a) {
        View root = a.getWindow().getDecorView();
        // EXACTLY specs force 1080 by 1920 pixels, which is the 360 by 640 dp of the @Config
        // qualifiers at xxhdpi's factor of 3.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Draws the page after the layout pass that its sizes ask for, as the next frame would. */
    static void shot(MainActivity a, String page) throws Exception {
        layout(a);
        StartApp.screenshot(a, "page-" + page + ".png");
    }

    /**
     * Opens the Info page from the given header by clicking the first clickable ImageButton that
     * find reaches in it.
     */
    static void info(MainActivity a, View header) throws Exception {
        find(header, ImageButton.class).performClick();
        StartApp.settle();
    }

    @Test
    public void everyBarSwitchesToItsPage() throws Exception {
        MainActivity a = StartApp.launch().get();
        assertShown(a, "Page1");
        shot(a, "Page1");
        // Each row's page shown becomes the next row's starting page, so the walk covers every
        // item of the Page1, Settings, Help and Shop bars. Read together, the rows show each bar
        // listing Page1, Settings, Shop and Help in that order, without the page it sits on.
        String[][] steps = {
            // {page, bar position, page shown}
            {"Page1", "0", "Settings"}, {"Settings", "2", "Help"}, {"Help", "2", "Shop"}, {"Shop", "1", "Settings"},
            {"Settings", "1", "Shop"}, {"Shop", "2", "Help"}, {"Help", "1", "Settings"}, {"Settings", "0", "Page1"},
            {"Page1", "1", "Shop"}, {"Shop", "0", "Page1"}, {"Page1", "2", "Help"}, {"Help", "0", "Page1"},
        };
        for (String[] step : steps) {
            assertShown(a, step[0]);
            tap(a, pages(a).get(step[0])[2], Integer.parseInt(step[1]));
            assertShown(a, step[2]);
            shot(a, step[2]);
        }
        // Item 0 of the chapter menu opens the first chapter's level grid, which is Page2.
        tap(a, a.categoryMenu, 0);
        assertShown(a, "Page2");
        shot(a, "Page2");
        info(a, a.levelPageHeader);
        assertShown(a, "Info");
        shot(a, "Info");
        tap(a, a.infoPageBar, 0);                  // previous: back to the page Info was opened from
        assertShown(a, "Page2");
        tap(a, a.levelPageBar, 0);           // previous on Page2: Page1
        assertShown(a, "Page1");
        // Page2's bar has four items: 0 goes back to Page1, and 1 to 3 go to Settings, Shop and
        // Help. Item 0 of each of those pages' bars returns to Page1.
        String[][] fromPage2 = {{"1", "Settings"}, {"2", "Shop"}, {"3", "Help"}};
        for (String[] step : fromPage2) {
            tap(a, a.categoryMenu, 0);
            tap(a, a.levelPageBar, Integer.parseInt(step[0]));
            assertShown(a, step[1]);
            tap(a, pages(a).get(step[1])[2], 0);    // home
            assertShown(a, "Page1");
        }
        // Info's bar has 0 for the previous page, then Page1, Settings and Shop. Info is opened
        // from Page1 here, so a step that lands on Page1 needs no return tap.
        String[][] fromInfo = {{"1", "Page1"}, {"2", "Settings"}, {"3", "Shop"}};
        for (String[] step : fromInfo) {
            info(a, a.buttonLayout);
            tap(a, a.infoPageBar, Integer.parseInt(step[0]));
            assertShown(a, step[1]);
            if (!step[1].equals("Page1")) {
                tap(a, pages(a).get(step[1])[2], 0);
            }
        }
        tap(a, a.categoryMenu, 0);
        tap(a, a.levelPageBody, 0);              // level 1 opens on the canvas
        assertShown(a, "Canvas");
        shot(a, "Canvas");
        info(a, a.canvasPageHeader);
        tap(a, a.infoPageBar, 0);                  // previous from Info: back to the canvas
        assertShown(a, "Canvas");
        // Item 0 of the canvas bar goes back to the level grid (Page2), and item 1, after level 1
        // is reopened, goes to Page1.
        tap(a, a.canvasPageBar, 0);
        assertShown(a, "Page2");
        tap(a, a.levelPageBody, 0);
        tap(a, a.canvasPageBar, 1);
        assertShown(a, "Page1");
    }

    /**
     * Collects every TextView under view in depth-first order. TextView subclasses count too, and
     * the search does not descend into them.
     */
    static void texts(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void infoShowsTheCoinsAndRulesAndHelpTheVersionAndLinks() throws Exception {
        // commit writes the values synchronously before launch, so the activity starts with 30
        // plus 20 gold, which Info shows as "50 coins".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Electric wires gold level", "30").putString("Logic gates gold level", "20").commit();
        MainActivity a = StartApp.launch().get();
        info(a, a.buttonLayout);
        assertEquals("50 coins", a.coinsText.getText().toString());
        // Opened from Page1, Info shows the coin line and the rule rows of all four chapters.
        for (View shown : new View[] {a.coinsInfoLayout, a.wiresHelpRow, a.resistorsHelpRow, a.logicHelpRow, a.diodesHelpRow}) {
            assertEquals(View.VISIBLE, shown.getVisibility());
        }
        shot(a, "Info-Page1");
        // Info's item 1 returns to Page1, and chapter item 1 is Rotating resistors. Info opened
        // from that chapter's level page keeps only that chapter's row and hides the coin line.
        tap(a, a.infoPageBar, 1);
        tap(a, a.categoryMenu, 1);                  // Rotating resistors: only its rule
        info(a, a.levelPageHeader);
        for (View row : new View[] {a.coinsInfoLayout, a.wiresHelpRow, a.resistorsHelpRow, a.logicHelpRow, a.diodesHelpRow}) {
            assertEquals(row == a.resistorsHelpRow ? View.VISIBLE : View.GONE, row.getVisibility());
        }

        // Back to Page1, whose bottom bar item 2 opens Help.
        tap(a, a.infoPageBar, 1);
        tap(a, a.bottomLayout, 2);
        List<TextView> help = new ArrayList<>();
        texts(a.helpPageBody, help);
        List<String> lines = new ArrayList<>();
        List<URLSpan> links = new ArrayList<>();
        for (TextView text : help) {
            lines.add(text.getText().toString());
            // Only Spanned text can carry URLSpans, so TextViews holding plain text add their
            // lines but no links.
            if (text.getText() instanceof Spanned) {
                Spanned spanned = (Spanned) text.getText();
                for (URLSpan link : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
                    links.add(link);
                }
            }
        }
        // The lines are joined so the version string may sit in any TextView, and the failure
        // message lists all of the lines.
        assertTrue(lines.toString(), String.join("\n", lines).contains("Version " + a.getString(R.string.version)));
        List<String> urls = new ArrayList<>();
        for (URLSpan link : links) {
            urls.add(link.getURL());
        }
        // The expected order is the order of the TextViews, then of the spans within each
        // TextView.
        assertEquals(List.of("https://acme-games.example/electricpuzzles/", "https://acme-games.example/electricpuzzles/help/",
                "https://acme-games.example/electricpuzzles/privacy/", "https://acme-games.example/electricpuzzles/termsofuse/"), urls);
        // URLSpan.onClick starts an ACTION_VIEW intent for its URL with the view's context.
        // Robolectric records that intent instead of opening it, so the next started activity is
        // the third link's.
        links.get(2).onClick(help.get(0));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://acme-games.example/electricpuzzles/privacy/", opened.getDataString());
    }

    /**
     * Sends a full press, down then up, because the platform's back handling acts on the key-up
     * that follows a tracked key-down.
     */
    static void back(MainActivity a) throws Exception {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartApp.settle();
    }

    @Test
    public void backGoesToTheNamedPageAndAsksBeforeExitOnPage1() throws Exception {
        MainActivity a = StartApp.launch().get();
        // Back from Settings, Shop or Help always returns to Page1.
        String[][] steps = {
            // {bar on Page1 or Page2, position, page shown, page after back}
            {"Page1", "0", "Settings", "Page1"}, {"Page1", "1", "Shop", "Page1"}, {"Page1", "2", "Help", "Page1"},
        };
        for (String[] step : steps) {
            tap(a, pages(a).get(step[0])[2], Integer.parseInt(step[1]));
            assertShown(a, step[2]);
            back(a);
            assertShown(a, step[3]);
        }
        tap(a, a.categoryMenu, 0);
        back(a);
        assertShown(a, "Page1");
        tap(a, a.categoryMenu, 0);
        info(a, a.levelPageHeader);
        back(a);                                    // Info goes back to the page it was opened from
        assertShown(a, "Page2");
        // Back from the canvas goes to Page1, while the canvas bar's item 0 goes to Page2.
        tap(a, a.levelPageBody, 0);
        assertShown(a, "Canvas");
        back(a);
        assertShown(a, "Page1");

        // On Page1, back asks for confirmation in a dialog instead of finishing the activity.
        back(a);
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.Are_you_sure_you_want_to_exit), shadowOf(exit).getMessage().toString());
        // The negative button only closes the dialog, and the activity keeps running on Page1.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.settle();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());
        assertShown(a, "Page1");
        // Each back on Page1 shows a new dialog, so the latest dialog is fetched again before
        // clicking.
        back(a);
        exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(a.isFinishing());
    }
}
