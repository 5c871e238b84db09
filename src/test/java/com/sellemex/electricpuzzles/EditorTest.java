/*
 * Robolectric tests of the circuit editor, driven through real views. Each test opens level 1 in
 * the editor, then acts on it in one of three ways: pressing bar buttons found by their tooltip,
 * sending hand-built touch and pinch events, or loading small circuits written as XML into
 * internal storage. It then checks CircuitManager and AppState. Most edits are also checked to add
 * exactly one undo slot. The helpers at the end build the XML, the events, and a text dump of a
 * circuit used to compare a save with its reload.
 */
package com.sellemex.electricpuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.PopupMenu;

import app.circuit.AppState;
import app.circuit.CircuitElement;
import app.circuit.CircuitManager;
import app.circuit.CircuitPart;
import app.circuit.GridPoint;
import app.circuit.Junction;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor ("Normal" mode): the element bar, Save As and loading, Run/Stop with the plot, dragging a piece, and
 * panning and zooming the board. Each test sets the mode field as the start does and lets the app rebuild its bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Set afresh by openEditor before every test.
     */
    private MainActivity activity;
    /**
     * The manager in use once the level is open; tests that call loadFile keep working on this
     * same object.
     */
    private CircuitManager circuit;

    /** Starts the app, switches it to "Normal" mode, and opens level 1 of the first chapter from the level list. */
    @Before
    public void openEditor() throws Exception {
        ActivityController<MainActivity> controller = StartApp.launch();
        activity = controller.get();
        // Sets the mode field directly and marks the views stale, so the pause and resume that
        // follow make the activity rebuild its bar for this mode.
        AppState.modeName = "Normal";
        AppState.viewsInvalid = true;
        controller.pause().resume();
        ((GridView) activity.categoryMenu.getChildAt(0)).performItemClick(null, 0, 0);
        // Settle after each tap so that the level list exists before the next tap reaches into it.
        StartApp.settle();
        ((GridView) activity.levelPageBody.getChildAt(0)).performItemClick(null, 0, 0);
        StartApp.settle();
        // Read only now, after the level has been opened.
        circuit = AppState.circuitManager;
    }

    @Test
    public void eachElementButtonPlacesItsLibraryElementOnTheGrid() throws Exception {
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
        // The bar has 23 children. The loop counts as element buttons only those whose tooltip
        // names a key of AppState.partTypes, and there must be 19 of them, so the other four are
        // commands such as Rotate or Save As.
        assertEquals(23, activity.bottomBar.getChildCount());
        int placed = 0;
        for (int i = 0; i < activity.bottomBar.getChildCount(); i++) {
            String name = String.valueOf(activity.bottomBar.getChildAt(i).getTooltipText());
            if (!AppState.partTypes.containsKey(name)) continue;
            int slot = circuit.currentSlot;
            activity.bottomBar.getChildAt(i).performClick();
            // The new element is expected at the end of circuitElements.
            CircuitElement element = circuit.circuitElements.get(circuit.circuitElements.size() - 1);
            assertEquals(name, element.getType());
            // Placement snaps to multiples of 100 board units and lands inside the board, away
            // from the zero edges.
            assertEquals(0, element.offset.gridX % 100);
            assertEquals(0, element.offset.gridY % 100);
            assertTrue(element.offset.gridX > 0 && element.offset.gridY > 0);
            // Every pin must have a junction registered at its grid point; pinAt builds the lookup
            // key.
            for (int pin = 0; pin < element.pinCount; pin++) {
                assertNotNull(name, circuit.pinViews.get(pinAt(element, pin)));
            }
            // Each placement writes its undo file for the new slot, one slot per click.
            assertTrue(new File(AppState.undoDir, AppState.undoPrefix + circuit.currentSlot).exists());
            assertEquals(slot + 1, circuit.currentSlot);
            placed++;
        }
        assertEquals(19, placed);
    }

    @Test
    public void rotateTurnsAndDeleteRemovesTheSelection() {
        // The first Custom bulb of level 1; its view and the place of pin 0 are kept for the
        // checks after the turn and the delete.
        CircuitElement bulb = find("Custom bulb");
        View view = bulb.view;
        GridPoint pin = pinAt(bulb, 0);
        // A tap at the view's corner selects the bulb alone.
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(List.of(bulb), circuit.selectedElements);

        button("Rotate").performClick();
        // One press turns the bulb by 90 degrees, which moves pin 0 to another grid point, and the
        // junction there now holds the pin.
        assertEquals(90, bulb.rotation);
        assertFalse(pin.equals(pinAt(bulb, 0)));
        assertTrue(circuit.pinViews.get(pinAt(bulb, 0)).items.contains(bulb.pins[0]));

        int count = circuit.circuitElements.size();
        int slot = circuit.currentSlot;
        // Deleting removes the element, detaches its view, drops its pin from every junction,
        // clears the selection and adds one undo slot.
        button("Delete").performClick();
        assertEquals(count - 1, circuit.circuitElements.size());
        assertFalse(circuit.circuitElements.contains(bulb));
        assertNull(view.getParent());
        for (Junction junction : circuit.pinViews.values()) {
            assertFalse(junction.items.contains(bulb.pins[0]));
        }
        assertTrue(circuit.selectedElements.isEmpty());
        assertEquals(slot + 1, circuit.currentSlot);
    }

    @Test
    public void saveAsChecksTheNameWritesTheZipAndLoadsTheSameCircuit() throws Exception {
        // Places a resistor and turns it, so the saved file holds a non-zero rotation for the
        // reload comparison below.
        button("Custom resistor 2").performClick();
        CircuitElement resistor = circuit.circuitElements.get(circuit.circuitElements.size() - 1);
        touch(resistor.view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(resistor.view, MotionEvent.ACTION_UP, 0, 0);
        button("Rotate").performClick();

        // "Untitled" is refused with a toast and nothing is written.
        saveAs("Untitled");
        assertEquals(activity.getString(R.string.Cannot_write_file_with_this_name_to_Internal_Storage), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AppState.internalDir, "Untitled.elst").exists());

        saveAs("mine");
        File saved = new File(AppState.internalDir, "mine.elst");
        // The saved .elst is a zip holding circuit.elst and a Pictures/ folder entry.
        try (ZipFile zip = new ZipFile(saved)) {
            assertNotNull(zip.getEntry("circuit.elst"));
            assertNotNull(zip.getEntry("Pictures/"));
        }
        assertEquals("mine", activity.getActionBar().getTitle());

        // The same name again asks first, and OK writes it.
        saved.delete();
        // An empty file already under this name makes Save As ask first; its length stays 0 until
        // OK is pressed.
        saved.createNewFile();
        saveAs("mine");
        assertEquals(0, saved.length());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(saved.length() > 0);

        // The dump of every element and part field must be the same after reading the file back.
        String before = describe(circuit);
        circuit.loadFile(AppState.internalDir.getPath(), "mine.elst", false, false);
        assertEquals(before, describe(circuit));
    }

    @Test
    public void runAndRunAndShowAllDrawThePlotWithCursorsAndStopStops() throws Exception {
        // Copies the finished level 1 into internal storage with cursor1 on the lamp's current
        // part and cursor2 on a wire's current part; replaceFirst limits the second cursor to the
        // first match.
        String level = new String(Files.readAllBytes(new File(AppState.elecWiresDir, "level1-finished.elst").toPath()), StandardCharsets.UTF_8);
        level = level.replace("<name>pin-1-lamp-I</name>", "<name>pin-1-lamp-I</name><cursor1>yes</cursor1>")
                .replaceFirst("<name>pin-1-wireel-I</name>", "<name>pin-1-wireel-I</name><cursor2>yes</cursor2>");
        Files.write(new File(AppState.internalDir, "plot.elst").toPath(), level.getBytes(StandardCharsets.UTF_8));
        circuit.loadFile(AppState.internalDir.getPath(), "plot.elst", false, false);
        assertNotNull(circuit.cursor1Part);
        assertNotNull(circuit.cursor2Part);
        // Set so that the plot is shown and drawn after each run.
        AppState.plotVisible = true;

        View runStop = button("Run/Stop");
        // Runs once with each of the popup's first two items. Each run must end within 30 settles,
        // show no error and leave a new plot bitmap.
        for (int item = 0; item < 2; item++) {
            Bitmap plot = AppState.plotBitmap;
            runStop.performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the menu's click listener directly rather than clicking a shown menu.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
            assertTrue(AppState.simulationRunning);
            for (int i = 0; i < 30 && AppState.simulationRunning; i++) StartApp.settle();
            assertFalse(AppState.simulationRunning);
            // The error text is the failure message, so a failing run shows why.
            assertFalse(AppState.errorMessage, AppState.showError);
            assertTrue(AppState.plotReady);
            assertNotSame(plot, AppState.plotBitmap);
        }

        // Starting a run and pressing the button again while it runs stops it: the flag clears,
        // the scheduled task is cancelled and the icon returns to play.
        runStop.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        runStop.performClick();
        assertFalse(AppState.simulationRunning);
        assertTrue(AppState.scheduledTask.isCancelled());
        assertEquals(R.drawable.ic_media_play_black, shadowOf(((android.widget.ImageButton) runStop).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingAPieceReroutesItsWireAndSplitsTheWireItLandsOn() throws Exception {
        // Builds two bulbs at (200 200) and (500 200), a wire from (250 200) going (200 0) to (450
        // 200), and a vertical wire from (350 400) going (0 400) to (350 800).
        String xml = "<circuit>"
                + element("Settings", "Settings", 0, 0, "<subelement><name>Main</name><type>Main</type></subelement>")
                + element("Custom bulb", "Bulbs", 200, 200, libraryParts("Custom bulb"))
                + element("Wire", "Wires", 250, 200, wire("(200 0)"))
                + element("Custom bulb", "Bulbs", 500, 200, libraryParts("Custom bulb"))
                + element("Wire", "Wires", 350, 400, wire("(0 400)"))
                + "</circuit>";
        Files.write(new File(AppState.internalDir, "drag.elst").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        circuit.loadFile(AppState.internalDir.getPath(), "drag.elst", false, false);
        // The bulb at (200 200), joined to the first wire.
        CircuitElement piece = circuit.circuitElements.get(0);
        int slot = circuit.currentSlot;

        // Touch positions are board units times AppState.scale; ten moves of (10, 40) units take
        // the finger from (200 200) to (300 600), a shift of (100, 400).
        float scale = AppState.scale;
        touch(piece.view, MotionEvent.ACTION_DOWN, 200 * scale, 200 * scale);
        for (int step = 1; step <= 10; step++) {
            touch(piece.view, MotionEvent.ACTION_MOVE, (200 + 10 * step) * scale, (200 + 40 * step) * scale);
        }
        touch(piece.view, MotionEvent.ACTION_UP, 300 * scale, 600 * scale);

        // The bulb lands on (300 600), so the pin that was at (250 200) is now at (350 600), on
        // the vertical wire.
        assertEquals(300, piece.offset.gridX);
        assertEquals(600, piece.offset.gridY);
        List<String> wires = new ArrayList<>();
        for (CircuitElement element : circuit.circuitElements) {
            if (element.isWireMode()) wires.add(ends(element));
        }
        // The wire from the moved pin is rerouted with a corner; the vertical wire is split where the pin landed.
        assertTrue(wires.toString(), wires.contains("(350 600)-(450 200)"));
        assertTrue(wires.toString(), wires.contains("(350 400)-(350 600)"));
        assertTrue(wires.toString(), wires.contains("(350 600)-(350 800)"));
        // Three wires in all: the rerouted one and the two halves of the split wire.
        assertEquals(3, wires.size());
        // The drag ends idle and adds one undo slot for the whole gesture.
        assertEquals(CircuitManager.PageState.PAGE_IDLE, circuit.mode);
        assertEquals(slot + 1, circuit.currentSlot);
    }

    @Test
    public void aShownLabelIsLongPressedThenFollowsASlowDrag() throws Exception {
        // Turns the wire's pin-1-W-V part into a shown label with the text wire, by splicing tags
        // in before numType.
        String parts = wire("(200 0)").replace("<numType>", "<type>label</type><constant>wire</constant><showText>yes</showText><numType>");
        String xml = "<circuit>"
                + element("Settings", "Settings", 0, 0, "<subelement><name>Main</name><type>Main</type></subelement>")
                + element("Wire", "Wires", 200, 200, parts)
                + "</circuit>";
        Files.write(new File(AppState.internalDir, "label.elst").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        circuit.loadFile(AppState.internalDir.getPath(), "label.elst", false, false);
        CircuitPart label = circuit.circuitElements.get(0).findByName("pin-1-W-V");
        assertTrue(label.visible);
        int slot = circuit.currentSlot;

        // The long press starts the drag; each move is one pixel, less than a board unit at this zoom.
        touch(label.canvasView, MotionEvent.ACTION_DOWN, 100, 100);
        // Advances the main looper past the long-press timeout, with 100 ms to spare, so the long
        // press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(CircuitManager.PageState.PAGE_DRAG_SUB, circuit.mode);
        assertTrue(AppState.scale > 1);
        for (int x = 101; x <= 160; x++) touch(label.canvasView, MotionEvent.ACTION_MOVE, x, 100);
        touch(label.canvasView, MotionEvent.ACTION_UP, 160, 100);

        // The drag must add up the pixels before converting. At a scale of 3, 60 pixels give
        // round(20) = 20 board units, whereas rounding each one-pixel move (1/3 rounds to 0) would
        // leave the label where it was.
        assertEquals(Math.round(60 / AppState.scale), label.dragX);
        // The label's shift holds the same horizontal drag and no vertical one.
        assertEquals("(" + label.dragX + " 0)", label.shift.toString());
        assertEquals(CircuitManager.PageState.PAGE_IDLE, circuit.mode);
        assertEquals(slot + 1, circuit.currentSlot);
    }

    @Test
    public void emptyOrMissingColourTextIsNoColour() {
        // Null and empty text are not colours, and parsing empty text falls back to black.
        assertFalse(AppState.isColorString(""));
        assertFalse(AppState.isColorString(null));
        assertEquals(Color.BLACK, AppState.parseColorSafe(""));
    }

    @Test
    public void theBoardPansAndPinchZoomsWithinItsLimits() throws Exception {
        // Saves a picture of the open editor.
        StartApp.screenshot(activity, "editor.png");
        View board = activity.canvasOverlay;
        float frameWidth = activity.canvasFrame.getWidth();

        // A pinch keeps the board point under the fingers in place, and never zooms past maxZoom.
        float scale = AppState.scale;
        float focusX = 400;
        // The board x under the fingers before the pinch: screen x less the scroll, divided by the
        // scale.
        float boardX = (focusX - AppState.scrollX) / scale;
        // Spreading the fingers from 200 to 400 pixels apart zooms in; afterwards the scaling flag
        // is clear and the same board point is under the focus to within one unit.
        pinch(board, focusX, 900, 200, 400);
        assertTrue(AppState.scale > scale);
        assertFalse(AppState.isScaling);
        assertEquals(boardX, (focusX - AppState.scrollX) / AppState.scale, 1);
        // Four wide pinches must end clamped at AppState.maxZoom, and closing the fingers from
        // 1200 to 400 then zooms back out.
        for (int i = 0; i < 4; i++) pinch(board, focusX, 900, 200, 1000);
        assertEquals(AppState.maxZoom, AppState.scale, 0.001);
        pinch(board, focusX, 900, 1200, 400);
        assertTrue(AppState.scale < AppState.maxZoom);

        // One finger pans, never past the top-left corner, nor past the board's far edge.
        // The first move after a pinch only takes up the finger's place.
        touch(board, MotionEvent.ACTION_DOWN, 400, 500);
        touch(board, MotionEvent.ACTION_MOVE, 400, 500);
        float scroll = AppState.scrollX;
        // A 100-pixel move to the right scrolls by 100 pixels.
        touch(board, MotionEvent.ACTION_MOVE, 500, 500);
        assertEquals(scroll + 100, AppState.scrollX, 1);
        // A huge move down and right is clamped at a scroll of 0 on both axes.
        touch(board, MotionEvent.ACTION_MOVE, 100000, 100000);
        assertEquals(0, AppState.scrollX, 0);
        assertEquals(0, AppState.scrollY, 0);
        // A huge move left stops where the board's right edge meets the frame: frame width less
        // board width times scale, e.g. 1080 − 2000 × 1.0 = −920.
        touch(board, MotionEvent.ACTION_MOVE, -100000, 100000);
        assertEquals(Math.round(frameWidth - AppState.targetWidth * AppState.scale), AppState.scrollX, 0);
        touch(board, MotionEvent.ACTION_UP, -100000, 100000);
    }

    /**
     * Finds a bar button by its tooltip text, failing the test if none matches.
     */
    private View button(String tooltip) {
        for (int i = 0; i < activity.bottomBar.getChildCount(); i++) {
            View button = activity.bottomBar.getChildAt(i);
            if (tooltip.equals(String.valueOf(button.getTooltipText()))) return button;
        }
        throw new AssertionError("no button " + tooltip);
    }

    /**
     * Returns the first element of the given type, in list order.
     */
    private CircuitElement find(String type) {
        for (CircuitElement element : circuit.circuitElements) {
            if (element.getType().equals(type)) return element;
        }
        throw new AssertionError("no " + type);
    }

    /** Types in the name dialog that Save As opens, and presses OK. */
    private void saveAs(String name) throws InterruptedException {
        button("Save As").performClick();
        StartApp.settle();
        MainActivity.SaveFileDialog dialog = (MainActivity.SaveFileDialog) activity.getFragmentManager().findFragmentByTag("Text Dialog Tag");
        dialog.nameEdit.setText(name);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test dismisses the dialog itself after OK, then settles so that a following dialog
        // or toast is in place.
        dialog.dismiss();
        StartApp.settle();
    }

    /**
     * A key for pinViews: a fresh GridPoint with the pin's grid position, matched by value as the
     * lookups in these tests need.
     */
    private static GridPoint pinAt(CircuitElement element, int pin) {
        GridPoint point = new GridPoint();
        point.gridX = element.getPinX(pin);
        point.gridY = element.getPinPosY(pin);
        return point;
    }

    /**
     * Both ends of a two-pin wire as (x y)-(x y), the form the drag test matches.
     */
    private static String ends(CircuitElement wire) {
        return "(" + wire.getPinX(0) + " " + wire.getPinPosY(0) + ")-(" + wire.getPinX(1) + " " + wire.getPinPosY(1) + ")";
    }

    /** Every element's type, place, turn and switch state, and every plain field of its parts but the save time, in order. */
    private static String describe(CircuitManager circuit) throws IllegalAccessException {
        StringBuilder text = new StringBuilder();
        List<CircuitElement> elements = new ArrayList<>(circuit.circuitElements);
        // The Settings element is added in front, so its parts are compared too.
        elements.add(0, AppState.settingsElement);
        for (CircuitElement element : elements) {
            text.append(element.getType()).append(' ').append(element.offset.gridX).append(' ').append(element.offset.gridY)
                    .append(' ').append(element.rotation).append(' ').append(element.flipped).append(' ').append(element.count).append('\n');
            for (CircuitPart part : element.elements) {
                // Takes only public fields declared or inherited by CircuitPart, and only text,
                // number and boolean values, so references to views or other parts stay out of the
                // dump.
                for (Field field : CircuitPart.class.getFields()) {
                    Object value = field.get(part);
                    // strokeName holds the time of the latest save, which the undo slot after a load renews.
                    if (!field.getName().equals("strokeName") && (value instanceof CharSequence || value instanceof Number || value instanceof Boolean)) {
                        text.append(field.getName()).append('=').append(value).append(';');
                    }
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /**
     * One element's XML: name, description, position, zero rotation, no flip and first sub active,
     * followed by the given parts.
     */
    private static String element(String name, String description, int x, int y, String parts) {
        return "<element><name>" + name + "</name><description>" + description + "</description><position>(" + x + " " + y
                + ")</position><rotation>0</rotation><flip>false</flip><activeSub>0</activeSub>" + parts + "</element>";
    }

    /**
     * A wire's Main part with points (1)(0 0) followed by the end three times, plus a real-valued
     * pin-1-W-V part.
     */
    private static String wire(String end) {
        return "<subelement><name>Main</name><type>Main</type><constant>wire</constant><points>(1)(0 0)" + end + end + end
                + "</points></subelement><subelement><name>pin-1-W-V</name><numType>Real</numType></subelement>";
    }

    private static String libraryParts(String name) throws Exception {
        // Reads library.xml from the source tree by a path relative to the working directory, and
        // returns the text from the first subelement after the named element up to its closing
        // tag.
        String library = new String(Files.readAllBytes(new File("src/main/assets/library.xml").toPath()), StandardCharsets.UTF_8);
        int start = library.indexOf("<subelement>", library.indexOf("<name>" + name + "</name>"));
        return library.substring(start, library.indexOf("</element>", start));
    }

    private static void touch(View view, int action, float x, float y) {
        // One pointer at view coordinates (x, y), with both the down time and the event time set
        // to now.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Two fingers on a horizontal line about (x, y), moving from span0 apart to span1 apart. */
    private static void pinch(View view, float x, float y, float span0, float span1) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(start, 0, MotionEvent.ACTION_DOWN, x, y, span0, 1));
        // Pointer index 1, shifted into the action bits, marks the second finger's down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(start, 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y, span0, 2));
        // Five moves 20 ms apart step the span linearly; e.g. 200 to 400 gives 240, 280, 320, 360
        // and 400.
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(fingers(start, 10 + 20 * step, MotionEvent.ACTION_MOVE, x, y, span0 + (span1 - span0) * step / 5, 2));
        }
        // The second finger lifts first, then the last one.
        view.dispatchTouchEvent(fingers(start, 130, MotionEvent.ACTION_POINTER_UP | second, x, y, span1, 2));
        view.dispatchTouchEvent(fingers(start, 140, MotionEvent.ACTION_UP, x, y, span1, 1));
    }

    private static MotionEvent fingers(long start, long after, int action, float x, float y, float span, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits span/2 left of x and finger 1 span/2 right, so x stays the focus: x
            // 400 with span 200 puts them at 300 and 500.
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Precision is 1 on both axes, and meta state, buttons, device, edge flags, source and
        // flags are all 0.
        return MotionEvent.obtain(start, start + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
