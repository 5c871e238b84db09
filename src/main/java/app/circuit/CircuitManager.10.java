package app.circuit;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CircuitManager {

    public List<CircuitElement> wires2, wires, circuitElements, deletedElements;
    public HashMap<GridPoint, BoardView> pinViews;
    public BoardLayout layout;
    public ElementView background;
    public ComponentView firstComponent, clipboardElement, alternateSettings;
    public List<ComponentView> components;
    public MainActivity activity;
    public StringBuffer textBuffer, directoryPath, fileName;
    public float offsetX, offsetY, zoom;
    public Paint gridPaint, linePaint, fillPaint, wirePaint, wirePaint2, selectPaint;
    public CanvasView canvasView;

    public class ElementView extends View {

        public Paint paint;

        public ElementView(Context context) {
            super(context);

            paint = new Paint();
            paint.setColor(Glob.defaultColor);
        }

        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawRect(0, 0, 0, 0, paint);
        }
    }

    /**
     * Draws a circle of the given radius at the view's origin. With the initial radius 0 nothing
     * shows until radius is set and the view is redrawn.
     */
    public class CanvasView extends View {

        public Paint paint;
        public float radius;

        public CanvasView(Context context) {
            super(context);

            paint = new Paint();
            paint.setColor(Glob.defaultColor);
            radius = 0;
            invalidate();
        }

        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawCircle(0, 0, radius, paint);
        }
    }

    /* Creates the netlist for the simulation */
    public String createNetlist(final String netlistName) {

        // Returns null when the netlist file was written; any other result is a localized message
        // for the user, and the file is then not written.
        ComponentView found, first, main, mainSettings;
        ArrayList<String> modelNames = new ArrayList<>();
        ArrayList<String> subcktNames = new ArrayList<>();
        StringBuffer elementText, paramsText, extraParams, elementName, netlist, models, subckts;
        StringBuffer subcktText;
        String mainString, subcktName, valText, voltAmplitude, voltPhase, model, path1, modelText;
        String rshuntText, rseriesText;
        File file;
        BufferedInputStream buf;
        Matcher m;
        Pattern subcktLine, startWord, endWord;
        Iterator<Map.Entry<GridPoint, BoardView>> iterator;
        byte[] fileContents;
        int[] ints;
        boolean isParam;
        boolean useExtra;
        int pinNum = 1;
        int count = 1;
        int itemCount, expMod, nodeNum, count3;
        double value;
        float offset, frequency, pulseWidth, delay, period, amplitude, initAmp;

        // Gives every component in each board view that view's sequence number through setWidth,
        // starting at 1, in the map's iteration order. pinNum ends as pinViews.size() + 1, so
        // element-side node numbers start after these.
        iterator = pinViews.entrySet().iterator();
        while (iterator.hasNext()) {
            for (Component component : iterator.next().getValue().getItems()) {
                component.setWidth(pinNum);
            }
            pinNum++;
        }

        netlist = new StringBuffer();
        netlist.append("\n*--------------Netlist------------------\n");
        netlist.append("\n*--------------Elements-----------------\n\n");
        models = new StringBuffer();
        subckts = new StringBuffer();
        first = Glob.settings.findByName("Main");

        for (CircuitElement element : circuitElements) {
            if (!(element.getType().equals("Textbox") || element.getType().equals("Picture") ||
                        element.getType().equals("Advanced text"))) {
                main = element.findElement("Main");
                if (main == null) {
                    writeLog("Circuit", "Cannot read main subelement in createNetlist()");
                    return activity.getResources().getString(R.string.Error_during_Netlist_creation);
                }
                // && binds tighter than ||, so the last two tests form one term. Every element is
                // written when simulation is disabled, when it is not forced and Main's hint text
                // is not "yes", or when it is not enabled. Otherwise only elements with no source
                // that are not Custom are written, and source or Custom elements are left out of
                // the netlist.
                if ((Glob.simulationDisabled == true) || (Glob.forceSimulation == false && (first == null || !first.getHintText().toString().equals("yes"))) ||
                            Glob.simulationEnabled == false || (main.getSource() == null || main.getSource().length() <= 0) &&
                            !element.getType().startsWith("Custom")) {
                    elementText = new StringBuffer("\n");
                    paramsText = new StringBuffer();
                    extraParams = new StringBuffer();
                    elementName = new StringBuffer();
                    // Only locked elements get a name prefix. Elements with a source or a Custom
                    // type take "X", the SPICE subcircuit-instance letter.
                    if (element.isLocked() == true) {
                        if ((main.getSource() == null || main.getSource().length() <= 0) &&
                                    !element.getType().startsWith("Custom")) {
                            elementName.append(element.getName() + element.getLabel());
                        } else {
                            elementName.append(new StringBuilder("X").append(element.getName()).append(element.getLabel()).toString());
                        }
                    }
                    for (int i = 0; i < element.getPinCount(); i++) {
                        // ground pins always connect to node 0
                        if (element.getType().equals("Gnd")) {
                            nodeNum = 0;
                        } else {
                            nodeNum = pinNum;
                        }
                        // The terminal number stored on the pin is what later finds this pin's
                        // branch current, as the inductor initial condition below does.
                        element.getStartPins()[i].setTerminal(count);
                        // Each pin gets a zero-volt source "vpterm9<count>" from the board node to
                        // the element's own node. Its current appears in the sweep data as
                        // "vpterm9<count>#branch". count runs across all elements, so these names
                        // stay unique.
                        elementText.append("vpterm9");
                        elementText.append(String.format(Locale.ROOT, "%d", count));
                        elementText.append(String.format(Locale.ROOT, " %d %d 0\n", element.getStartPins()[i].getNode(), nodeNum));
                        elementName.append(String.format(Locale.ROOT, " %d", nodeNum));
                        // In wire mode, pin 0 does not advance pinNum, so pins 0 and 1 get the
                        // same node and the element joins them. Ground pins never advance it,
                        // since they all use node 0. Example: a two-pin wire-mode element at
                        // pinNum 12 writes node 12 for both pins, and the next element starts at
                        // 13.
                        if ((element.isWireMode() == false || i != 0) && !element.getType().equals("Gnd")) {
                            pinNum++;
                        }
                        count++;
                    }
                    netlist.append(elementText.toString());
                    // Wire-mode and ground elements write only their pin sources, with no device
                    // line.
                    if (element.isWireMode() == false && !element.getType().equals("Gnd")) {
                        if ((Glob.simulationDisabled == false) && (Glob.forceSimulation == true ||
                                    (first != null && first.getHintText().toString().equals("yes")))
                                    && Glob.simulationEnabled == true && Glob.sweepData != null) {
                            if (element.getType().equals("Inductor")) {
                                found = element.findByName("pin-1-L-I");
                                offset = 0.0f;
                                if (found != null) {
                                    itemCount = Glob.sweepData.signalCount;
                                    mainString = String.format(Locale.ROOT, "vpterm9%d#branch",
                                                found.getSheet().getStartPins()[found.getUnitWidth()-1].getTerminal());
                                    for (int i = 0; i < itemCount; i++) {
                                        if (Glob.sweepData.expressions[i].equals(mainString)) {
                                            // Takes the last sample of the matching branch
                                            // current, so the inductor starts the new run with the
                                            // current it ended the previous one with. The pin
                                            // index is getUnitWidth() - 1 on the found item's
                                            // sheet. If no expression matches, IC stays 0.
                                            offset = Glob.sweepData.realValues[i][Glob.sweepData.realValues[0].length-1];
                                            break;
                                        }
                                    }
                                }
                                found = element.findByName("Extra");
                                if (found != null) {
                                    // IC= is added only when the element has an Extra item.
                                    extraParams.append(new StringBuilder(" IC=").append(String.valueOf(offset)).toString());
                                }
                            }
                        } else {
                            // Outside the continued-run case, every "extra" property is appended
                            // verbatim after the nodes.
                            itemCount = element.getProperties().size();
                            for (int i = 0; i < itemCount; i++) {
                                found = element.getProperties().get(i);
                                if (found.getKind() != null && found.getValue() != null && found.getKind().toString().equals("extra")) {
                                    extraParams.append(" ");
                                    extraParams.append(found.getValue());
                                }
                            }
                        }
                        useExtra = false;
                        found = element.findByName("Model");
                        if (found != null) {
                            mainString = found.getValue().toString();
                        } else {
                            mainString = "";
                        }
                        // A model value starting with "/" names a file under filesDir/<model
                        // kind>/. The kind follows the element type and is empty for other types.
                        // The model is used only when that file exists.
                        if (found != null && mainString != null && mainString.trim().length() > 0 && mainString.startsWith("/")) {
                            mainString = mainString.substring(1);
                            model = "Diode";
                            if (element.getType().equals("Diode") || element.getType().equals("Diode")) {
                                model = "Diode";
                            } else if (element.getType().equals("LED diode")) {
                                model = "LED";
                            } else if (element.getType().equals("Zener diode")) {
                                model = "Zener";
                            } else if (element.getType().equals("NPN")) {
                                model = "NPN";
                            } else if (element.getType().equals("PNP")) {
                                model = "PNP";
                            } else if (element.getType().equals("NMOS")) {
                                model = "NMOS";
                            } else if (element.getType().equals("PMOS")) {
                                model = "PMOS";
                            } else if (element.getType().equals("NJFET")) {
                                model = "NJFET";
                            } else if (element.getType().equals("PJFET")) {
                                model = "PJFET";
                            } else {
                                model = "";
                            }
                            path1 = activity.getFilesDir().getPath();
                            path1 += "/" + model;
                            File modelFile = new File(path1 + "/" + mainString);
                            if (modelFile.exists()) {
                                useExtra = true;
                            }
                        }
                        found = element.findElement("label-param");
                        if (found != null && (main.getSource() == null || main.getSource().length() <= 0) &&
                                    (main.getGroup() == null || main.getGroup().length() <= 0)) {
                            elementName.append(" ");
                            // Values are written as a mantissa and a power of ten with exponent 3
                            // * unitOrder - 15. Order 5 gives E0, and each step is a factor of
                            // 1000. Example: value 4.7 with order 6 is written "4.7E3". The same
                            // rule is used for every parameter below.
                            expMod = 3 * Glob.unitOrder(found.getPrefix().toString());
                            elementName.append(found.getValue() + "E" + (expMod - 15));
                        }

                        if (element.getType().equals("Vsin") || element.getType().equals("Vpulse")) {
                            ints = new int[2];
                            voltAmplitude = "0";
                            voltPhase = "0";
                            frequency = 0.0f;
                            delay = 0.0f;
                            pulseWidth = 0.0f;
                            amplitude = 0.0f;
                            initAmp = 0.0f;
                            itemCount = element.getProperties().size();
                            for (int i = 0; i < itemCount; i++) {
                                found = element.getProperties().get(i);
                                if (found.getKind() != null && found.getKind().toString().equals("param") &&
                                            found.getValue() != null && found.getPrefix() != null) {
                                    paramsText.append(" ");
                                    expMod = 3 * Glob.unitOrder(found.getPrefix().toString()) - 15;
                                    if (found.getType() != null && found.getType().toString().equals("Phase")) {
                                        // phase in degrees converted to a time delay
                                        if (frequency == 0.0f) {
                                            offset = 0.0f;
                                        } else {
                                            value = Glob.parseDoubleSafe(found.getValue().toString());
                                            // Example: a phase of 90 with exponent 0 at 1 kHz
                                            // gives 90 / (360 * 1000) = 0.25 ms. Frequency is
                                            // filled from the Frequency item, so that item must
                                            // come before Phase in the property list; otherwise
                                            // frequency is still 0 and the delay is 0.
                                            offset = (float)(Math.pow(10, expMod) * value) / (360.0f * frequency);
                                        }
                                        if (Glob.simulationDisabled == false && (Glob.forceSimulation == true || (first != null && first.getHintText().toString().equals("yes"))) &&
                                                Glob.simulationEnabled == true) {
                                            if (Glob.sweepData == null) {
                                                mainSettings = Glob.settings.findByName("Main");
                                                // First run: the scale keeps the analysis start time
                                                // minus the phase delay, where the start is 0 when
                                                // Main's tail is "yes" and startAtZero is set.
                                                // offsetX keeps the frequency and zoom restarts at
                                                // 0; the next run reads these back.
                                                element.setScale((mainSettings != null && mainSettings.getTail().toString().equals("yes") && Glob.startAtZero == true
                                                            ? 0.0f : Glob.parseFloatSafe(mainSettings.getStart().toString())) - offset);
                                                element.setOffsetX(frequency);
                                                zoom = 0.0f;
                                            } else {
                                                if (frequency > 0.0f) {
                                                    float lastTime = Glob.sweepData.realValues[0][Glob.sweepData.realValues[0].length-1];
                                                    float rate = element.getOffsetX();
                                                    // Later runs: cycles counts the periods elapsed up
                                                    // to the last sample of the previous run, clamped at
                                                    // 0. Its fraction divided by the frequency is the
                                                    // time already spent in the current cycle. Example:
                                                    // offsetX 1000 and posX + lastTime - zoom = 2.25 ms
                                                    // give 2.25 cycles, so 0.25 ms.
                                                    float cycles = Math.max((element.getPosX() + (lastTime - zoom)) * rate, 0.0f);
                                                    offset = (cycles - (float)Math.floor(cycles)) / frequency;
                                                } else {
                                                    offset = 0.0f;
                                                }
                                                // The delay written is the negative of that time,
                                                // while the scale keeps it positive for the next
                                                // run.
                                                offset = -offset;
                                                element.setScale(-offset);
                                                element.setOffsetX(frequency);
                                            }
                                        }
                                        valText = Glob.formatValue(ints, offset, 8, false, false, false);
                                        expMod = 3 * ints[1] - 15;
                                        // formatValue reports the unit order in ints[1]; when
                                        // ints[0] is -1 the text is written with no exponent.
                                        if (ints[0] == -1) {
                                            paramsText.append(valText);
                                        } else {
                                            paramsText.append(valText + "E" + expMod);
                                        }
                                    } else if (Glob.simulationDisabled == false && (Glob.forceSimulation == true || (first != null && first.getHintText().toString().equals("yes"))) &&
                                                Glob.simulationEnabled == true && found.getType() != null && found.getType().toString().equals("Period")) {
                                        // Period rebuilds the whole PULSE argument list from the
                                        // collected values, so text added for earlier items is
                                        // dropped here. Initial, Pulsed, Delay and Width are
                                        // picked up only after this branch, for their own items.
                                        // They must therefore come before Period in the property
                                        // list.
                                        paramsText.delete(0, paramsText.length());
                                        value = Glob.parseDoubleSafe(found.getValue().toString());
                                        period = (float)(Math.pow(10, expMod) * value);
                                        if (Glob.sweepData == null) {
                                            mainSettings = Glob.settings.findByName("Main");
                                            element.setScale(mainSettings != null && mainSettings.getTail().toString().equals("yes") && Glob.startAtZero == true
                                                        ? 0.0f : Glob.parseFloatSafe(mainSettings.getStart().toString()));
                                            if (period == 0.0f) {
                                                element.setOffsetX(0.0f);
                                            } else {
                                                element.setOffsetX(1.0f / period);
                                            }
                                            zoom = 0.0f;
                                        } else {
                                            float lastTime = Glob.sweepData.realValues[0][Glob.sweepData.realValues[0].length-1];
                                            float rate = element.getOffsetX();
                                            float cycles = Math.max((element.getPosX() + (lastTime - zoom)) * rate, 0.0f);
                                            // offset is the time already spent in the current
                                            // period, from the same cycle count as the sine case.
                                            offset = (cycles - (float)Math.floor(cycles)) * period;
                                            // continue the pulse train from the point reached in the previous run
                                            if (offset != 0.0f) {
                                                // Example with period 1 ms, delay 0.2 ms and width
                                                // 0.3 ms: at offset 0.1 ms the delay becomes 0.1 ms.
                                                // At 0.4 ms the source is mid-pulse, so the levels
                                                // swap, the remaining 0.1 ms becomes the delay and
                                                // the width becomes 0.7 ms. At 0.7 ms the next pulse
                                                // is 0.5 ms away.
                                                if (offset < delay) {
                                                    delay -= offset;
                                                } else if (offset < (delay + pulseWidth)) {
                                                    float pulseEnd = delay + pulseWidth;
                                                    pulseWidth = period - pulseWidth;
                                                    delay = pulseEnd - offset;
                                                    float swap = initAmp;
                                                    initAmp = amplitude;
                                                    amplitude = swap;
                                                } else {
                                                    delay += period;
                                                    delay -= offset;
                                                }
                                            }
                                            element.setScale(offset);
                                            if (period == 0.0f) {
                                                element.setOffsetX(0.0f);
                                            } else {
                                                element.setOffsetX(1.0f / period);
                                            }
                                        }
                                        // Arguments follow the SPICE PULSE order V1 V2 TD TR TF PW
                                        // PER, with rise and fall times fixed at 0.
                                        paramsText.append(new StringBuilder(" ").append(Glob.toEngNotation(initAmp)).
                                                    append(" ").append(Glob.toEngNotation(amplitude)).append(" ").
                                                    append(Glob.toEngNotation(delay)).append(" 0 0 ").
                                                    append(Glob.toEngNotation(pulseWidth)).append(" ").
                                                    append(Glob.toEngNotation(period)).toString());
                                    } else {
                                        paramsText.append(found.getValue() + "E" + expMod);
                                    }
                                    if (found.getType() != null && found.getType().toString().equals("Amplitude")) {
                                        voltAmplitude = found.getValue() + "E" + expMod;
                                    } else if (found.getType() != null && found.getType().toString().equals("Phase")) {
                                        voltPhase = found.getValue() + "E" + expMod;
                                    } else if (found.getType() != null && found.getType().toString().equals("Frequency")) {
                                        value = Glob.parseDoubleSafe(found.getValue().toString());
                                        frequency = (float)(Math.pow(10, expMod) * value);
                                    }
                                    if (Glob.simulationDisabled == false && (Glob.forceSimulation == true || (first != null && first.getHintText().toString().equals("yes"))) &&
                                            Glob.simulationEnabled == true) {
                                        if (found.getType() != null && found.getType().toString().equals("Initial")) {
                                            value = Glob.parseDoubleSafe(found.getValue().toString());
                                            initAmp = (float)(Math.pow(10, expMod) * value);
                                        } else if (found.getType() != null && found.getType().toString().equals("Pulsed")) {
                                            value = Glob.parseDoubleSafe(found.getValue().toString());
                                            amplitude = (float)(Math.pow(10, expMod) * value);
                                        } else if (found.getType() != null && found.getType().toString().equals("Delay")) {
                                            value = Glob.parseDoubleSafe(found.getValue().toString());
                                            delay = (float)(Math.pow(10, expMod) * value);
                                        } else if (found.getType() != null && found.getType().toString().equals("Width")) {
                                            value = Glob.parseDoubleSafe(found.getValue().toString());
                                            pulseWidth = (float)(Math.pow(10, expMod) * value);
                                        }
                                    }
                                }
                            }
                            if (element.getType().equals("Vsin")) {
                                elementName.append(" AC " + voltAmplitude + " " + voltPhase);
                            }
                            if (paramsText.length() > 0) {
                                if (element.getType().equals("Vsin")) {
                                    elementName.append(" SIN(");
                                } else {
                                    elementName.append(" PULSE(");
                                }
                                elementName.append(paramsText.toString());
                                elementName.append(")");
                            }
                        } else if ((main.getSource() != null && main.getSource().length() > 0) ||
                                    element.getType().startsWith("Custom")) {
                            // Any param-kind property means the subcircuit file is copied and
                            // edited per instance. Without one, the definition is shared: included
                            // by file, or inlined for Custom types.
                            isParam = false;
                            itemCount = element.getProperties().size();
                            for (int i = 0; i < itemCount; i++) {
                                found = element.getProperties().get(i);
                                if (found.isParamKind()) {
                                    isParam = true;
                                    break;
                                }
                            }
                            if (isParam == false) {
                                if (element.getType().startsWith("Custom")) {
                                    found = element.findElement("subcircuit");
                                    if (found != null) {
                                        subcktText = new StringBuffer(found.getValue().toString());
                                        if (!subcktText.toString().equals("")) {
                                            // Group 2 is the first word after SUBCKT. It is
                                            // renamed with "X", the element name and the label, so
                                            // each Custom instance gets its own definition that
                                            // the instance line below refers to.
                                            startWord = Pattern.compile("^(\\s*.SUBCKT\\s*)(\\S+)",
                                                        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                                            m = startWord.matcher(subcktText.toString());
                                            if (m.find()) {
                                                subcktName = m.group(2);
                                            } else {
                                                writeLog("Circuit", "Wrong start of subcircuit in createNetlist()");
                                                subcktName = "";
                                            }
                                            subcktLine = Pattern.compile(String.format("^(\\s*.SUBCKT\\s*)(%s)",
                                                        subcktName), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                                            m = subcktLine.matcher(subcktText.toString());
                                            if (m.find()) {
                                                subcktText = new StringBuffer(m.replaceFirst(
                                                            m.group(1) + subcktName + "X" + element.getName() + element.getLabel()));
                                            } else {
                                                writeLog("Circuit", "No matching SUBCKT name in subcircuit in createNetlist()");
                                            }
                                            endWord = Pattern.compile(String.format("^(\\s*.ENDS\\s*)(%s)", subcktName),
                                                        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                                            m = endWord.matcher(subcktText.toString());
                                            if (m.find()) {
                                                subcktText = new StringBuffer(m.replaceFirst(
                                                            m.group(1) + subcktName + "X" + element.getName() + element.getLabel()));
                                            } else {
                                                writeLog("Circuit", "No matching ENDS name in subcircuit in createNetlist()");
                                            }
                                            subckts.append(subcktText.toString());
                                            subckts.append("\n");
                                            elementName.append(" ");
                                            // Must equal the renamed .SUBCKT name above, or the
                                            // instance refers to no definition.
                                            elementName.append(subcktName + "X" + element.getName() + element.getLabel());
                                            elementName.append("\n");
                                        } else {
                                            writeLog("Circuit", "Empty subcircuit in createNetlist()");
                                        }
                                    } else {
                                        writeLog("Circuit", "Error loading subcircuit in createNetlist()");
                                    }
                                } else {
                                    elementName.append(" ");
                                    elementName.append(main.getSource());
                                    elementName.append("\n");
                                    // An .INCLUDE is written once per source file, however many
                                    // elements use it.
                                    if (!subcktNames.contains(main.getSource().toString())) {
                                        subcktNames.add(0, main.getSource().toString());
                                        mainString = Glob.includeDir + "/";
                                        models.append(".INCLUDE " + mainString);
                                        models.append(main.getSource());
                                        models.append("\n");
                                    }
                                }
                            } else {
                                elementName.append(" ");
                                elementName.append(main.getSource() + "X" + element.getName() + element.getLabel());
                                elementName.append("\n");
                                file = new File(activity.getFilesDir(), main.getSource().toString());
                                // The whole file is read into memory; a missing file stops netlist
                                // creation with a message.
                                itemCount = (int)file.length();
                                fileContents = new byte[itemCount];
                                try {
                                    buf = new BufferedInputStream(new FileInputStream(file));
                                    buf.read(fileContents, 0, fileContents.length);
                                    buf.close();
                                } catch (FileNotFoundException e) {
                                    writeLog("Circuit", "FileNotFoundException in createNetlist()");
                                    return activity.getResources().getString(R.string.Error_during_reading_Subckt_file);
                                } catch (IOException e) {
                                    writeLog("Circuit", "IOException in createNetlist()");
                                    return activity.getResources().getString(R.string.Error_during_reading_Subckt_file);
                                }
                                modelText = new String(fileContents, Charset.defaultCharset());
                                itemCount = element.getProperties().size();
                                for (int i = 0; i < itemCount; i++) {
                                    found = element.getProperties().get(i);
                                    if (found.isParamKind() && found.getValue() != null &&
                                                found.getCode() != null && found.getPrefix() != null) {
                                        // Codes ending in "=" are key=value settings, and the
                                        // token right after the code is replaced. For a relay's
                                        // threshold voltage every occurrence is replaced;
                                        // otherwise only the first is.
                                        if (found.getCode().toString().endsWith("=")) {
                                            subcktLine = Pattern.compile(String.format("(%s)(\\S+)",
                                                        found.getCode()), Pattern.MULTILINE);
                                            m = subcktLine.matcher(modelText);
                                            expMod = 3 * Glob.unitOrder(found.getPrefix().toString()) - 15;
                                            valText = found.getValue() + "E" + expMod;
                                            if (m.find()) {
                                                if (element.getType().equals("Relay SPDT") && found.getType().toString().equals("Threshold voltage")) {
                                                    modelText = m.replaceAll(m.group(1) + valText);
                                                } else {
                                                    modelText = m.replaceFirst(m.group(1) + valText);
                                                }
                                            } else {
                                                writeLog("Circuit", "No matching parameter in model file in createNetlist()");
                                            }
                                        } else {
                                            // Other codes name a line start. The last
                                            // whitespace-separated token on that line is replaced,
                                            // and trailing spaces are kept. Example: code "R1" on
                                            // "R1 a b 100" with value 4.7 and order 6 gives "R1 a
                                            // b 4.7E3".
                                            subcktLine = Pattern.compile(String.format("^(\\s*%s\\b.*\\s)(\\S+)(\\s*)$",
                                                        found.getCode()), Pattern.MULTILINE);
                                            m = subcktLine.matcher(modelText);
                                            expMod = 3 * Glob.unitOrder(found.getPrefix().toString()) - 15;
                                            valText = found.getValue() + "E" + expMod;
                                            if (m.find()) {
                                                modelText = m.replaceFirst(m.group(1) + valText + m.group(3));
                                            } else {
                                                writeLog("Circuit", "No matching parameter in model file in createNetlist()");
                                            }
                                        }
                                    }
                                }
                                // Renames the definition to match the instance line written above
                                // (source + "X" + name + label), so parameter copies of one file
                                // do not collide.
                                subcktLine = Pattern.compile(new StringBuilder(".SUBCKT ").append(main.getSource().toString()).toString());
                                m = subcktLine.matcher(modelText);
                                if (m.find()) {
                                    modelText = m.replaceFirst(new StringBuilder(".SUBCKT ").append(main.getSource().toString()).
                                            append("X").append(element.getName()).append(element.getLabel()).toString());
                                } else {
                                    writeLog("Circuit", "No matching SUBCKT 1 name in subckt file in createNetlist()");
                                }
                                endWord = Pattern.compile(new StringBuilder(".ENDS ").append(main.getSource().toString()).toString());
                                m = endWord.matcher(modelText);
                                if (m.find()) {
                                    modelText = m.replaceFirst(new StringBuilder(".ENDS ").append(main.getSource().toString()).
                                            append("X").append(element.getName()).append(element.getLabel()).toString());
                                } else {
                                    writeLog("Circuit", "No matching SUBCKT 2 name in subckt file in createNetlist()");
                                }
                                subckts.append(modelText);
                                subckts.append("\n");
                            }
                        } else if (useExtra == true) {
                            elementName.append(" ");
                            elementName.append(mainString);
                            elementName.append(extraParams.toString());
                            elementName.append("\n");
                            // One .INCLUDE per model name. The line holds "/" and the name only,
                            // while the check above used filesDir/<kind>/<name>.
                            if (!modelNames.contains(mainString)) {
                                modelNames.add(0, mainString);
                                models.append(".INCLUDE ");
                                models.append("/");
                                models.append(mainString);
                                models.append("\n");
                            }
                        } else if (main.getGroup() != null && main.getGroup().length() > 0) {
                            itemCount = element.getProperties().size();
                            for (int i = 0; i < itemCount; i++) {
                                found = element.getProperties().get(i);
                                if (found.isParamKind() && found.getValue() != null &&
                                            found.getCode() != null && found.getPrefix() != null) {
                                    expMod = 3 * Glob.unitOrder(found.getPrefix().toString()) - 15;
                                    valText = found.getValue() + "E" + expMod;
                                    paramsText.append(" ").append(found.getCode().toString()).append("=").append(valText);
                                }
                            }
                            if (element.getType().equals("NPN") || element.getType().equals("PNP")) {
                                // NPN and PNP always get these junction capacitances after the
                                // user parameters.
                                paramsText.append(" cje=20p cjc=15p");
                            }
                            // Builds an inline .MODEL named MOD + name + label with the group as
                            // the model type, so each element has its own model card for its
                            // instance line.
                            elementName.append(" MOD");
                            elementName.append(element.getName() + element.getLabel());
                            elementName.append(extraParams.toString());
                            elementName.append("\n.MODEL MOD");
                            elementName.append(element.getName() + element.getLabel());
                            elementName.append(" ");
                            elementName.append(main.getGroup());
                            elementName.append(" (");
                            elementName.append(paramsText.toString());
                            elementName.append(")");
                        } else {
                            elementName.append(extraParams.toString());
                        }
                        netlist.append(elementName.append("\n").toString());
                    }
                }
            }
        }

        if ((Glob.simulationDisabled == false) && (Glob.forceSimulation == true || (first != null &&
                    first.getHintText().toString().equals("yes"))) && Glob.simulationEnabled == true) {
            // pinNum and count are now the next free node and terminal numbers.
            mainString = nodesetLines(pinNum, count);
            if (mainString == null) {
                return activity.getResources().getString(R.string.Error_during_Netlist_creation);
            }
            netlist.append(mainString);
        }

        mainSettings = Glob.settings.findByName("Main");
        if (mainSettings == null) {
            writeLog("Circuit", "Cannot read settings");
            return activity.getResources().getString(R.string.Cannot_read_Settings);
        }

        netlist.append("\n*--------------Models-------------------\n\n");
        netlist.append(models.toString());
        netlist.append("\n*--------------Subckts-------------------\n\n");
        netlist.append(subckts.toString());
        netlist.append("\n*--------------Analysis commands--------\n\n");
        if (mainSettings.getSummary() != null && mainSettings.getSummary().toString().equals("Transient")) {
            float startTime, stopTime, endTime, span, step, maxStep;
            if (mainSettings.getTail().toString().equals("yes") && Glob.startAtZero == true) {
                stopTime = Glob.fixedStopTime;
                startTime = 0.0f;
            } else {
                startTime = Glob.parseFloatSafe(mainSettings.getStart().toString());
                stopTime = Glob.parseFloatSafe(mainSettings.getStop().toString());
            }
            if (startTime >= stopTime) {
                writeLog("Circuit", "Transient start time is equaled or higher than stop time in createNetlist()");
                return activity.getResources().getString(R.string.Start_time_is_equaled_or_higher_than_stop_time);
            }
            itemCount = Glob.parseIntSafe(mainSettings.getPointCount().toString());
            if (itemCount < 20 || itemCount > 5000) {
                writeLog("Circuit", "Transient point count should be between 20 and 5000 in createNetlist()");
                return activity.getResources().getString(R.string.Point_count_should_be_between_20_and_5000);
            }
            if (Glob.simulationEnabled == true && Glob.timeStepOverride == true) {
                endTime = stopTime - startTime;
                if (Glob.forceSimulation == false && (first == null || !first.getHintText().toString().equals("yes"))) {
                    // continue from where the previous run ended
                    startTime = Glob.timeOffset;
                    // Example: start 0, stop 2 and timeOffset 4 give a window of 4 to 6, and
                    // timeOffset becomes 6 for the next run.
                    endTime = startTime + endTime;
                    Glob.timeOffset = endTime;
                } else if (Glob.sweepData != null) {
                    startTime = 0.0f;
                } else {
                    endTime = stopTime;
                }
            } else {
                endTime = stopTime;
            }
            span = endTime - startTime;
            // N points give N - 1 intervals: 0 to 1 s with 101 points is a step of 10 ms.
            itemCount--;
            step = span / itemCount;
            // The divisor is clamped to 1..1000 and written back to Glob. maxStep is the step
            // divided by it, so a 10 ms step with divisor 10 gives 1 ms.
            if (Glob.stepDivisor < 1.0f) {
                Glob.stepDivisor = 1.0f;
            }
            if (Glob.stepDivisor > 1000.0f) {
                Glob.stepDivisor = 1000.0f;
            }
            maxStep = step / Glob.stepDivisor;
            if (step == 0.0f || maxStep == 0.0f) {
                writeLog("Circuit", "Step should be above 0 in createNetlist()");
                return activity.getResources().getString(R.string.Step_should_be_above_0);
            }
            itemCount = circuitElements.size();
            for (int i = 0; i < itemCount; i++) {
                CircuitElement element = circuitElements.get(i);
                if (element.getType().equals("Vpulse")) {
                    found = element.findByName("Period");
                    if (found != null) {
                        double valTemp = Math.pow(10, 3 * Glob.unitOrder(found.getPrefix().toString())) * Math.pow(10, (-15));
                        value = Glob.parseFloatSafe(found.getValue().toString());
                        // Rejects a span longer than 100 periods of any Vpulse: with a 1 ms period
                        // the span may be at most 0.1 s. The period uses the same prefix exponent
                        // rule as the element values.
                        if (span > (value * valTemp * 100.0)) {
                            writeLog("Circuit", "Vpulse period cannot be more than 100 times lower than stop - start in createNetlist()");
                            return activity.getResources().getString(R.string.Vpulse_period_cannot_be_more_than_100_times_lower_than_stop_start);
                        }
                    }
                }
            }
            // UIC is added when Detail is "yes" or when the run continues from earlier sweep data,
            // which is the case where IC= and NODESET values come from that data.
            if ((mainSettings.getDetail() != null && mainSettings.getDetail().toString().equals("yes")) ||
                        ((Glob.forceSimulation == true || (first != null && first.getHintText().toString().equals("yes"))) &&
                         Glob.simulationEnabled == true && Glob.sweepData != null)) {
                // Arguments follow the SPICE .tran order: step, stop, start, maximum step.
                netlist.append(String.format(Locale.ROOT, ".tran %s %s %s %s UIC\n", String.valueOf(step), String.valueOf(endTime),
                            String.valueOf(startTime), String.valueOf(maxStep)));
            } else {
                netlist.append(String.format(Locale.ROOT, ".tran %s %s %s %s\n", String.valueOf(step), String.valueOf(endTime),
                            String.valueOf(startTime), String.valueOf(maxStep)));
            }
        } else if (mainSettings.getSummary() != null && mainSettings.getSummary().toString().equals("DC")) {
            float startVoltage = Glob.parseFloatSafe(mainSettings.getDcStart().toString());
            float stopVoltage = Glob.parseFloatSafe(mainSettings.getDcStop().toString());
            float stepVoltage = Glob.parseFloatSafe(mainSettings.getHint().toString());
            if (startVoltage >= stopVoltage || stepVoltage == 0.0f) {
                writeLog("Circuit", "Start voltage is higher than stop voltage or step is zero in createNetlist()");
                return activity.getResources().getString(R.string.Start_voltage_is_higher_than_stop_voltage_or_step_is_zero);
            }
            // Example: 0 to 5 V in 1 mV steps is exactly 5000 points and is accepted.
            if (((stopVoltage - startVoltage) / stepVoltage) > 5000) {
                writeLog("Circuit", "Point count (stop-start)/step is higher than 5000 in createNetlist()");
                return activity.getResources().getString(R.string.Point_count_stop_start_step_is_higher_than_5000);
            }
            ArrayList<CircuitElement> elementList = new ArrayList<>(circuitElements);
            Iterator<CircuitElement> elementIterator = elementList.iterator();
            boolean foundFirst = false;
            boolean matched = false;
            mainString = "";
            valText = "";
            while (elementIterator.hasNext()) {
                CircuitElement element = elementIterator.next();
                // Locked elements whose name starts with "V" are the candidate sources. The name
                // used is name + label, as on their element lines.
                if (element.isLocked() == true && element.getName().startsWith("V")) {
                    mainString = element.getName() + element.getLabel();
                    if (foundFirst == false) {
                        foundFirst = true;
                        valText = mainString;
                    }
                    if (mainSettings.getIdentifier().toString().equals(mainString)) {
                        matched = true;
                        break;
                    }
                }
            }
            elementList.clear();
            // fall back to the first voltage source when none is selected
            if (mainSettings.getIdentifier().toString().equals("") || matched == false) {
                // The chosen source is written back through setSignal.
                mainSettings.setSignal(valText);
                mainString = valText;
            }
            if (mainString.equals("")) {
                writeLog("Circuit", "No voltage source for DC analysis in createNetlist()");
                return activity.getResources().getString(R.string.No_voltage_source_for_DC_analysis);
            }
            netlist.append(String.format(Locale.ROOT, ".dc %s %s %s %s\n", mainString, String.valueOf(startVoltage), String.valueOf(stopVoltage),
                        String.valueOf(stepVoltage)));
        } else {
            float startFrequency = Glob.parseFloatSafe(mainSettings.getAcStart().toString());
            float stopFrequency = Glob.parseFloatSafe(mainSettings.getPath().toString());
            itemCount = Glob.parseIntSafe(mainSettings.getAlias().toString());
            if (startFrequency >= stopFrequency || itemCount < 1 || itemCount > 10000) {
                writeLog("Circuit", "Start is higher than stop or point count is outside the range <1, 10000> in createNetlist()");
                return activity.getResources().getString(R.string.Start_frequency_is_higher_than_stop_or_point_count_is_outside_the_range_1_10000);
            }
            if (mainSettings.getRuleName().toString().equals("DEC")) {
                // Example: 1 Hz to 1 MHz is 6 decades, so 1000 points gives 6000 and passes, while
                // 2000 would not.
                if ((float)Math.log10(stopFrequency / startFrequency) * itemCount > 10000.0f) {
                    writeLog("Circuit", "Point count * decade count is higher than 10000 in createNetlist()");
                    return activity.getResources().getString(R.string.Point_count_decade_count_is_higher_than_10000);
                }
            } else if (mainSettings.getRuleName().toString().equals("OCT")
                        && (float)(Math.log10(stopFrequency / startFrequency) / Math.log10(2)) * itemCount > 10000.0f) {
                writeLog("Circuit", "Point count * octave count is higher than 10000 in createNetlist()");
                return activity.getResources().getString(R.string.Point_count_octave_count_is_higher_than_10000);
            }
            netlist.append(String.format(Locale.ROOT, ".ac %s %d %s %s\n", mainSettings.getRuleName(), itemCount, String.valueOf(startFrequency),
                        String.valueOf(stopFrequency)));
        }

        mainString = "";
        if (Glob.integrationMethod != null && Glob.integrationMethod.equals("Gear")) {
            mainString = " method=Gear";
        } else if (first != null && first.getLabelText().toString().equals("yes")) {
            mainString = " method=Gear";
        }
        valText = "";
        if (Glob.asciiRawFile == true) {
            valText = " filetype=ascii";
        }
        rshuntText = "";
        // rshunt and rseries are written only with ASCII raw files.
        if (Glob.asciiRawFile == true && Glob.useRshunt == true) {
            rshuntText = String.format(Locale.ROOT, " rshunt=%s", String.valueOf(Glob.rshunt));
        }
        rseriesText = "";
        if (Glob.asciiRawFile == true && Glob.useRseries == true) {
            rseriesText = String.format(Locale.ROOT, " rseries=%s", String.valueOf(Glob.rseries));
        }
        netlist.append(String.format(Locale.ROOT, ".options abstol=%s reltol=%s vntol=%s trtol=%s itl4=%s gmin=%s" +
                    "%s%s%s%s\n", String.valueOf(Glob.absTol), String.valueOf(Glob.relTol), String.valueOf(Glob.vnTol),
                    String.valueOf(Glob.trTol), String.valueOf(Glob.itl4), String.valueOf(Glob.gmin), mainString, valText,
                    rshuntText, rseriesText));

        if (Glob.simulationDisabled == false && (Glob.forceSimulation == true || (first != null &&
                    first.getHintText().toString().equals("yes"))) && Glob.simulationEnabled == true && Glob.sweepData != null) {
            count3 = 0;
            itemCount = components.size();
            for (int i = 0; i < itemCount; i++) {
                found = components.get(i);
                if (found.isVdiff() == true) {
                    count3++;
                }
            }
            // The last count3 expressions, one per Vdiff component, are left out, so those signals
            // must sit at the end of the list. Every remaining V(...) node is preset to its final
            // value from the previous run.
            count = Glob.sweepData.signalCount - count3;
            mainString = "";
            for (int i = 0; i < count; i++) {
                if (Glob.sweepData.expressions[i].startsWith("V(")) {
                    offset = Glob.sweepData.realValues[i][Glob.sweepData.realValues[0].length-1];
                    mainString = mainString + " ";
                    mainString = mainString + Glob.sweepData.expressions[i];
                    mainString = mainString + "=";
                    mainString = mainString + String.valueOf(offset);
                }
            }
            netlist.append(String.format(Locale.ROOT, ".NODESET %s\n", mainString));
            // Cleared so the previous run's data shapes only this netlist.
            Glob.sweepData = null;
        }

        netlist.append("\n\n.END\n");
        file = new File(activity.getFilesDir(), netlistName);
        boolean written = true;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // getBytes encodes with the platform default charset.
            out.write(netlist.toString().getBytes());
        } catch (IOException e) {
            written = false;
        }
        // close is tried even after a failed write; a failure in either step returns the error
        // message.
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            written = false;
        }
        if (written == false) {
            writeLog("Circuit", "Failed to write Netlist in createNetlist()");
            return activity.getResources().getString(R.string.Failed_to_write_Netlist);
        }
        return null;
    }

    public enum Destination {TO_LIBRARY, TO_CIRCUIT}
}
