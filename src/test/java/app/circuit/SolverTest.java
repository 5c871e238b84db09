package app.circuit;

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

        assertNull(board.createNetlist(AppState.netlistFileName));
        File netlist = new File(activity.getFilesDir(), AppState.netlistFileName);
        assertTrue(new String(Files.readAllBytes(netlist.toPath())).contains("filetype=ascii"));

        AppState.simulationFinished = false;
        board.runSimulation();
        for (int i = 0; i < 200 && !AppState.simulationFinished; i++) Thread.sleep(50);
        SweepData results = board.addVoltageDifferences(board.loadRawFile(AppState.rawFileName));

        CircuitPart lamp = null;
        for (CircuitElement e : board.circuitElements) {
            if (e.findByName("pin-1-lamp-I") != null) lamp = e.findByName("pin-1-lamp-I");
        }
        assertTrue(results.expressions[lamp.getLayer()].matches("vpterm9\\d+#branch"));
        float[] current = results.realValues[lamp.getLayer()];
        assertTrue(AppState.logBuffer.toString(), Math.abs(current[current.length - 1]) > 1e-3);
    }
}
