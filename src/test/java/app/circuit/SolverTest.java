/*
 * Robolectric tests of the simulation path in CircuitManager. A finished level is written as a
 * netlist, simulated, and its raw result read back. Subcircuit lines are rewritten with a prefix,
 * and the raw-file tokenizer is checked at the end of a line.
 */
package app.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.StartApp;

/** The solver (issue 10): a level's netlist runs through ngspice and its lamp current is read back. */
@RunWith(RobolectricTestRunner.class)
public class SolverTest {

    @Test
    public void aSolvedLevelsNetlistGivesTheLampACurrent() throws Exception {
        MainActivity activity = StartApp.launch().get();
        CircuitManager board = AppState.circuitManager;
        board.loadFile(AppState.elecWiresDir.getPath(), "level1-finished.elst", false, false);

        // The test takes a null return as success; the netlist lands in the activity's files
        // directory under AppState.netlistFileName.
        assertNull(board.createNetlist(AppState.netlistFileName));
        File netlist = new File(activity.getFilesDir(), AppState.netlistFileName);
        assertTrue(new String(Files.readAllBytes(netlist.toPath())).contains("filetype=ascii"));

        // The flag is cleared first so that a value left true by an earlier run cannot end the
        // wait at once; the loop then polls for up to 200 × 50 ms, about ten seconds.
        AppState.simulationFinished = false;
        board.runSimulation();
        for (int i = 0; i < 200 && !AppState.simulationFinished; i++) Thread.sleep(50);
        SweepData results = board.addVoltageDifferences(board.loadRawFile(AppState.rawFileName));

        CircuitPart lamp = null;
        // The lamp part is taken from whichever element last holds a part of that name; if none
        // does, lamp stays null and the next line fails with NullPointerException.
        for (CircuitElement e : board.circuitElements) {
            if (e.findByName("pin-1-lamp-I") != null) lamp = e.findByName("pin-1-lamp-I");
        }
        assertTrue(results.expressions[lamp.getSignalIndex()].matches("vpterm9\\d+#branch"));
        float[] current = results.realValues[lamp.getSignalIndex()];
        // The last sample of the lamp's current must exceed 1e-3 in magnitude, and the log buffer
        // is the failure message.
        assertTrue(AppState.logBuffer.toString(), Math.abs(current[current.length - 1]) > 1e-3);
    }

    /** A custom element's subcircuit lines as the netlist renames them, after a run that gave the inductor no current. */
    @Test
    public void subcircuitLinesKeepGroundAndWriteNoEmptyInitialCurrent() throws Exception {
        StartApp.launch();
        // A last sweep whose only named signal is time, so the inductor finds no current in it.
        AppState.lastSweep = new SweepData(1, 2);
        AppState.lastSweep.expressions[0] = "time";
        String lines = AppState.circuitManager.convertNetlist("L1 1 2 1m\nB1 3 0 V=V(0)+V(2,0)-V(0,2)\n", "xpterm9B1", false, null);
        assertTrue(lines, lines.contains(" 1m \n"));
        assertFalse(lines, lines.contains("ic="));
        // Node names get the prefix appended while ground stays 0, and the expression comes back
        // lowercased.
        assertTrue(lines, lines.contains("v=v(0)+v(2xpterm9B1,0)-v(0,2xpterm9B1)"));
    }

    /** The raw-file tokenizer hands out a last token of one character like any other. */
    @Test
    public void theRawFileTokenizerKeepsAOneCharacterLastToken() throws Exception {
        StartApp.launch();
        CircuitManager board = AppState.circuitManager;
        // Leading spaces are skipped, and once the line is used up nextToken returns the empty
        // string.
        board.rawLine = "  x";
        assertEquals("x", board.nextToken());
        assertEquals("", board.nextToken());
        board.rawLine = "v(1) x";
        assertEquals("v(1)", board.nextToken());
        assertEquals("x", board.nextToken());
        assertEquals("", board.nextToken());
    }
}
