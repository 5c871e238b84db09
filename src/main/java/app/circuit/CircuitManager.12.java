package app.circuit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import app.util.StringHelper;
import com.sellemex.electricpuzzles.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the circuit being edited and turns it into simulator input (createNetlist2) and
 * displayable sweep results (addVoltageDifferences).
 */
public class CircuitManager {

    public MainActivity activity;
    public CanvasView canvasView;
    public ElementView background;
    public BoardLayout layout;
    public Paint fillPaint;
    public Paint linePaint;
    public Paint selectPaint;
    public Paint wirePaint;
    public Paint wirePaint2;

    public List<CircuitElement> elements;
    public List<CircuitPart> components;
    public List<CircuitElement> wires;
    public List<CircuitElement> wires2;
    public List<CircuitElement> deletedElements;
    public List<CircuitElement> circuitElements;

    public enum Destination {
        TO_LIBRARY,
        TO_CIRCUIT
    }

    public HashMap<GridPoint, BoardView> pinViews;

    public FirebaseAnalytics analytics;

    public class ElementView extends View {
        public ElementView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(Glob.defaultColor);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(0, 0, 0, 0, paint);
        }

        public Paint paint;
    }

    /**
     * Returns a new SweepData with dat.signalCount + n rows. The extra n rows hold V(a)-V(b) for
     * each Vdiff part, in component order. Sets each Vdiff, V and input part's scale to its row
     * index. In transient mode, row 0 of realValues is read as the ascending time axis.
     */
    public SweepData addVoltageDifferences(SweepData dat) {

        int n = 0;
        for (CircuitPart e : components) {
            if (e.isVdiff()) {
                n++;
            }
        }

        SweepData s;
        CircuitPart elm2 = Glob.partLibrary.findPart("Main");

        // Transient results come at simulator-chosen times. They are thinned to at most transSteps
        // samples, about one per nominal step.
        if (elm2.version.toString().equals("Transient")) {

            // keep the first sample after each transient time step
            float tstart = dat.realValues[0][0];
            float tstop = dat.realValues[0][dat.realValues[0].length - 1];
            int transSteps = Glob.parseIntSafe(elm2.pathway.toString());
            // Worked example: tstart 0, tstop 1, transSteps 11 gives tstep 0.1.
            float tstep = (tstop - tstart) / (transSteps - 1);
            float tolerance = 0.02f; // assume 2% tolerance to position t

            // Sized by pointCount because each kept sample is a distinct input index, so count
            // never exceeds pointCount.
            float[][] newRealValues = new float[dat.signalCount + n][dat.pointCount];
            float[][] newImagValues = new float[dat.signalCount + n][dat.pointCount];
            float[][] newMagValues = new float[dat.signalCount + n][dat.pointCount];
            float[][] newPhaseValues = new float[dat.signalCount + n][dat.pointCount];
            String[] newExpressions = new String[dat.signalCount + n];
            String[] newNames = new String[dat.signalCount + n];

            int count = 0;
            int next = 0;
            for (int i = 0; i < transSteps; i++) {
                // The target is pulled back by 2% of a step so a sample landing exactly on, or a
                // hair below, the nominal time still counts. With tstep 0.1 and i = 3 the target
                // is 0.298, so a sample at 0.3 is taken.
                float t = tstart + tstep * i - tolerance * tstep;
                for (int k = next; k < dat.pointCount; k++) {
                    if (dat.realValues[0][k] > t) {
                        for (int j = 0; j < dat.signalCount; j++) {
                            newRealValues[j][count] = dat.realValues[j][k];
                            newImagValues[j][count] = dat.imagValues[j][k];
                        }
                        // Searching resumes after the chosen sample. No sample is used twice, and
                        // the kept rows stay in time order.
                        next = k + 1;
                        ++count;
                        break;
                    }
                }
            }
            // If samples run out before all steps are matched, the later steps are dropped and the
            // result is shorter than transSteps.
            transSteps = count;

            s = new SweepData(dat.signalCount + n, transSteps);

            for (int i = 0; i < dat.signalCount; i++) {
                s.expressions[i] = dat.expressions[i];
                s.names[i] = dat.names[i];
                s.realValues[i] = copyArrayPart(newRealValues[i], transSteps);
                s.imagValues[i] = copyArrayPart(newImagValues[i], transSteps);
            }

        } else {

            s = new SweepData(dat.signalCount + n, dat.pointCount);

            for (int i = 0; i < dat.signalCount; i++) {
                s.expressions[i] = dat.expressions[i];
                s.names[i] = dat.names[i];
                s.realValues[i] = copyArray(dat.realValues[i]);
                s.imagValues[i] = copyArray(dat.imagValues[i]);
            }

        }

        int start = dat.signalCount;
        for (CircuitPart elm : components) {

            if (!elm.isVdiff()) {
                continue;
            }

            // unitWidth and unitHeight are used as 1-based pin indices into sheet2.pins. The pin's
            // width is the simulator node number.
            int node1 = elm.unitWidth;
            int node2 = elm.unitHeight;

            // Locale.ROOT keeps ASCII digits, so the names match the simulator's signal names on
            // any device locale.
            String name1 = String.format(Locale.ROOT, "V(%d)", elm.sheet2.pins[node1 - 1].width);
            String name2 = String.format(Locale.ROOT, "V(%d)", elm.sheet2.pins[node2 - 1].width);

            int arg1;
            // Only the original signals are searched. The difference rows start at
            // dat.signalCount.
            for (arg1 = 0; arg1 < dat.signalCount; arg1++) {
                if (s.expressions[arg1].equals(name1)) {
                    break;
                }
            }
            int arg2;
            for (arg2 = 0; arg2 < dat.signalCount; arg2++) {
                if (s.expressions[arg2].equals(name2)) {
                    break;
                }
            }

            s.expressions[start] = String.format("%s-%s", name1, name2);
            // The difference row reuses the display name of its first node's signal.
            s.names[start] = s.names[arg1];
            for (int i = 0; i < s.pointCount; i++) {
                float real = s.realValues[arg1][i] - s.realValues[arg2][i];
                float imag = s.imagValues[arg1][i] - s.imagValues[arg2][i];
                s.realValues[start][i] = real;
                s.imagValues[start][i] = imag;
            }

            // Records where this part's difference row is, for later lookup.
            elm.scale = start;

            ++start;
        }
        for (int i = 0; i < s.signalCount; i++) {
            for (int j = 0; j < s.pointCount; j++) {

                // Convert (s.realValues, s.imagValues) in
                // Cartesian coordinates into (magnitude, angle) in
                // Polar coordinates, where angle is measured
                // counterclockwise from the positive horizontal axis.

                float x = s.realValues[i][j];
                float y = s.imagValues[i][j];
                float m, phi;

                // Magnitude is computed even for NaN or infinite inputs. Only the phase is forced
                // to 0 for those.
                m = (float) Math.sqrt(x * x + y * y);
                if (x != 0.0) {
                    // 57.29577951308232 is 180/pi, so phase is in degrees. atan alone covers only
                    // (-90, 90), so left-half-plane points are shifted below.
                    phi = (float) (57.29577951308232 * Math.atan(y / x));
                    if (Float.isNaN(x) || Float.isInfinite(x) || Float.isNaN(y) || Float.isInfinite(y)) {
                        phi = 0.0f;
                    } else {
                        // Right-half-plane points keep the atan result unchanged.
                        if (x > 0 && y < 0) {
                            phi = phi;
                        } else if (x < 0 &&
                                y <= 0) {
                            // x = -1, y = -1 gives 45 - 180 = -135. x = -1, y = 0 gives -180, so
                            // the full range is [-180, 180).
                            phi = phi - 180.0f;
                        } else if (x < 0 &&
                                y > 0) {
                            // x = -1, y = 1 gives -45 + 180 = 135.
                            phi = phi + 180.0f;
                        }
                    }
                } else if (y > 0) {
                    phi = 90.0f;
                } else if (y < 0) {
                    phi = -90.0f;
                } else {
                    phi = 0.0f;
                }

                s.magValues[i][j] = m;
                s.phaseValues[i][j] = phi;

            }
        }

        // set node map to scale
        for (CircuitPart elm : components) {

            // V parts point at their node voltage. Input parts point at the branch current of the
            // zero-volt pin source named in createNetlist2, found through the branch number stored
            // in pin height. If no name matches, scale keeps its previous value.
            if (elm.isV() || elm.isInputType()) {
                String name1;
                if (elm.isV()) {
                    name1 = String.format(Locale.ROOT, "V(%d)", elm.sheet2.pins[elm.unitWidth - 1].width);
                } else {
                    name1 = String.format(Locale.ROOT, "vpterm9%d#branch", elm.sheet2.pins[elm.unitWidth - 1].height);
                }
                for (int i = 0; i < dat.signalCount; i++) {
                    if (s.expressions[i].equals(name1)) {
                        elm.scale = i;
                        break;
                    }
                }
            }

        }

        if (Glob.displayMode == Glob.phaseMode) {
            s.computeRanges(false, true);
        } else {
            s.computeRanges(true, true);
        }
        return s;
    }

    /**
     * Builds netlist text for every element that has a model file or a Custom type. Other elements
     * add nothing here. Returns null on any failure, discarding the whole netlist. nodeNumber and
     * branchNumber are the first free numbers. Their increments stay local to this call.
     */
    public String createNetlist2(int nodeNumber, int branchNumber) {

        int terminalNumber = 1;
        StringBuffer netlist = new StringBuffer();

        for (CircuitElement elm : circuitElements) {

            CircuitPart elm2 = elm.findElement("Main");
            if (elm2 == null) {
                writeLog("Circuit", "Cannot read main subelement in createNetlist()");
                return null;
            }

            // Both a non-empty source and a Custom type route here. Custom takes its text from the
            // "subcircuit" part, not from a file.
            if (elm2.source != null && elm2.source.length() > 0 || elm.getType().startsWith("Custom")) {

                // add subcircuit elements
                StringBuffer subcircuit = new StringBuffer("\n");
                StringBuffer subcircuit2 = new StringBuffer("\n");
                // add pins
                StringBuffer pins = new StringBuffer("\n");

                // add pins
                for (int i = 0; i < elm.pinCount; i++) {

                    // Stored so the pin can be found again. layer is read when the pin is linked
                    // to the subcircuit port, and height is read by addVoltageDifferences for the
                    // "#branch" signal name.
                    elm.pins[i].height = branchNumber;
                    elm.pins[i].layer = nodeNumber;

                    StringBuffer line = new StringBuffer();

                    // A zero-volt source from the board node (pin width) to a fresh internal node.
                    // It exists so the pin current can be read as its branch current.
                    line.append("vpterm9");
                    line.append(String.format(Locale.ROOT, "%d", branchNumber));
                    line.append(String.format(Locale.ROOT, " %d %d 0\n", elm.pins[i].width, nodeNumber));

                    pins.append(line.toString());

                    // Each pin consumes one new node and one new branch number.
                    nodeNumber++;
                    branchNumber++;
                }

                subcircuit2.append(StringHelper.newBuilder("\n").append(pins.toString()).toString());

                // add preloaded subcircuit
                String subcircuit3;

                if (elm.getType().startsWith("Custom")) {

                    CircuitPart elm3 = elm.findElement("subcircuit");
                    if (elm3 == null) {
                        writeLog("Circuit", "Error loading subcircuit in createNetlist()");
                        return null;
                    }
                    subcircuit3 = elm3.prefix.toString();

                } else {

                    File file = new File(activity.getFilesDir(), elm2.source.toString());
                    byte[] bytes = new byte[(int) file.length()];
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                    } catch (FileNotFoundException e) {
                        writeLog("Circuit", "FileNotFoundException in createNetlist()");
                        return null;
                    } catch (IOException e) {
                        writeLog("Circuit", "IOException in createNetlist()");
                        return null;
                    }
                    // Decoded with the platform default charset.
                    subcircuit3 = new String(bytes, Charset.defaultCharset());

                    // add parameters
                    for (CircuitPart elm3 : elm.elements) {
                        if (elm3.isParamKind() && elm3.prefix != null && elm3.code != null && elm3.suffix != null) {
                            if (elm3.code.toString().endsWith("=")) {
                                // Code ending in "=" marks a key=value parameter. Only the token
                                // right after the key is replaced; the key itself is kept through
                                // group 1.
                                Matcher matcher = Pattern.compile(String.format("(%s)(\\S+)", elm3.code), Pattern.MULTILINE).matcher(subcircuit3);
                                // Worked example: unitOrder 4 gives exponent 4*3-15 = -3, so
                                // prefix 10 becomes "10E-3".
                                int unit = Glob.unitOrder(elm3.suffix.toString()) * 3 - 15;
                                String s = elm3.prefix + "E" + unit;
                                if (matcher.find()) {
                                    // For this one parameter every occurrence is replaced. All
                                    // others replace only the first.
                                    if (elm.getType().equals("Relay SPDT") &&
                                            elm3.paramName.toString().equals("Threshold voltage")) {
                                        subcircuit3 = matcher.replaceAll(matcher.group(1) + s);
                                    } else {
                                        subcircuit3 = matcher.replaceFirst(matcher.group(1) + s);
                                    }
                                } else {
                                    // A parameter missing from the model file is logged but does
                                    // not stop the netlist.
                                    writeLog("Circuit", "No matching parameter in model file in createNetlist()");
                                }
                            } else {
                                // Otherwise the parameter is the last whitespace-separated token
                                // on the line starting with the code word. Trailing whitespace
                                // (group 3) is put back.
                                Matcher matcher = Pattern.compile(String.format("^(\\s*%s\\b.*\\s)(\\S+)(\\s*)$", elm3.code), Pattern.MULTILINE).matcher(subcircuit3);
                                int unit = Glob.unitOrder(elm3.suffix.toString()) * 3 - 15;
                                String s = elm3.prefix + "E" + unit;
                                if (matcher.find()) {
                                    subcircuit3 = matcher.replaceFirst(matcher.group(1) + s + matcher.group(3));
                                } else {
                                    writeLog("Circuit", "No matching parameter in model file in createNetlist()");
                                }
                            }
                        }

                    }

                }
                // parse subcircuit start
                Pattern pattern = Pattern.compile("^(\\s*.SUBCKT\\s*)(\\S+)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(subcircuit3);
                String pins2;
                if (matcher.find()) {
                    // Group 3 is everything after the subcircuit name: its port list. The header
                    // line itself is removed from the text.
                    pins2 = matcher.group(3);
                    subcircuit.append("\n" + matcher.replaceFirst("\n") + "\n");
                } else {
                    writeLog("Circuit", "Wrong start of subcircuit in createNetlist()");
                    return null;
                }

                pins2 = pins2.trim();

                StringBuffer pterms = new StringBuffer("\n");

                String[] nodes = pins2.split("\\s+");

                // The port count must equal the element's pin count, or the ports cannot be paired
                // with pins.
                if (nodes != null && nodes.length == elm.pinCount) { // links subcircuits to elements
                    for (int i = 0; i < elm.pinCount; i++) {

                        String node = nodes[i].trim();
                        // Node 0 is ground and stays shared. Every other node gets the element
                        // name and label appended so instances do not share nodes.
                        if (!node.equals("0")) {
                            node = StringHelper.newStringBuilderPair(node, "xpterm9").append(elm.getName()).append(elm.getLabel()).toString();
                        }

                        StringBuffer line = new StringBuffer();
                        line.append("vpterm9pterm9");
                        line.append(String.format(Locale.ROOT, "%d", terminalNumber));
                        // Links the internal node made for pin i to the matching subcircuit port,
                        // completing board node to pin source to port.
                        line.append(String.format(Locale.ROOT, " %d %s 0\n", elm.pins[i].layer, node));

                        pterms.append(line.toString());
                        terminalNumber++;
                    }
                } else {
                    writeLog("Circuit", "Wrong start of subcircuit in createNetlist()");
                    return null;
                }

                subcircuit2.append(StringHelper.newBuilder("\n").append(pterms.toString()).toString());

                // unpack subcircuit calls
                Scanner scanner = new Scanner(subcircuit.toString());
                String line;
                int n = 0;
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    line = line.trim();
                    line = line.toLowerCase(Locale.ROOT);
                    if (line.startsWith(".subckt")) {
                        n++;
                    }
                }
                scanner.close();
                // n = 0 no subcircuit inside subcircuit unpack
                // n > 0 unpack subcircuit, 'n' subcircuits
                if (n > 0) {
                    // 'n' subcircuits as strings
                    String[] subcktTab = new String[n];
                    String[] subcktTab2 = new String[n];
                    for (int i = 0; i < n; i++) {
                        subcktTab[i] = "";
                    }
                    for (int i = 0; i < n; i++) {
                        subcktTab2[i] = "";
                    }
                    // read subcircuit strings and main body
                    scanner = new Scanner(subcircuit.toString());
                    // State 0 collects top-level lines into body. State 1 collects the lines of
                    // one inner .subckt until its .ends. The outer .ends stays in body and is
                    // removed further down.
                    int readState = 0;
                    int counter = 0;
                    String body = "";
                    while (scanner.hasNextLine()) {
                        // lower case and trim line
                        line = scanner.nextLine();
                        line = line.trim();
                        line = line.toLowerCase(Locale.ROOT);

                        if (readState == 0) {
                            if (line.startsWith(".subckt")) {
                                if (counter < n) {
                                    subcktTab2[counter] = line;
                                }
                                readState = 1;
                            } else {
                                body = StringHelper.concatTriple(body, "\n", line);
                            }
                            // start reading subcircuit
                        } else {
                            if (line.startsWith(".ends")) {
                                counter++;
                                readState = 0;
                            } else {
                                if (line.startsWith(".subckt")) {
                                    // Only one level of nesting is handled. A .subckt inside an
                                    // inner .subckt fails the whole netlist.
                                    writeLog("Circuit", "Unsupported inner subckt in createNetlist()");
                                    return null;
                                } else {
                                    if (counter < n) {
                                        subcktTab[counter] = subcktTab[counter] + "\n" + line;
                                    }
                                }
                            }
                        }
                    }
                    scanner.close();


                    // look for model statements
                    scanner = new Scanner(body);
                    int n2 = 0;
                    while (scanner.hasNextLine()) {
                        line = scanner.nextLine();
                        line = line.trim();
                        line = line.toLowerCase(Locale.ROOT);
                        if (line.startsWith(".model")) {
                            n2++;
                        }
                    }
                    scanner.close();
                    // n2 equal 0 means no model statement inside subcircuit was found
                    // 'n2' models as strings
                    String[] model2Tab = null;
                    if (n2 > 0) {
                        model2Tab = new String[n2];
                        for (int i = 0; i < n2; i++) {
                            model2Tab[i] = "";
                        }
                        // read model statements
                        pattern = Pattern.compile("^(\\s*.model\\s*)(\\S+\\s+)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                        scanner = new Scanner(body);
                        counter = 0;
                        while (scanner.hasNextLine()) {
                            // lower case and trim line
                            line = scanner.nextLine();
                            line = line.trim();
                            line = line.toLowerCase(Locale.ROOT);
                            if (line.startsWith(".model")) {
                                if (counter < n2) {
                                    matcher = pattern.matcher(line);
                                    if (matcher.find()) {
                                        model2Tab[counter] = matcher.group(2).trim();
                                    } else {
                                        model2Tab[counter] = "";
                                    }
                                    counter++;

                                }
                            }
                        }
                        scanner.close();
                    }


                    // find subcircuit calls
                    scanner = new Scanner(body);
                    body = "";
                    while (scanner.hasNextLine()) {
                        // lower case and trim line
                        line = scanner.nextLine();
                        line = line.trim();
                        line = line.toLowerCase(Locale.ROOT);

                        if (line.startsWith("x")) { // subcircuit line
                            // take subnodes and subcircuit name
                            pattern = Pattern.compile("^(\\s*x\\S+\\s+)(.*)(\\s+\\S+\\s*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE); // parse subcircuit call
                            matcher = pattern.matcher(line);

                            if (matcher.find()) {

                                String subName = matcher.group(1).trim().toLowerCase(Locale.ROOT).trim();
                                String subNodes = matcher.group(2).toLowerCase(Locale.ROOT).trim();
                                String subCircuit = matcher.group(3).toLowerCase(Locale.ROOT).trim();
                                String[] subNodeList = subNodes.trim().split("\\s+");

                                boolean found = false;
                                String headerNodes = "";
                                int m = 0;
                                // look for matching subcircuit name
                                for (int i = 0; i < n; i++) {
                                    pattern = Pattern.compile("^(\\s*.subckt\\s*)(\\S+\\s+)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                                    matcher = pattern.matcher(subcktTab2[i]);
                                    if (matcher.find()) {
                                        String subName2 = matcher.group(2).toLowerCase(Locale.ROOT).trim();
                                        subCircuit = subCircuit.toLowerCase(Locale.ROOT);
                                        headerNodes = matcher.group(3).toLowerCase(Locale.ROOT).trim();
                                        if (subName2.equals(subCircuit)) {
                                            // subcircuit name matches
                                            found = true;
                                            m = i;
                                            break;
                                        }
                                    }
                                }

                                String[] nodes2 = headerNodes.split("\\s+");

                                // An unknown subcircuit name or a node count mismatch fails the
                                // whole netlist.
                                if (found == true && nodes2 != null && subNodeList != null && nodes2.length == subNodeList.length) { // links subcircuits nodes

                                    // number of nodes matches

                                    // add connections
                                    StringBuffer connections = new StringBuffer("\n");
                                    for (int i = 0; i < nodes2.length; i++) {
                                        String node1 = nodes2[i].trim();
                                        String node2 = subNodeList[i].trim();
                                        if (!node1.equals("0")) {
                                            // The inner port name carries both suffixes:
                                            // subName+"pterm9", used for the inner conversion, and
                                            // "xpterm9"+name+label, used for the outer one. The
                                            // call node gets only the outer suffix.
                                            node1 = node1 + subName + "pterm9xpterm9" + elm.getName() + elm.getLabel();
                                        }
                                        if (!node2.equals("0")) {
                                            node2 = StringHelper.newStringBuilderPair(node2, "xpterm9").append(elm.getName()).append(elm.getLabel()).toString();
                                        }
                                        // One zero-volt source per port joins the call node to the
                                        // inner port. Instance name, port index, element name and
                                        // label keep each source name unique.
                                        connections.append("vpterm9pterm9pterm9" + subName + i + elm.getName() + elm.getLabel());
                                        String format = String.format(Locale.ROOT, " %s %s 0\n", node2, node1);
                                        connections.append(format);
                                    }
                                    subcircuit2.append(StringHelper.newBuilder("\n").append(connections.toString()).toString());

                                    // deal with nested subcircuits
                                    String subcktTab3 = convertNetlist(subcktTab[m], StringHelper.concatPair(subName, "pterm9"), true, model2Tab);
                                    if (subcktTab3 != null) {
                                        // Lines here were lowercased, while the no-nesting path
                                        // keeps the file's case.
                                        body = StringHelper.concatTriple(body, "\n", subcktTab3);
                                    } else {
                                        Bundle bundle = StringHelper.bundleOf(FirebaseAnalytics.Param.ITEM_ID, "1000");
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, m < n ? StringHelper.newBuilder("Error of subckt: ").append(subcktTab2[m]).toString() : StringHelper.concatPair("Error of subckt: ", subName));
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Error of subckt");
                                        if (analytics != null) analytics.logEvent("view_item", bundle);
                                        writeLog("Circuit", "Wrong subcircuit in createNetlist()");
                                        return null;
                                    }

                                } else {
                                    writeLog("Circuit", "Wrong subcircuit call in createNetlist()");
                                    return null;
                                }
                            } else {
                                writeLog("Circuit", "Wrong subcircuit call in createNetlist()");
                                return null;
                            }
                        } else {
                            body = StringHelper.concatTriple(body, "\n", line);
                        }
                    }
                    scanner.close();


                    // remap subcircuit
                    subcircuit = new StringBuffer();
                    StringHelper.appendConcatenated(body, "\n", subcircuit);
                }

                // parse subcircuit ends
                pattern = Pattern.compile(String.format("^(\\s*.ENDS\\s*)(.*)$"), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                matcher = pattern.matcher(subcircuit.toString());
                if (matcher.find()) {
                    subcircuit3 = matcher.replaceFirst("\n");
                } else {
                    subcircuit3 = subcircuit.toString();
                }

                // rename subcircuit elements
                String subcircuit4 = convertNetlist(StringHelper.concatPair(subcircuit3, "\n"), StringHelper.newBuilder("xpterm9").append(elm.getName()).append(elm.getLabel()).toString(), false, null);
                if (subcircuit4 != null) {
                    netlist.append("\n" + subcircuit4 + "\n");
                } else {
                    Bundle bundle = StringHelper.bundleOf(FirebaseAnalytics.Param.ITEM_ID, "1000");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, StringHelper.newBuilder("Error of subckt: ").append(elm.getType()).toString());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Error of subckt");
                    if (analytics != null) analytics.logEvent("view_item", bundle);
                    writeLog("Circuit", "Wrong subcircuit in createNetlist()");
                    return null;
                }

                // add main subcircuit calls
                netlist.append("\n" + subcircuit2.toString() + "\n");

            }

        }

        return netlist.toString();

    }

}
