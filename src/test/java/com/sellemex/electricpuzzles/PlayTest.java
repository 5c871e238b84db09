/*
 * Robolectric tests that play levels through the real interface: chapter and level grid clicks
 * open a level, touch events on piece views turn or switch pieces, and canvas bar items go back,
 * restart or show the hint. Each step ends with StartApp.settle so that the simulation run and any
 * page change have finished before the test reads the board in AppState.circuitManager, the action
 * text and the progress and gold kept in the default SharedPreferences. start installs a
 * MediaPlayer create listener before launch, so every sound the game makes is recorded in sounds.
 * lampLit decides a level is lit from the simulated current on every bulb's pin part.
 */
package com.sellemex.electricpuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.circuit.AppState;
import app.circuit.CircuitElement;
import app.circuit.CircuitManager;
import app.circuit.CircuitPart;

/** Playing a level (issue 11): the game's path through the real pages, the board, ngspice and the rewards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlayTest {
    MainActivity app;
    SharedPreferences prefs;
    /**
     * Shadows of every MediaPlayer created since start, in creation order, so the last entry
     * belongs to the most recent sound.
     */
    final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The listener is installed before launch so that players created while the activity
        // starts are recorded as well.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        app = StartApp.launch().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void aLevelOpensSimulatesAndIsSolvedByTurningItsPieces() throws Exception {
        // Chapter 0 is Electric wires. A fresh start has no stored gold, so the counter reads 0.
        openChapterLevel(0, 1);
        CircuitManager board = AppState.circuitManager;
        assertEquals("Canvas", app.currentPage);
        assertEquals("Electric wires 1", app.levelLabel.getText().toString());
        assertEquals("0", app.coinCountText.getText().toString());
        assertEquals("level1.elst", board.getFileName());
        // The level has six pieces, so the first and last are indices 0 and 5 below.
        assertEquals(6, board.circuitElements.size());
        // The first run, through ngspice, leaves the bulb dark and shows no prompt.
        assertTrue(new File(app.getFilesDir(), AppState.rawFileName).exists());
        assertFalse(lampLit());
        assertEquals(View.INVISIBLE, app.actionText.getVisibility());

        // Each tap turns the piece by 90 degrees, saves an undo slot and simulates again.
        CircuitElement first = board.circuitElements.get(0);
        tap(first);
        assertEquals(90, first.rotation);
        // The undo file name is undoPrefix followed by the board's currentSlot.
        assertTrue(new File(AppState.undoDir, AppState.undoPrefix + board.currentSlot).exists());
        assertFalse(lampLit());
        tap(first);
        tap(first);
        CircuitElement last = board.circuitElements.get(5);
        tap(last);
        tap(last);
        assertFalse(lampLit());
        assertEquals(View.INVISIBLE, app.actionText.getVisibility());
        // Each tap's sound lets its player go once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, sounds.size());
        for (ShadowMediaPlayer sound : sounds) assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        // Cleared so that the last entry after the next tap is the player of the success sound.
        sounds.clear();
        tap(last);

        assertTrue(lampLit());
        assertEquals(View.VISIBLE, app.actionText.getVisibility());
        assertEquals(app.getString(R.string.Next_level), app.actionText.getText().toString());
        // Solving level 1 stores it as the highest finished level, adds 10 gold for the chapter
        // and shows 10 coins.
        assertEquals("1", prefs.getString("Electric wires max finished level", null));
        assertEquals("10", prefs.getString("Electric wires gold level", null));
        assertEquals("10", app.coinCountText.getText().toString());
        // Sounds are compared by data source, built from the android.resource URI of the package
        // and the raw resource id.
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.success),
                sounds.get(sounds.size() - 1).getDataSource());
        // The board and its pieces set their scale and place while they draw, so the second frame shows them in place.
        StartApp.screenshot(app, "solved.png");
        System.out.println("Solved level drawn into " + StartApp.screenshot(app, "solved.png"));
    }

    @Test
    public void logicGatesSwitchSolvesAndTheCanvasBarReplaysHintsAndLeaves() throws Exception {
        // Chapter 2 is Logic gates.
        openChapterLevel(2, 1);
        CircuitManager board = AppState.circuitManager;
        CircuitElement source = element("Switched source");
        CircuitElement wire = element("Custom wire 100");
        // In the Logic gates chapter only the switched source reacts to a tap.
        tap(wire);
        assertEquals(0, wire.rotation);
        assertFalse(lampLit());
        tap(source);
        // The switched source's count reaches 2 after one tap, and that lights the lamp.
        assertEquals(2, source.count);
        assertTrue(lampLit());
        assertEquals("10", prefs.getString("Logic gates gold level", null));

        // Restart opens the level again; solving it a second time adds no gold.
        canvasBar(2);
        assertEquals("level1.elst", board.getFileName());
        assertFalse(lampLit());
        tap(element("Switched source"));
        assertTrue(lampLit());
        assertEquals(View.VISIBLE, app.actionText.getVisibility());
        // The gold stays at 10 after the second solve, so each level's gold is awarded only once.
        assertEquals("10", prefs.getString("Logic gates gold level", null));
        assertEquals("1", prefs.getString("Logic gates max finished level", null));

        // The hint shows the solution with "Return", which opens the level again.
        canvasBar(3);
        assertEquals("level1-finished.elst", board.getFileName());
        assertEquals(app.getString(R.string.Return), app.actionText.getText().toString());
        app.actionText.performClick();
        StartApp.settle();
        assertEquals("level1.elst", board.getFileName());

        // Item 0 goes to the level grid and item 1 to Page1.
        canvasBar(0);
        assertEquals("Page2", app.currentPage);
        canvasBar(1);
        assertEquals("Page1", app.currentPage);
    }

    @Test
    public void nextLevelOpensTheFollowingLevelAfterAnInterstitial() throws Exception {
        openChapterLevel(2, 1);
        tap(element("Switched source"));
        // The interstitial reports loaded before the click and not loaded right after it. The next
        // level opens only once settle has run.
        assertTrue(app.interstitialAd.isLoaded());
        app.actionText.performClick();
        // The stand-in was shown: it is loaded again only once it has closed.
        assertFalse(app.interstitialAd.isLoaded());
        StartApp.settle();
        assertEquals("Logic gates 2", app.levelLabel.getText().toString());
        assertEquals("level2.elst", AppState.circuitManager.getFileName());
        assertEquals(View.INVISIBLE, app.actionText.getVisibility());
        assertFalse(lampLit());
    }

    @Test
    public void theLevelGridShowsProgressAndKeepsLockedLevelsClosed() throws Exception {
        // With 2 stored as finished, positions 1 and 2 (levels 2 and 3) show complete and next,
        // and position 3 (level 4) shows locked. Position 0 is not checked.
        prefs.edit().putString("Rotating resistors max finished level", "2").commit();
        chapters().performItemClick(null, 1, 0);
        assertEquals("Page2", app.currentPage);
        GridView levels = (GridView) app.levelPageBody.getChildAt(0);
        assertEquals(40, levels.getAdapter().getCount());
        assertEquals(R.drawable.page2gridlevelcomplete, cellBackground(levels, 1));
        assertEquals(R.drawable.page2gridlevellast, cellBackground(levels, 2));
        assertEquals(R.drawable.page2gridlevel, cellBackground(levels, 3));

        // A tap on level 4 leaves the grid showing, while a tap on level 3 opens the canvas.
        levels.performItemClick(null, 3, 0);
        assertEquals("Page2", app.currentPage);
        levels.performItemClick(null, 2, 0);
        StartApp.settle();
        assertEquals("Canvas", app.currentPage);
        assertEquals("Rotating resistors 3", app.levelLabel.getText().toString());
        assertEquals("level3.elst", AppState.circuitManager.getFileName());
    }

    @Test
    public void theDiodesChapterNeeds1600CoinsWhichTheRewardedAdGrants() throws Exception {
        // Without coins, the diodes chapter (position 3) shows a dialog, and its positive button
        // leads to the Shop page.
        chapters().performItemClick(null, 3, 0);
        StartApp.settle();
        AlertDialog buyCoins = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(buyCoins.isShowing());
        assertEquals("Page1", app.currentPage);
        buyCoins.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals("Shop", app.currentPage);

        // "Next level" at level 32 offers the rewarded ad; watching it grants 1600 coins.
        prefs.edit().putString("Electric wires max finished level", "30").commit();
        app.showPage("Page1");
        openChapterLevel(0, 31);
        app.actionText.performClick();
        StartApp.settle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.View_the_ad_to_receive_1600_gold_coins), shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        // Watching the ad stores "yes" under "Rewarded already played" and brings the total to
        // 1600 coins, which opens the diodes chapter below.
        assertEquals("yes", prefs.getString("Rewarded already played", null));
        assertEquals(1600, app.getTotalCoins());

        app.showPage("Page1");
        chapters().performItemClick(null, 3, 0);
        assertEquals("Page2", app.currentPage);
        assertEquals(app.diodeCategory, app.currentCategory);
    }

    @Test
    public void eachChaptersFirstLevelsAreUnsolvedAndTheirSolutionsLightEveryBulb() throws Exception {
        String[] chapters = {"Electric wires", "Rotating resistors", "Logic gates", "Semiconductor diodes"};
        // Stores the same "yes" the ad grant stored above before the loop reaches the
        // Semiconductor diodes chapter.
        prefs.edit().putString("Rewarded already played", "yes").commit();
        for (int c = 0; c < 4; c++) {
            // Setting 2 as finished makes levels 1 to 3 of each chapter open to the grid.
            prefs.edit().putString(chapters[c] + " max finished level", "2").commit();
            for (int n = 1; n <= 3; n++) {
                String level = chapters[c] + " " + n;
                app.showPage("Page1");
                // Cleared before each level so a flag raised by an earlier level does not fail
                // this one. logBuffer is not cleared, so "rror" anywhere in it (Error or error)
                // fails every later check.
                AppState.showError = false;
                openChapterLevel(c, n);
                assertEquals(level, app.levelLabel.getText().toString());
                // Copied so the comparison uses the board's pieces as they were before the hint
                // loads the solution.
                List<CircuitElement> pieces = new ArrayList<>(AppState.circuitManager.circuitElements);
                assertFalse(level + AppState.logBuffer, AppState.showError || AppState.logBuffer.indexOf("rror") >= 0);
                // The game's own check ran on the shipped level and did not count it as solved.
                assertTrue(level, app.resultChecked);
                assertFalse(level, app.levelSolved || lampLit());
                assertEquals(level, View.INVISIBLE, app.actionText.getVisibility());

                // The hint opens the solution: the same pieces in the same places, turned (or switched) into place.
                canvasBar(3);
                assertEquals(level, "level" + n + "-finished.elst", AppState.circuitManager.getFileName());
                assertFalse(level + AppState.logBuffer, AppState.showError || AppState.logBuffer.indexOf("rror") >= 0);
                assertTrue(level, lampLit());
                List<CircuitElement> solved = AppState.circuitManager.circuitElements;
                assertEquals(level, pieces.size(), solved.size());
                for (int i = 0; i < pieces.size(); i++) {
                    CircuitElement from = pieces.get(i), to = solved.get(i);
                    // Each piece must keep its type and grid cell, by index, in the solution file.
                    assertEquals(level, from.getType() + from.offset.gridX + "," + from.offset.gridY,
                            to.getType() + to.offset.gridX + "," + to.offset.gridY);
                    // In Logic gates, rotation must match, and so must count, except on switched
                    // sources, which are what change.
                    if (c == 2) assertTrue(level, from.rotation == to.rotation && (from.count == to.count
                            || from.getType().equals("Switched source")));
                }
            }
        }
    }

    /**
     * The chapter grid is the first child of categoryMenu. Positions 0 to 3 are the four chapters.
     */
    GridView chapters() {
        return (GridView) app.categoryMenu.getChildAt(0);
    }

    /** Page1 → the chapter → its level grid → the level, as the player taps them. */
    void openChapterLevel(int chapter, int level) throws Exception {
        chapters().performItemClick(null, chapter, 0);
        ((GridView) app.levelPageBody.getChildAt(0)).performItemClick(null, level - 1, 0);
        StartApp.settle();
    }

    /**
     * Uses the last GridView among the bar's descendants. Items are 0 for the level grid, 1 for
     * Page1, 2 for restart and 3 for the hint. A bar without a grid throws a NullPointerException
     * here.
     */
    void canvasBar(int item) throws Exception {
        GridView bar = null;
        for (View view : StartTest.descendants(app.canvasPageBar)) {
            if (view instanceof GridView) bar = (GridView) view;
        }
        bar.performItemClick(null, item, 0);
        StartApp.settle();
    }

    /**
     * Asks the adapter for a fresh cell view (no convertView), so the result follows the stored
     * progress without a layout pass. It returns the drawable resource that the background was
     * created from.
     */
    int cellBackground(GridView levels, int position) {
        ListAdapter adapter = levels.getAdapter();
        TextView cell = (TextView) adapter.getView(position, null, levels);
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    /**
     * Returns the first piece of that type on the board, or null if there is none.
     */
    CircuitElement element(String type) {
        for (CircuitElement e : AppState.circuitManager.circuitElements) {
            if (e.getType().equals(type)) return e;
        }
        return null;
    }

    /** A finger down and up on the piece's view, then the run it starts. */
    void tap(CircuitElement piece) throws Exception {
        // Down and up at the same point (10, 10) in the view's coordinates, 50 ms apart, so the
        // view takes it as a tap.
        long now = SystemClock.uptimeMillis();
        piece.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        piece.view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        StartApp.settle();
    }

    /** Whether every bulb carries current, as the game judges it. */
    boolean lampLit() {
        boolean any = false;
        for (CircuitElement e : AppState.circuitManager.circuitElements) {
            // Large bulbs carry their current on a part with a different name, so the name depends
            // on the piece's type.
            CircuitPart lamp = e.findByName(e.getType().equals("Custom bulb large") ? "pin-1-lamplarge-I" : "pin-1-lamp-I");
            if (lamp == null) continue;
            if (Math.abs(lamp.simulatedValue) <= 1e-5) return false;
            any = true;
        }
        return any;
    }
}
