/*
 * Robolectric tests of the settings list, where row 0 toggles sounds, row 1 toggles the lighter
 * background and row 2 resets ad consent and restarts the activity. rowBackground lays the window
 * out and reads which drawable a row's background came from. boardCell draws the board layout into
 * a bitmap and samples one pixel for comparison with the board's cell paints. consentAsBefore
 * restores the consent status after each test, because ConsentInformation's status outlives the
 * activity.
 */
package com.sellemex.electricpuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import app.circuit.AppState;
import app.circuit.CircuitElement;
import app.circuit.CircuitManager;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The settings list: its toggles are stored and shown, the board follows the background, consent is reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsTest {

    @After
    public void consentAsBefore() {
        ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    static int rowBackground(MainActivity a, int row) throws Exception {
        PagesTest.layout(a);
        // The layout pass gives the settings grid its child views. The row index is the child
        // index.
        View view = PagesTest.find(a.settingsPageBody, GridView.class).getChildAt(row);
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static int boardCell() {
        CircuitManager circuit = AppState.circuitManager;
        // Bitmap.createBitmap rejects a width or height of 0, so the board must have been laid out
        // on the canvas first.
        Bitmap bitmap = Bitmap.createBitmap(circuit.layout.getWidth(), circuit.layout.getHeight(), Bitmap.Config.ARGB_8888);
        circuit.layout.draw(new Canvas(bitmap));
        // The pixel one grid spacing in from the top-left corner is expected to fall inside a
        // board cell.
        return bitmap.getPixel(AppState.gridSpacing, AppState.gridSpacing);
    }

    @Test
    public void rowsToggleSoundsAndLighterBackground() throws Exception {
        MainActivity a = StartApp.launch().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Opens level 1 so the board gets its size, goes back to Page1, then opens Settings with
        // bottom bar item 0.
        PagesTest.tap(a, a.categoryMenu, 0);
        PagesTest.tap(a, a.levelPageBody, 0);        // the board gets its size on the canvas
        PagesTest.tap(a, a.canvasPageBar, 1);
        PagesTest.tap(a, a.bottomLayout, 0);
        // Sounds start on, and the board starts with the normal cell paint.
        assertEquals(R.drawable.pagesettingson, rowBackground(a, 0));
        assertEquals(AppState.circuitManager.cellPaint.getColor(), boardCell());

        // Each tap flips the row's stored value between "yes" and "no" and updates its background.
        PagesTest.tap(a, a.settingsPageBody, 0);
        assertEquals("no", prefs.getString("Sounds", null));
        assertEquals(R.drawable.pagesettingsoff, rowBackground(a, 0));
        PagesTest.tap(a, a.settingsPageBody, 1);
        assertEquals("yes", prefs.getString("Lighter background", null));
        assertEquals(R.drawable.pagesettingson, rowBackground(a, 1));
        assertEquals(AppState.circuitManager.lightCellPaint.getColor(), boardCell());
        // Both rows are toggled back, so the board's cell returns to the normal paint.
        PagesTest.tap(a, a.settingsPageBody, 1);
        PagesTest.tap(a, a.settingsPageBody, 0);
        assertEquals("no", prefs.getString("Lighter background", null));
        assertEquals("yes", prefs.getString("Sounds", null));
        assertEquals(R.drawable.pagesettingsoff, rowBackground(a, 1));
        assertEquals(AppState.circuitManager.cellPaint.getColor(), boardCell());
    }

    @Test
    public void resetConsentRestartsTheActivity() throws Exception {
        ActivityController<MainActivity> first = StartApp.launch();
        MainActivity a = first.get();
        PagesTest.tap(a, a.bottomLayout, 0);
        // Row 2 sets consent back to UNKNOWN, finishes the activity and starts MainActivity again.
        PagesTest.tap(a, a.settingsPageBody, 2);
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(a).getConsentStatus());
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // As Android does it: the new activity starts before the finished one is destroyed.
        first.pause();
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        first.stop().destroy();
        // Chapter 2 is Logic gates. Every switched source in level 1 is tapped, and settle then
        // lets the runs the taps started finish.
        PagesTest.tap(b, b.categoryMenu, 2);
        PagesTest.tap(b, b.levelPageBody, 0);
        for (CircuitElement piece : AppState.circuitManager.circuitElements) {
            if (piece.getType().equals("Switched source")) {
                long now = SystemClock.uptimeMillis();
                piece.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
                piece.view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            }
        }
        StartApp.settle();
        // The restarted activity's runs still tick: the level is judged solved and its gold awarded.
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(b).getString("Logic gates gold level", null));
    }
}
