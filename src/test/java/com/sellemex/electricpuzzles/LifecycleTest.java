/*
 * Robolectric tests of what survives the activity being re-created: the language preference, the
 * open circuit across a configuration change and across a process end, and the lighter board
 * background. Circuit state is checked in default SharedPreferences and in the restored manager.
 * Each test therefore reads the old values before re-creating and compares them afterwards.
 */
package com.sellemex.electricpuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import app.circuit.AppState;
import app.circuit.CircuitManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What the activity keeps over its own re-creation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LifecycleTest {

    /**
     * The default locales as they were when the test object was created, restored after each test
     * since a language preference can change them.
     */
    private final LocaleList locales = LocaleList.getDefault();

    @After
    public void localesAsBefore() {
        LocaleList.setDefault(locales);
    }

    @Test
    public void theLanguagePreferenceSetsTheActivitysLocale() throws Exception {
        // commit writes at once, so the preference is in place when the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Language", "German").commit();
        // German maps to the de-DE locale on the activity's resources.
        assertEquals(new Locale("de", "DE"), StartApp.launch().get().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void aRotationStoresTheCircuitAndTheNewActivityRestoresItFromItsUndoSlot() throws Exception {
        ActivityController<MainActivity> controller = StartApp.launch();
        MainActivity a = controller.get();
        // Opens level 1 through the first category, so a circuit with elements is loaded.
        PagesTest.tap(a, a.categoryMenu, 0);
        PagesTest.tap(a, a.levelPageBody, 0);
        CircuitManager before = AppState.circuitManager;
        String fileName = before.getFileName();
        int elements = before.circuitElements.size();
        int slot = before.currentSlot;
        int saved = before.lastSavedSlot;
        String undoFile = AppState.lastUndoRedoFile;
        assertTrue(elements > 0);

        // Re-creating stores the file name, the directory, the current and last-saved undo slots
        // and the last undo file in default preferences, under the keys checked below.
        controller.recreate();
        StartApp.settle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(fileName, prefs.getString("FILENAME", null));
        assertEquals(before.directory.toString(), prefs.getString("DIRECTORY", null));
        assertEquals(slot, prefs.getInt("UNDO_RETURNED", -1));
        assertEquals(saved, prefs.getInt("UNDO_LASTSAVED", -1));
        assertEquals(undoFile, prefs.getString("LAST_UNDOREDOFILE", null));

        // A new activity and a new manager bound to it, holding the same circuit and slots.
        MainActivity b = controller.get();
        CircuitManager after = AppState.circuitManager;
        assertNotSame(a, b);
        assertNotSame(before, after);
        assertSame(b, after.activity);
        assertEquals(elements, after.circuitElements.size());
        assertEquals(fileName, after.getFileName());
        assertEquals(slot, after.currentSlot);
        assertEquals(saved, after.lastSavedSlot);
    }

    @Test
    public void afterTheProcessEndedTheNewActivityRestoresTheCircuitFromWhatOnPauseStored() throws Exception {
        ActivityController<MainActivity> controller = StartApp.launch();
        MainActivity a = controller.get();
        PagesTest.tap(a, a.categoryMenu, 0);
        PagesTest.tap(a, a.levelPageBody, 0);
        String fileName = AppState.circuitManager.getFileName();
        int elements = AppState.circuitManager.circuitElements.size();
        int slot = AppState.circuitManager.currentSlot;
        Bundle state = new Bundle();
        // Runs the activity down to destroy while keeping its saved instance state, as a process
        // end would.
        controller.pause().stop().saveInstanceState(state).destroy();
        AppState.circuitManager = null;             // the process ends in the background: its circuit is gone
        // Cleared too, so nothing from the old process remains in AppState.
        AppState.lastUndoRedoFile = null;

        // Starts a fresh activity with the saved bundle; its element count, file name and slot
        // must match the old ones.
        Robolectric.buildActivity(MainActivity.class).setup(state);
        StartApp.settle();
        assertEquals(elements, AppState.circuitManager.circuitElements.size());
        assertEquals(fileName, AppState.circuitManager.getFileName());
        assertEquals(slot, AppState.circuitManager.currentSlot);
    }

    @Test
    public void theLighterBackgroundLastsOverARotation() throws Exception {
        ActivityController<MainActivity> controller = StartApp.launch();
        MainActivity a = controller.get();
        // Taps item 0 of the bottom layout, then item 1 of the settings page, then re-creates; the
        // board opened afterwards must use the colour SettingsTest expects.
        PagesTest.tap(a, a.bottomLayout, 0);
        PagesTest.tap(a, a.settingsPageBody, 1);
        controller.recreate();
        StartApp.settle();
        MainActivity b = controller.get();
        PagesTest.tap(b, b.categoryMenu, 0);
        PagesTest.tap(b, b.levelPageBody, 0);
        assertEquals(AppState.circuitManager.lightCellPaint.getColor(), SettingsTest.boardCell());
    }
}
