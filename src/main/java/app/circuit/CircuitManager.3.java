package app.circuit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.sellemex.electricpuzzles.MainActivity;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

public class CircuitManager {

    public MainActivity activity;
    public CircleView overlay;
    public BoardLayout layout;
    public BoardLayout getLayout() {return layout;}
    public ElementView background;
    public ComponentView firstComponent;
    public List<ComponentView> components;
    public List<CircuitElement> circuitElements;
    public List<CircuitElement> wires, wires2, elements, deletedElements;
    //  undo slots: current one and the newest one
    public int currentSlot, gridHeight;

    public enum Destination {TO_LIBRARY, TO_CIRCUIT}

    public StringBuffer textBuffer;
    public Paint linePaint, wirePaint, wirePaint2, selectPaint;

    public class ElementView extends View {
        public Paint paint;

        public ElementView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(Glob.backgroundColor);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(0, 0, 0, 0, paint);
        }
    }

    public void setMessage(String message) {
        // The contents are replaced in place, so holders of textBuffer see the new message.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(message);
    }

    //  ======================  find the longest period of the sine and pulse sources in the circuit ==========
    public float getMaxTimeStep() {
        float maxFreq = 0;
        for (CircuitElement elem : circuitElements) {
            if (elem.getType().equals("Vsin")) {
                //  sinusoidal voltage source
                ComponentView comp = elem.findByName("Frequency");
                if ( (comp != null) && (comp.prefix != null) && (comp.suffix != null) ) {
                    // The suffix unit order times 3, minus 15, gives the decimal exponent; unit
                    // order 6 with prefix "2" gives 2 * 10^3 = 2000 Hz, a period of 0.0005 s.
                    int order = Glob.unitOrder(comp.suffix.toString()) * 3 - 15;
                    double val = Glob.parseDoubleSafe(comp.prefix.toString());
                    float tmppp = (float)(val * (Math.pow(10.0, order)));
                    // Zero or negative frequencies are skipped, so 1 / tmppp never divides by
                    // zero.
                    if (tmppp > 0) {
                        tmppp = 1 / tmppp;
                        if (tmppp > maxFreq)
                            maxFreq = tmppp;
                    }
                }
            } else if (elem.getType().equals("Vpulse")) {
                //  pulse voltage source
                ComponentView comp = elem.findByName("Period");
                if ( (comp != null) && (comp.prefix != null) && (comp.suffix != null) ) {
                    int order = Glob.unitOrder(comp.suffix.toString()) * 3 - 15;
                    double val = Glob.parseDoubleSafe(comp.prefix.toString());
                    // A Period value is already a time and is compared as it is.
                    float tmppp = (float)(val * (Math.pow(10.0, order)));
                    if (tmppp > maxFreq)
                        maxFreq = tmppp;
                }
            }
        }
        // Longest period in seconds, or 0 when no source has a usable value.
        return maxFreq;
    }

    //  move to the next undo slot, dropping the slots that can no longer be redone, and save the circuit there
    public void advanceSlot() {
        // Slot numbers run from 1 to Glob.maxSlots and wrap back to 1, so with maxSlots 10 and
        // gridHeight 10 the next save overwrites slot 1.
        if (currentSlot == gridHeight) {
            if (gridHeight >= Glob.maxSlots)
                gridHeight = 1;
            else
                gridHeight += 1;
            currentSlot = gridHeight;
        } else if (currentSlot < gridHeight) {
            // After an undo, every slot newer than currentSlot is deleted so it can no longer be
            // redone.
            for (int tmp = currentSlot + 1; tmp <= gridHeight; tmp++) {
                File file2 = new File(Glob.slotDir, Glob.slotPrefix + tmp);
                if (file2.exists())
                    file2.delete();
            }
            currentSlot += 1;
            gridHeight = currentSlot;
        } else {
            // Here currentSlot is above gridHeight, which happens once numbering has wrapped, so
            // redo slots lie both above currentSlot and from 1 to gridHeight.
            for (int tmp = currentSlot + 1; tmp <= Glob.maxSlots; tmp++) {
                File file2 = new File(Glob.slotDir, Glob.slotPrefix + tmp);
                if (file2.exists())
                    file2.delete();
            }
            for (int tmp = 1; tmp <= gridHeight; tmp++) {
                File file2 = new File(Glob.slotDir, Glob.slotPrefix + tmp);
                if (file2.exists())
                    file2.delete();
            }
            if (currentSlot >= Glob.maxSlots)
                currentSlot = 1;
            else
                currentSlot += 1;
            gridHeight = currentSlot;
        }
        // Every branch leaves gridHeight equal to currentSlot, so the save always lands in the
        // current slot.
        File file = new File(Glob.slotDir, Glob.slotPrefix + gridHeight);
        Glob.currentSlotName = Glob.slotPrefix + gridHeight;
        saveFile2(file, true);
    }

    public void resizeCanvas() {
        float maxWidth = Glob.viewport.getWidth();
        int gridWidth = (int) Math.ceil( (Math.abs(Glob.offsetX) + maxWidth) / Glob.gridSize );
        float maxHeight = Glob.viewport.getHeight();
        int boardHeight = (int) Math.ceil( (Math.abs(Glob.offsetY) + maxHeight) / Glob.gridSize );

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = gridWidth;
        params.height = boardHeight;
        layout.setLayoutParams(params);

        params = Glob.canvas.getLayoutParams();
        // The canvas is never made smaller than the viewport.
        params.width = Math.max(gridWidth, Glob.viewport.getWidth());
        params.height = Math.max(boardHeight,  Glob.viewport.getHeight());
        Glob.canvas.setLayoutParams(params);

        Glob.canvas.invalidate();
    }

    public void clearSelection() {
        if ( (wires2 != null) || (mode == PageState.PAGE_IDLE) ) {
            for (CircuitElement el : circuitElements)
                wires2.remove(el);
            wires2.clear();
        }
    }

    //  compute a range of values of a given parameter found anywhere on a circuit board
    public final float[] getRange(ComponentView cView, SweepData pData) {
        float[] result = new float[2];
        if (cView.isPhase()) {
            //  range for phases
            result[0] = pData.minPhase;
            result[1] = pData.maxPhase;
        } else if (cView.isInputType()) {
            //  range for currents
            result[0] = pData.minCurrent;
            result[1] = pData.maxCurrent;
        } else {
            //  range for voltages
            result[0] = pData.minVoltage;
            result[1] = pData.maxVoltage;
        }
        //  make sure a non-zero range exists
        if (result[0] == result[1]) {
            if (result[0] == 0) {
                result[0] = -1;
                result[1] = 1;
            } else {
                result[0] = result[0] - Math.abs(result[0] / 2);
                result[1] = result[1] + Math.abs(result[1] / 2);
            }
        }
        return result;
    }

    //  compress a folder into a file
    public boolean zipDirectory(String srcFolder, String destZipFile) {
        boolean result = false;
        ZipOutputStream zip = null;
        FileOutputStream fileWriter = null;
        File src = new File(srcFolder);
        // When the source is not a directory, false is returned and no zip file is created.
        if (!src.isDirectory())
            return false;
        try {
            fileWriter             = new FileOutputStream(destZipFile);
            zip     = new ZipOutputStream(new BufferedOutputStream(fileWriter));
            boolean zipped = zipFolder("", src, zip);
            zip.close();
            fileWriter.close();
            // True only when zipFolder reports success and both streams have closed without an
            // exception.
            result = zipped;
        } catch (Exception e) {
            writeLog("Circuit", "Exception in zipFile()");
        }
        return result;
    }

    //  text that is being split into tokens
    public String circuitName;

    public final String unitFor(String type) {
        String result = "";
        // "none" is treated as "notype"; an unknown type also gives an empty unit.
        if (type.equals("none") || type.equals("notype"))
            type = "notype";

        if (type.equals("notype"))
            result = "";  // typical for sweeps and DC analysis results
        else if (type.equals("time"))
            result = "s";  // time
        else if (type.equals("frequency"))
            result = "Hz";  // frequency
        else if (type.equals("voltage"))
            result = "V";  // voltage
        else if (type.equals("current"))
            result =  "A";  // current

        return result;
    }

    //  take the next token from circuitName and return it (null if only whitespace is left)
    public final String nextToken() {
        StringBuffer buffer = new StringBuffer();
        int braces; // count of unfinished braces (in current token)

        // Scanning always starts at index 0, because each call replaces circuitName with the text
        // left after the token.
        int curpos = 0;
        while (curpos < circuitName.length()) {
            if (Character.isWhitespace(circuitName.charAt(curpos)))
                curpos++;
            else
                break;
        }
        if (curpos == circuitName.length() - 1)
            //  end of string reached with only whites found
            return null;
        braces = 0;
        // Commas inside parentheses stay in the token, so "v(a,b)" is returned whole.
        while (curpos < circuitName.length()) {
            char cChar = circuitName.charAt(curpos);
            if (Character.isWhitespace(cChar))
                //  end of token is here
                break;
            else if (cChar == '(')
                braces +=1;  // more unfinished braces
            else if (cChar == ')')
                braces -= 1;  // may be in the following token
            else if ((cChar == ',') && (braces < 1))
                //  end of value here
                break;
            buffer.append(cChar);
            curpos += 1;
        }
        // Whitespace and commas after the token are skipped, so the next call starts at the next
        // token.
        while (curpos < circuitName.length()) {
            if (Character.isWhitespace(circuitName.charAt(curpos)) || circuitName.charAt(curpos) == ',')
                curpos += 1;
            else
                break;
        }
        if (curpos == circuitName.length() - 1)
            //  end of string reached with only whites found
            circuitName = "";
        else
            circuitName = circuitName.substring(curpos);

        // An empty result tells callers that no token was left.
        return buffer.toString();
    }

    //  read a .raw file from disk
    public final SweepData loadRawFile(String tmpFileName) {
        SweepData result;
        File file = new File(activity.getFilesDir(), tmpFileName);
        if (!file.exists())
            return null;
        try {
            FileReader fReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fReader);
            String line;
            int numOfVars = 0;
            int numOfPoints = 0;
            result = null;

            // The counts from "No. Variables" and "No. Points" must come before "Variables:",
            // because SweepData is sized from them when that line is met.
            while ( (line = reader.readLine()) != null ) {
                if (line.toLowerCase(Locale.ROOT).startsWith("title:")) {
                    //  not used
                } else if (line.toLowerCase(Locale.ROOT).startsWith("date:")) {
                    //  not used
                } else if (line.toLowerCase(Locale.ROOT).startsWith("plotname:")) {
                    //  not used
                } else if (line.toLowerCase(Locale.ROOT).startsWith("flags:")) {
                    // circuitName serves as the tokenizer input for nextToken.
                    circuitName = line;
                    circuitName = removeFirstWord(circuitName);
                    while (true) {
                        String token_ = nextToken();
                        // An empty token ends the flag list; only "real" and "complex" are
                        // accepted.
                        if (token_.length() > 0) {
                            if (token_.toLowerCase(Locale.ROOT).equals("real")) {
                                Glob.dataType = Glob.REAL;
                            } else if (token_.toLowerCase(Locale.ROOT).equals("complex")) {
                                Glob.dataType = Glob.COMPLEX;
                            } else {
                                writeLog("Circuit", "Error: bad var line, unknown flag " + token_);
                                reader.close();
                                return null;
                            }
                        } else
                            break;
                    }
                } else if (line.toLowerCase(Locale.ROOT).startsWith("no. variables:")) {
                    circuitName = line;
                    circuitName = removeFirstWord(circuitName);
                    // Two words are dropped here, "No." and "Variables:", leaving only the count.
                    circuitName = removeFirstWord(circuitName);
                    String token_ = circuitName;
                    numOfVars = Glob.parseIntSafe(token_.trim());
                    // A zero count aborts the read, since no plot storage can be built from it.
                    if (numOfVars == 0) {
                        writeLog("Circuit", "Zero number of variables in rawRead()");
                        reader.close();
                        return null;
                    }
                } else if (line.toLowerCase(Locale.ROOT).startsWith("no. points:")) {
                    circuitName = line;
                    circuitName = removeFirstWord(circuitName);
                    circuitName = removeFirstWord(circuitName);
                    String token_ = circuitName;
                    numOfPoints = Glob.parseIntSafe(token_.trim());
                    if (numOfPoints == 0) {
                        writeLog("Circuit", "Zero number of points in rawRead()");
                        reader.close();
                        return null;
                    }
                } else if (line.toLowerCase(Locale.ROOT).startsWith("dimensions:")) {
                    //  not used
                } else if (line.toLowerCase(Locale.ROOT).startsWith("command:")) {
                    //  not used
                } else if (line.toLowerCase(Locale.ROOT).startsWith("option:")) {
                    //  not used
                } else if (line.toLowerCase(Locale.ROOT).startsWith("variables:")) {
                    //  create data storage for plots
                    result = new SweepData(numOfVars, numOfPoints);
                    circuitName = line;
                    circuitName = removeFirstWord(circuitName);
                    // The first variable may sit on the line after "Variables:" when nothing
                    // follows the header word.
                    if (circuitName.length() < 1) {
                        line = reader.readLine();
                        circuitName = line;
                    }
                    for (int counter=0; counter<numOfVars; counter++) {
                        if (counter != 0) {
                            line = reader.readLine();
                            circuitName = line;
                        }
                        // The first token is the variable index and is discarded; the second is
                        // the name and the third is its type.
                        String token_ = nextToken();
                        token_ = nextToken();
                        if (token_.length() > 0) {
                            // A variable named "sweep" is stored as "voltage".
                            if (token_.equals("sweep"))
                                token_ = "voltage";
                            result.expressions[counter] = token_;
                            token_ = nextToken();
                            if (token_.length() > 0) {
                                result.names[counter] = unitFor(token_);
                                // Any further tokens on the variable line are consumed and
                                // ignored.
                                while ( (token_ = nextToken()).length() > 0 )
                                    ;
                                // With filterOutput, "v(out)" becomes "V(out)" and "i(r1)" becomes
                                // "r1#branch".
                                if ( (Glob.filterOutput) && (result.expressions[counter].trim().startsWith("v(")) )
                                    result.expressions[counter] = "V" + result.expressions[counter].trim().substring(1);
                                else if ( (Glob.filterOutput) && (result.expressions[counter].trim().startsWith("i(")) )
                                    result.expressions[counter] = result.expressions[counter].trim().substring(2, result.expressions[counter].trim().length()-1) + "#branch";
                            } else {
                                writeLog("Circuit", "Error: bad var line " + line);
                                reader.close();
                                return null;
                            }
                        } else {
                            writeLog("Circuit", "Error: bad var line " + line);
                            reader.close();
                            return null;
                        }
                    }
                } else if (line.toLowerCase(Locale.ROOT).startsWith("values:")) {
                    // A Values section before any Variables line has no storage to fill, so the
                    // file is rejected.
                    if (result == null) {
                        writeLog("Circuit", "Error: bad plot file (pdata == null)");
                        reader.close();
                        return null;
                    }
                    //  step through points in a sweep
                    for (int counter_1=0; counter_1<numOfPoints; counter_1++) {
                        //  step through variables in this sweep point
                        for (int counter_2=0; counter_2<numOfVars; counter_2++) {
                            line = reader.readLine();
                            circuitName = line;
                            if (counter_2 == 0)
                                //  remove mPoint index here
                                circuitName = removeFirstWord(line);
                            circuitName = circuitName.trim();
                            float tmp_real, tmp_imag;
                            // Glob.dataType is set only by a Flags line and is not reset here, so
                            // a file without one is read with the type left by an earlier file.
                            if (Glob.dataType == Glob.REAL) {
                                //  plain value without imaginary part
                                try {
                                    tmp_real = Float.parseFloat(circuitName);
                                    tmp_imag = 0;
                                } catch (NumberFormatException e) {
                                    writeLog("Circuit", "Error in REAL number reading: bad var line " + line);
                                    reader.close();
                                    return null;
                                }
                            } else {
                                //  complex value
                                String[] tmp2 = circuitName.split(",");
                                try {
                                    tmp_real = Float.parseFloat(tmp2[0].trim());
                                    tmp_imag = Float.parseFloat(tmp2[1].trim());
                                } catch (NumberFormatException e) {
                                    writeLog("Circuit", "Error in COMPLEX number reading: bad var line " + line);
                                    reader.close();
                                    return null;
                                }
                            }
                            result.realValues[counter_2][counter_1] = tmp_real;
                            result.imagValues[counter_2][counter_1] = tmp_imag;
                        }
                    }
                } else {
                    // Any other line with text after its first word stops the read with null.
                    String token_ = line;
                    circuitName = line;
                    circuitName = removeFirstWord(circuitName);
                    token_ = circuitName;
                    if (token_.length() > 0) {
                        writeLog("Circuit", "Error: strange line in rawfile - " + token_);
                        reader.close();
                        return null;
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            writeLog("Circuit", "Error: IOException in rawRead()");
            return null;
        }
        // Null when the file has no Variables line.
        return result;
    }

    public enum PageState {PAGE_IDLE, PAGE_SELECTION, PAGE_WIRE, PAGE_DRAG_START, PAGE_DRAG, PAGE_DRAG_SUB}
    public PageState mode;   //  selection, move, resize

    public final void runSimulation() {
        // The simulation runs off the UI thread; its results and status are handed back only
        // through Glob fields.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // A non-null result means output was obtained without starting the local process.
                String simOutput = createNetlist3(Glob.SIM_KEY);
                if (simOutput != null) {
                    //  output is already available
                    Glob.rawOutput = simOutput;
                    Glob.hasRawOutput = true;
                    Glob.needsNetlist = false;
                } else {

                    //  prepare to run the local ngspice binary
                    ApplicationInfo ai = null;
                    try {
                        ai = activity.getApplicationContext().getPackageManager().getApplicationInfo("com.sellemex.electricpuzzles", PackageManager.GET_SHARED_LIBRARY_FILES);
                    } catch (PackageManager.NameNotFoundException ex) {
                        //  fall back to the files directory
                    }
                    // If the package lookup fails, the binary is looked for in the files
                    // directory.
                    String nativeLibraryDir = (ai != null) ? ai.nativeLibraryDir : activity.getFilesDir().getPath();
                    String command = nativeLibraryDir + "/libngspice.so";
                    String filesDir = activity.getFilesDir().getPath();
                    try {
                        // ngspice reads netlist.tmp and writes raw results to rawfile.tmp, both in
                        // the files directory.
                        ProcessBuilder processBuilder = new ProcessBuilder(command, "-r", filesDir + "/rawfile.tmp", filesDir + "/netlist.tmp");
                        processBuilder.directory(new File(filesDir));
                        // Error output is merged into standard output, so the single reader below
                        // drains both streams.
                        processBuilder.redirectErrorStream(true);
                        // simStatus is 1 while the process runs and -1 once it has ended or
                        // failed.
                        Glob.simStatus = 1;
                        Glob.simProcess = processBuilder.start();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(Glob.simProcess.getInputStream()));
                        String line;
                        int counter = 0;
                        int doNotPrint = 0;
                        Glob.simLog.delete(0, Glob.simLog.length());

                        while ((line = reader.readLine()) != null) {
                            //  filter some ngspice output lines (especially during transient analysis)
                            if ( (counter > 0 || !line.startsWith("Note: can")) && line.length() != 0) {
                                if ( Glob.filterOutput ) {
                                    // With filterOutput, lines from "Initial Transient Solution"
                                    // on are hidden until a line starting with "Warning" or
                                    // "doAnalyses" turns printing back on.
                                    if (line.startsWith("Initial Transient Solution")) {
                                        doNotPrint = 1;   //  stop printing
                                    } else if ((line.startsWith("Warning")) || (line.startsWith("doAnalyses"))) {
                                        doNotPrint = 0;
                                    }
                                    if (doNotPrint == 0)
                                        Glob.simLog.append(line + "\n");
                                } else {
                                    Glob.simLog.append(line + "\n");
                                }
                            }
                            counter++;
                        }
                        // The stream ends when the process closes it; waitFor then waits for the
                        // exit itself.
                        Glob.simProcess.waitFor();
                        reader.close();
                    } catch (IOException | InterruptedException e) {
                        // A failed start or read ends in the same simDone and simStatus state as a
                        // normal finish.
                        Glob.simDone = true;
                        Glob.simStatus = -1;
                        return;
                    }
                    Glob.simDone = true;
                    Glob.simStatus = -1;
                }
            }
        });
    }
}
