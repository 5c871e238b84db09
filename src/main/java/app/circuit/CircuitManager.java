package app.circuit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CircuitManager {
    public List<ComponentView> components;
    public List<CircuitElement> elements;
    public List<CircuitElement> pages;
    public List<CircuitElement> wires;
    public List<CircuitElement> wires2;
    public List<CircuitElement> deletedElements;
    public HashMap<GridPoint, BoardView> pinViews;
    public float zoom;
    public float offsetX;
    public float offsetY;
    public ComponentView firstComponent;
    public ComponentView clipboardElement;
    public StringBuffer directoryPath;
    public StringBuffer fileName;
    public String circuitName;
    public StringBuffer textBuffer;
    public int slotIndex;
    public int gridHeight;
    public boolean dirty;
    public PageState pageState;
    public Paint gridPaint;
    public Paint linePaint;
    public Paint fillPaint;
    public Paint wirePaint;
    public Paint wirePaint2;
    public Paint selectPaint;
    public BoardLayout layout;
    public CircleView overlay;
    public CanvasView canvasView;
    public ElementView background;
    public ComponentView alternateSettings;
    public MainActivity activity;
    public FirebaseAnalytics analytics;

    public CircuitManager(MainActivity activity) {
        this.activity=activity;

        components=new ArrayList<ComponentView>();
        elements = new ArrayList<CircuitElement>();
        pages = new ArrayList<CircuitElement>();
        wires = new ArrayList<CircuitElement>();
        wires2 = new ArrayList<CircuitElement>();
        deletedElements = new ArrayList<CircuitElement>();
        pinViews = new HashMap<GridPoint, BoardView>();

        clipboardElement=null;
        directoryPath = new StringBuffer();
        fileName = new StringBuffer();

        textBuffer = new StringBuffer();

        slotIndex=0;
        gridHeight=0;
        dirty=false;
        offsetX=0F;
        offsetY=0F;

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.parseColor("#ccdddddd"));
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0F);
        linePaint.setColor(Color.parseColor("#22333333"));
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(Color.parseColor("#ff090909"));
        fillPaint.setStrokeWidth(0F);
        wirePaint = new Paint();
        wirePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        wirePaint.setColor(Color.parseColor("#ff040728"));
        wirePaint.setStrokeWidth(0F);
        wirePaint2 = new Paint();
        wirePaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        wirePaint2.setColor(Color.parseColor("#ff222222"));
        wirePaint2.setStrokeWidth(0F);
        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectPaint.setColor(Color.parseColor("#ff111148"));
        selectPaint.setStrokeWidth(0F);

        layout = new BoardLayout(activity);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        // The board is a fixed 10000 by 10000 pixels. With child clipping off, children drawn
        // outside their bounds stay visible.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(10000, 10000);
        layout.setLayoutParams(layoutParams);
        background = new ElementView(activity);
        // Views are added in drawing order: background at the bottom, then the overlay, with
        // canvasView on top.
        layout.addView(background);
        overlay = new CircleView(activity);
        layout.addView(overlay);
        canvasView = new CanvasView(activity);
        layout.addView(canvasView);

        // Recreate the clipboard directory.
        if (Glob.isInternalDirWritable(this.activity, Glob.clipboardDirName)) {
            // Deleting first drops anything left by an earlier instance. A failed delete is only
            // logged, and mkdirs is still tried.
            File file = new File(this.activity.getFilesDir(), Glob.clipboardDirName);
            boolean result = Glob.deleteRecursively(file);
            if (!result) this.writeLog("Circuit", "Error deleting internal directory in deleteClipboardDirectory()");
            result = file.mkdirs();
            if (!result) this.writeLog("Circuit", "Error creating internal directory in deleteClipboardDirectory()");
        } else {
            this.writeLog("Circuit", "Error creating internal directory in deleteClipboardDirectory()");
        }

        analytics = FirebaseAnalytics.getInstance(activity);
    }

    public void loadFile(String directory, String fileName, boolean isNew, boolean quatschReset) {
        // With quatschReset set, the current components, pages and slot files are kept, and the
        // loaded elements are added to them.
        if (!quatschReset) {
            firstComponent=null;
            alternateSettings=null;
            components.clear();
            // All 21 entries of Glob.slotUsage are cleared.
            for (int i=0; i<21; i++)
                Glob.slotUsage[i]=0;
            clearSelection();

            refresh(false, false);

            // Delete existing pages.
            if (pages.size() > 0) {
                // The loop runs over a snapshot, so it stays valid even if removeElement changes
                // pages. The list is cleared afterwards in any case.
                ArrayList<CircuitElement> list = new ArrayList<CircuitElement>(pages);
                for (Iterator<CircuitElement> iterator = list.iterator(); iterator.hasNext(); ) {
                    CircuitElement page = iterator.next();
                    removeElement(page);
                }
                pages.clear();
            }

            // Delete the numbered slot files.
            for (int m=1; m<=Glob.maxSlots; m++) {
                // Locale.ROOT keeps the digits ASCII whatever the device locale. Slots run from 1
                // to maxSlots inclusive, so the first name is the prefix followed by "1".
                String fileName2 = String.format(Locale.ROOT, "%s%d", Glob.slotFilePrefix, m);

                // Delete the slot file if it exists.
                File file = new File(Glob.slotDir, fileName2);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        // This check runs after the current circuit has already been cleared, so a null name
        // leaves an empty board (unless quatschReset is set).
        if (fileName==null) {
            Toast.makeText(activity,activity.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
            writeLog("Circuit", "Null filename in loadFileToCircuit()");
            return;
        }
        File file;

        try {
            file = new File(directory, fileName);
        }
        catch (NullPointerException e) {
            Toast.makeText(activity,activity.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
            writeLog("Circuit", "NullPointerException in loadFileToCircuit()");
            return;
        }

        // Create a new circuit directory.
        boolean checkFlag = true;
        // The circuit directory, including its Pictures subfolder, is wiped and recreated on every
        // load, zipped or not. Each step runs only if the previous one succeeded, and any failure
        // aborts the load before the file is read.
        if (Glob.isInternalDirWritable(this.activity, Glob.circuitDirName)) {
            File file2 = new File(this.activity.getFilesDir(), Glob.circuitDirName);
            boolean result2 = Glob.deleteRecursively(file2);
            if (!result2) {
                this.writeLog("Circuit", "Error deleting internal directory in createCircuitDirectory()");
                checkFlag = false;
            } else {
                result2 = file2.mkdirs();
                if (!result2) {
                    this.writeLog("Circuit", "Error creating circuit directory in createCircuitDirectory()");
                    checkFlag = false;
                } else {
                    file2 = new File(file2, "/Pictures");
                    result2 = file2.mkdirs();
                    if (!result2) {
                        this.writeLog("Circuit", "Error creating picture directory in createCircuitDirectory()");
                        checkFlag = false;
                    }
                }
            }
        } else {
            this.writeLog("Circuit", "Error creating internal directory in createCircuitDirectory()");
            checkFlag = false;
        }

        if (!checkFlag) {
            Toast.makeText(activity,activity.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
            writeLog("Circuit", "Error of createCircuitDirectory() in loadFileToCircuit()");
            return;
        }

        // Is the file a zip file? Read its first 32-bit integer and compare it with the zip signatures.
        int isZipFlag = 0;
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            int magic = raf.readInt();
            // readInt reads big-endian, so these are the ZIP signatures "PK" followed by 3 4
            // (local file header), 5 6 (empty archive) or 7 8 (spanned archive). A file shorter
            // than four bytes throws EOFException, leaves the flag at 0 and is read as a plain
            // circuit file.
            isZipFlag = (magic == 0x504b0304 || magic == 0x504b0506 || magic == 0x504b0708) ? 1 : 0;
        } catch (IOException e) {
            Glob.circuit.writeLog("Glob", "IOException in isZip()");
        }

        // It is a zip file. Unzip the file into the circuit directory first.
        if (isZipFlag != 0) {
            boolean checkFlag2 = true;
            File archive = new File(directory, fileName);
            String filePath = Glob.circuitDirName;
            File unzippedFile = new File(this.activity.getFilesDir(), filePath);

            try {
                final int BUFFER = 1024;
                BufferedOutputStream dest;
                FileInputStream fileStream = new FileInputStream(archive);
                ZipInputStream zipStream = new ZipInputStream(fileStream);
                BufferedInputStream sourceStream = new BufferedInputStream(zipStream);
                ZipEntry entry;
                while ((entry = zipStream.getNextEntry()) != null) {
                    String path = unzippedFile.toString() + "/" + entry.getName();

                    // Skip entries that would end up outside the circuit directory.
                    if (!new File(path).getCanonicalPath().startsWith(unzippedFile.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    // Handle directories.
                    if (entry.isDirectory()) {
                        File file2 = new File(path);
                        if (!file2.isDirectory()) {
                            file2.mkdirs();
                        }
                        continue;
                    }

                    // This is a file. Unzip the file.
                    int count;
                    byte[] data = new byte[BUFFER];
                    FileOutputStream fileOutputStream = new FileOutputStream(path);
                    dest = new BufferedOutputStream(fileOutputStream);
                    // A read returns -1 at the end of the current entry, not the end of the
                    // archive. The next getNextEntry continues with the following entry.
                    while ((count = sourceStream.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }
                    zipStream.closeEntry();

                    // Close the output streams.
                    dest.close();
                    fileOutputStream.close();
                }
                zipStream.close();
            } catch (Exception e) {
                this.writeLog("Circuit", "Error unzipping file in unzipCircuit()");
                checkFlag2 = false;
            }

            if (!checkFlag2) {
                Toast.makeText(activity,activity.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
                writeLog("Circuit", "Error unzipping file in loadFileToCircuit()");
                return;
            }

            // From here on the circuit file extracted from the archive is loaded, not the archive
            // itself.
            file = new File(new File(this.activity.getFilesDir(), Glob.circuitDirName).toString() + "/" + Glob.circuitFileName);
        }

        InputStream is=null;
        boolean result=false;

        try {
            is=new FileInputStream(file);
            // The flag is reset before each load so a value left from an earlier load cannot pick
            // the wrong error message.
            Glob.unknownElementFound=false;
            result = loadElements2(is, Destination.TO_CIRCUIT);
            if (!result) {
                if (Glob.unknownElementFound) {
                    Toast toast=Toast.makeText(activity,activity.getResources().getString(R.string.Error_An_unknown_element_please_upgrade_the_app_to_the_latest_version),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    writeLog("Circuit", "Error of loadElements() in loadFileToCircuit(): An unknown element");
                } else {
                    Toast.makeText(activity,activity.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
                    writeLog("Circuit", "Error of loadElements() in loadFileToCircuit()");
                }
            }
        }
        catch (FileNotFoundException e) {
            Toast.makeText(activity,activity.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
            writeLog("Circuit", "FileNotFoundException in loadFileToCircuit()");
        }

        if (is!=null) {
            try {
                is.close();
            }
            catch (IOException e) {
                writeLog("Circuit", "Error closing stream in loadFileToCircuit()");
            }
        }

        // A reset load, or any failed load, stops here. File name, slot and theme stay as they
        // were, and overlays are raised only when the load succeeded.
        if (!result || quatschReset) {
            if (result) {
                bringOverlaysToFront();
            }
            return;
        }

        // Only a successful, non-reset load reaches this point and resets the slot state for the
        // new file.
        this.gridHeight=0;
        this.slotIndex=0;
        setFileName(fileName);
        setMessage(directory);
        // The slot is advanced once after a successful load, and again below if the theme is
        // applied.
        advanceSlot();

        Glob.resetFlag=false;

        // Store the circuit filename as the circuit's name.
        setCircuitName(fileName);

        registerLoadedFile(fileName, isNew);

        // Is the Theme setting set to be applied when circuits are opened?
        // It is never applied to the sample circuit.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        String key = "Apply Theme when opening circuits";
        String sval = preferences.getString(key, "no");
        // The theme applies only if the preference is "yes", the current template is not "Book",
        // and the file is not the default file in the default directory. Both must match for a
        // file to count as the sample.
        if (sval.equals("yes") && !Glob.currentTemplate.equals("Book")
                && (!directory.equals(Glob.defaultDir) || !fileName.equals(Glob.defaultFileName))) {
            key = "Theme";
            sval = PreferenceManager.getDefaultSharedPreferences(this.activity).getString(key, "White");

            String color = "#ff000000";
            String borderColor = "#ffbbbbbb";
            String theme;

            // White themes get white text and dark grey borders. Black themes keep black text and
            // light grey borders. Any unrecognised value, including the default "White", falls
            // through to "Settings".
            if (sval.equals("White (no label borders)")) {
                theme = "Settings-white-no-borders";
                color = "#ffffffff";
                borderColor = "#ff555555";
            } else if (sval.equals("Black")) {
                theme = "Settings-black";
            } else if (sval.equals("Black (no label borders)")) {
                theme = "Settings-black-no-borders";
            } else {
                theme = "Settings";
                color = "#ffffffff";
                borderColor = "#ff555555";
            }

            // Update all labels and symbols on the pages with the theme colors.
            for (CircuitElement circuitElement : pages) {
                for (ComponentView componentView : circuitElement.elements) {
                    // Update the border color of text labels.
                    if (componentView != null && componentView.isFilled() && !componentView.isRelevantType()) {
                        int parsedColor = Color.parseColor(borderColor);
                        componentView.setAnnotation(borderColor);
                        componentView.pinIndex = parsedColor;
                    }

                    // Update the text color of text labels and annotations.
                    if (componentView != null && componentView.isFilled()) {
                        int parsedColor = Color.parseColor(color);
                        componentView.setTooltip(color);
                        componentView.fillColor = parsedColor;
                    }
                }
            }

            // Keep the current properties of the Settings element.
            String bodyColor = "";
            String podColor = "";
            String labelColor = "";
            String annotation = "";
            String scope2 = "";
            String origin = "";
            String path = "";
            String reference = "";
            String identifier = "";
            String detail = "";
            String alias = "";
            String ruleName = "";
            String signal = "";
            String version = "";
            String tail = "";
            String hintText = "";
            String labelText = "";
            String variant = "";
            String fillColor = "";
            String hint = "";
            String extra = "";
            String displayName = "";
            String highlightColor = "";
            String lane = "";
            String tag = "";
            String sizeText = "";
            String levelText = "";
            String colorSpec = "";

            CircuitElement settingsElement = Glob.settingsElement;
            if (settingsElement != null) {
                ComponentView componentView = settingsElement.findByName("Main");
                if (componentView != null) {
                    // The local names do not match the fields they read. Each value is written
                    // back below through the setter of the same field it came from (e.g. ruleName
                    // into setRuleName via version), so the two lists must stay paired.
                    labelColor = componentView.label.toString();
                    bodyColor = componentView.description.toString();
                    origin = componentView.origin.toString();
                    scope2 = componentView.scope2.toString();
                    podColor = componentView.scope.toString();
                    reference = componentView.reference.toString();
                    identifier = componentView.identifier.toString();
                    detail = componentView.detail.toString();
                    ruleName = componentView.hint.toString();
                    signal = componentView.signal.toString();
                    annotation = componentView.summary.toString();
                    path = componentView.path.toString();
                    alias = componentView.alias.toString();
                    version = componentView.ruleName.toString();
                    tail = componentView.version.toString();
                    hintText = componentView.tail.toString();
                    labelText = componentView.hintText.toString();
                    variant = componentView.labelText.toString();
                    fillColor = componentView.variant.toString();
                    hint = componentView.fillColorName.toString();
                    extra = componentView.extra.toString();
                    displayName = componentView.displayName.toString();
                    highlightColor = componentView.highlightColorName.toString();
                    lane = componentView.lane.toString();
                    tag = componentView.tag.toString();
                    sizeText = componentView.sizeText.toString();
                    levelText = componentView.levelText.toString();
                    colorSpec = componentView.colorSpec.toString();
                }
            } else {
                writeLog("Circuit", "Warning: Properties variable does not exist in resetProperties()");
            }

            // Replace the settings element with the one of the chosen theme.
            Glob.settingsElement = null;

            PartType partType = Glob.partTypes.get(theme);
            // The theme's part type is renamed to "Settings" before loading, so the new element
            // keeps that name whichever theme key was chosen.
            partType.name.delete(0, partType.name.length());
            partType.name.append("Settings");
            Glob.settingsElement = new CircuitElement(activity, "Settings");
            Glob.settingsElement.loadPageData(partType, true);
            // The fresh element takes the saved values. Some are also parsed into Glob fields so
            // the globals match the restored text.
            ComponentView componentView = Glob.settingsElement.findByName("Main");
            componentView.setLabel(labelColor);
            componentView.setDescription(bodyColor);
            componentView.setOrigin(origin);
            componentView.setScope2(scope2);
            componentView.setScope(podColor);
            componentView.setReference(reference);
            componentView.setIdentifier(identifier);
            componentView.setDetail(detail);
            componentView.setHint(ruleName);
            componentView.setSignal(signal);
            componentView.setSummary(annotation);
            componentView.setPath(path);
            componentView.setAlias(alias);
            componentView.setRuleName(version);
            componentView.setVersion(tail);
            componentView.setTail(hintText);
            componentView.setHintText(labelText);
            componentView.setLabelText(variant);
            componentView.setVariant(fillColor);
            // Only the exact string "yes" enables the variant; an empty or other value disables
            // it.
            if (fillColor.equals("yes")) {
                Glob.variantEnabled = true;
            } else {
                Glob.variantEnabled = false;
            }
            componentView.setFillColorName(hint);
            Glob.fillColorValue = Glob.parseFloatSafe(hint);
            componentView.setExtra(extra);
            Glob.extraValue = Glob.parseFloatSafe(extra);
            componentView.setDisplayName(displayName);
            Glob.displayValue = Glob.parseFloatSafe(displayName);
            componentView.setHighlightColorName(highlightColor);
            Glob.highlightValue = Glob.parseFloatSafe(highlightColor);
            componentView.setLane(lane);
            Glob.laneValue = Glob.parseFloatSafe(lane);
            componentView.setTag(tag);
            Glob.tagValue = Glob.parseFloatSafe(tag);
            componentView.setSizeText(sizeText);
            componentView.setLevelText(levelText);
            componentView.setColorSpec(colorSpec);
            Glob.colorSpecIndex = Glob.parseIntSafe(colorSpec);

            // Update the theme of all pages.
            for (CircuitElement circuitElement : pages) {
                circuitElement.insertElement(null, false, true, true);
            }

            // Update the pin colors.
            for (Map.Entry<GridPoint, BoardView> entry : Glob.circuit.pinViews.entrySet()) {
                BoardView boardView = entry.getValue();
                if (Glob.colorOverride) {
                    boardView.paint.setColor(Glob.overrideColor);
                } else {
                    boardView.paint.setColor(Glob.normalColor);
                }
                boardView.view.invalidate();
            }

            // Redraw the board.
            layout.invalidate();

            // The slot advances a second time here, after the theme change.
            advanceSlot();
        }

        bringOverlaysToFront();
    }

    /**
     * Splits wires wherever they pass through a pin of the element. If the element is itself a
     * wire, it also splits that wire at every pin it crosses. Returns true if any split happened.
     */
    public boolean findCrossings(CircuitElement element) {
        ArrayList<CircuitElement> wireStack = new ArrayList<CircuitElement>();

        // Find if and where the element's pins cross wires.
        boolean found=false;
        List<CircuitElement> otherWires;
        otherWires = new ArrayList<CircuitElement>();
        GridPoint point=new GridPoint();
        // The same GridPoint is reused for each pin. It is overwritten before every scan.
        for (int j=0; j<element.pinCount; j++) {
            point.gridX=element.getPinX(j);
            point.gridY=element.getPinPosY2(j);

            // Splitting changes the list of pages, so the scan restarts after each split.
            boolean crossingFound;
            do {
                crossingFound=false;

                for (Iterator<CircuitElement> iterator = pages.iterator(); iterator.hasNext(); ) {
                    CircuitElement cel2 = iterator.next();
                    // Ignore elements that are not wires and the base element.
                    if (!cel2.isWireMode() || cel2 == element || cel2.findSegmentHit(point) == 0) {
                        continue;
                    }

                    // We found a wire that crosses this pin. Split it into two segments.
                    splitWire(cel2, point);
                    found=true;
                    crossingFound=true;
                    break;
                }
            } while (crossingFound);
        }

        if (!element.isWireMode()) {
            return found;
        }

        // Split the wire, and the wires resulting from splits, at every pin it overlaps.
        wireStack.add(0, element);
        boolean split;
        do {
            split = false;

            for (Map.Entry<GridPoint, BoardView> entry : pinViews.entrySet()) {
                BoardView pin = entry.getValue();

                if (otherWires != null) {
                    otherWires.clear();
                }
                Iterator<CircuitElement> wireIterator = wireStack.iterator();
                while (wireIterator.hasNext()) {
                    CircuitElement cel2 = wireIterator.next();

                    if (cel2.findSegmentHit(pin.anchor) == 0) {
                        continue;
                    }

                    // This wire overlaps the pin. Replace it by the split wires.
                    wireStack.remove(cel2);
                    otherWires = splitWire(cel2, pin.anchor);
                    for (CircuitElement newWire : otherWires) {
                        wireStack.add(0, newWire);
                    }
                    found = true;
                    split = true;
                    break;
                }

                if (split) {
                    break;
                }
            }
        } while (split);

        Glob.dumpCircuitState("findCrossections");

        return found;
    }

    public void setTitle2(String title) {
        this.activity.getActionBar().setTitle(title);
    }

    public String getFileName() {
        return this.fileName.toString();
    }

    public void setFileName(String fileName) {
        this.fileName.delete(0, this.fileName.length());
        this.fileName.append(fileName);
    }

    public void setCircuitName(String fileName) {
        this.directoryPath.delete(0, this.directoryPath.length());
        this.directoryPath.append(fileName);
    }

    /**
     * Drops everything up to the first whitespace, then the whitespace run after it. For example,
     * "abc  def" gives "def", "abc" and "abc   " give "", and "  abc def" gives "abc def", because
     * a leading space ends an empty first word. An empty string gives "".
     */
    public final String removeFirstWord(String string){
        int i=0;
        while (i<string.length()){
            if (Character.isWhitespace(string.charAt(i))){
                break;
            }
            i++;
        }
        while (i<string.length()){
            if (!Character.isWhitespace(string.charAt(i))){
                break;
            }
            i++;
        }
        if (i>=string.length()) {
            return "";
        }
        return string.substring(i);
    }

    public void ensureActivity() {
        if (activity == null) {
            // throw null raises a NullPointerException when no activity is set.
            throw null;
        }
    }

    public void verifyActivity() {
        if (activity == null) {
            // throw null raises a NullPointerException when no activity is set.
            throw null;
        }
    }

    // Sets the menu mode from the selected elements and the clipboard.
    public void updateSelectionMode() {
        ComponentView clipboard = this.clipboardElement;
        // Mode 1 or 3 means one selected element of a listed type, with or without a clipboard.
        // Mode 2 or 4 means one element of any other type or with a null type name. Mode 5 means
        // several elements, and mode 0 none.
        if (wires.size() == 1) {
            String typeName = wires.get(0).getTypeName();
            // Type names are compared exactly and case-sensitively, so a new type must be added
            // here by its exact name.
            if (typeName != null && (typeName.equals("Wire") || typeName.equals("Resistor") || typeName.equals("Switch SPST")
                    || typeName.equals("Open push-button") || typeName.equals("Closed push-button") || typeName.equals("Diode")
                    || typeName.equals("Zener diode") || typeName.equals("LED diode") || typeName.equals("Crossover")
                    || typeName.equals("Capacitor") || typeName.equals("Polarized capacitor") || typeName.equals("Inductor")
                    || typeName.equals("VDC") || typeName.equals("Vsin") || typeName.equals("Vpulse") || typeName.equals("IDC")
                    || typeName.equals("DC motor") || typeName.equals("Crossover 2") || typeName.equals("Speaker") || typeName.equals("Lamp")
                    || typeName.equals("NOT gate") || typeName.equals("AND gate") || typeName.equals("NAND gate") || typeName.equals("OR gate")
                    || typeName.equals("NOR gate") || typeName.equals("XOR gate") || typeName.equals("XNOR gate") || typeName.equals("SR latch")
                    || typeName.equals("D flip-flop") || typeName.equals("T flip-flop") || typeName.equals("JK flip-flop")
                    || typeName.equals("Custom 2-pin") || typeName.equals("Custom 2-pin 2") || typeName.equals("Custom 2-pin 3")
                    || typeName.equals("Custom diagonal"))) {
                if (clipboard != null) {
                    Glob.selectionMode = 1;
                } else {
                    Glob.selectionMode = 3;
                }
            } else if (clipboard != null) {
                Glob.selectionMode = 2;
            } else {
                Glob.selectionMode = 4;
            }
        } else if (wires.size() > 1) {
            Glob.selectionMode = 5;
        } else {
            Glob.selectionMode = 0;
        }
    }

    public class ElementView extends View {
        public Paint paint;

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
    }

    public class CircleView extends View {
        public Paint paint;
        public float radius;

        public CircleView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(Glob.defaultColor);
            radius = 0F;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(0, 0, radius, paint);
        }
    }

    public class CanvasView extends View {
        public Paint paint;
        public float radius;

        public CanvasView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(Glob.defaultColor);
            radius = 0F;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(0, 0, radius, paint);
        }
    }

    public enum Destination {
        TO_LIBRARY,
        TO_CIRCUIT
    }

    public enum PageState {
        PAGE_IDLE,
        PAGE_SELECTION,
        PAGE_WIRE,
        PAGE_DRAG_START,
        PAGE_DRAG,
        PAGE_DRAG_SUB
    }
}
