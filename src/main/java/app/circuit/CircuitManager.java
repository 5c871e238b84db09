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
import android.graphics.Bitmap;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.ViewGroup;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.zip.ZipOutputStream;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import java.util.zip.ZipException;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import android.os.Bundle;
import app.util.StringHelper;
import java.util.Scanner;
import android.graphics.Path;
import android.view.MotionEvent;

public class CircuitManager {
    public List<CircuitPart> components;
    public List<CircuitElement> elements;
    public List<CircuitElement> circuitElements;
    public List<CircuitElement> selectedElements;
    public List<CircuitElement> draggedElements;
    public List<CircuitElement> deletedElements;
    public HashMap<GridPoint, Junction> pinViews;
    public float timeOrigin;
    public float crosshairX;
    public float crosshairY;
    public CircuitPart cursor1Part;
    public CircuitPart selectedPart;
    public StringBuffer circuitNameBuffer;
    public StringBuffer fileName;
    public String circuitName;
    public StringBuffer directory;
    public int currentSlot;
    public int lastSavedSlot;
    public boolean crosshairVisible;
    public PageState mode;
    public Paint crosshairPaint;
    public Paint gridLinePaint;
    public Paint cellPaint;
    public Paint altCellPaint;
    public Paint lightCellPaint;
    public Paint lightAltCellPaint;
    public BoardLayout layout;
    public CircleView overlay;
    public CanvasView canvasView;
    public ElementView background;
    public CircuitPart cursor2Part;
    public MainActivity activity;
    public FirebaseAnalytics analytics;
    public float sweepStart;
    public String rawLine;    // text left for the raw-file tokenizer (nextToken)

    public CircuitManager(MainActivity activity) {
        this.activity=activity;

        components=new ArrayList<CircuitPart>();
        elements = new ArrayList<CircuitElement>();
        circuitElements = new ArrayList<CircuitElement>();
        selectedElements = new ArrayList<CircuitElement>();
        draggedElements = new ArrayList<CircuitElement>();
        deletedElements = new ArrayList<CircuitElement>();
        pinViews = new HashMap<GridPoint, Junction>();

        selectedPart=null;
        circuitNameBuffer = new StringBuffer();
        fileName = new StringBuffer();

        directory = new StringBuffer();

        currentSlot=0;
        lastSavedSlot=0;
        crosshairVisible=false;
        crosshairX=0F;
        crosshairY=0F;

        crosshairPaint = new Paint();
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setColor(Color.parseColor("#ccdddddd"));
        gridLinePaint = new Paint();
        gridLinePaint.setStyle(Paint.Style.STROKE);
        gridLinePaint.setStrokeWidth(0F);
        gridLinePaint.setColor(Color.parseColor("#22333333"));
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cellPaint.setColor(Color.parseColor("#ff090909"));
        cellPaint.setStrokeWidth(0F);
        altCellPaint = new Paint();
        altCellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        altCellPaint.setColor(Color.parseColor("#ff040728"));
        altCellPaint.setStrokeWidth(0F);
        lightCellPaint = new Paint();
        lightCellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightCellPaint.setColor(Color.parseColor("#ff222222"));
        lightCellPaint.setStrokeWidth(0F);
        lightAltCellPaint = new Paint();
        lightAltCellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightAltCellPaint.setColor(Color.parseColor("#ff111148"));
        lightAltCellPaint.setStrokeWidth(0F);

        layout = new BoardLayout(activity);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        // The board is a fixed 10000 by 10000 pixels. With child clipping off, children drawn
        // outside their bounds stay visible.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(10000, 10000);
        layout.setLayoutParams(layoutParams);
        // A dragged element stays on this board.
        AppState.gridLimit = layoutParams.width;
        background = new ElementView(activity);
        // Views are added in drawing order: background at the bottom, then the overlay, with
        // canvasView on top.
        layout.addView(background);
        overlay = new CircleView(activity);
        layout.addView(overlay);
        canvasView = new CanvasView(activity);
        layout.addView(canvasView);

        // Recreate the clipboard directory.
        if (AppState.isInternalDirWritable(this.activity, AppState.tempClipboardSuffix)) {
            // Deleting first drops anything left by an earlier instance. A failed delete is only
            // logged, and mkdirs is still tried.
            File file = new File(this.activity.getFilesDir(), AppState.tempClipboardSuffix);
            boolean result = AppState.deleteRecursively(file);
            if (!result) this.writeLog("Circuit", "Error deleting internal directory in deleteClipboardDirectory()");
            result = file.mkdirs();
            if (!result) this.writeLog("Circuit", "Error creating internal directory in deleteClipboardDirectory()");
        } else {
            this.writeLog("Circuit", "Error creating internal directory in deleteClipboardDirectory()");
        }

        analytics = FirebaseAnalytics.getInstance(activity);
    }

    public void loadFile(String directory, String fileName, boolean readComponentLabel, boolean keepCurrent) {
        // With keepCurrent set, the current components, pages and slot files are kept, and the
        // loaded elements are added to them.
        if (!keepCurrent) {
            cursor1Part=null;
            cursor2Part=null;
            components.clear();
            // All 21 entries of AppState.usedPlotColors are cleared.
            for (int i=0; i<21; i++)
                AppState.usedPlotColors[i]=0;
            clearDraggedElements();

            refresh(false, false);

            // Delete existing pages.
            if (circuitElements.size() > 0) {
                // The loop runs over a snapshot, so it stays valid even if removeElement changes
                // pages. The list is cleared afterwards in any case.
                ArrayList<CircuitElement> list = new ArrayList<CircuitElement>(circuitElements);
                for (Iterator<CircuitElement> iterator = list.iterator(); iterator.hasNext(); ) {
                    CircuitElement page = iterator.next();
                    removeElement(page);
                }
                circuitElements.clear();
            }

            // Delete the numbered slot files.
            for (int m=1; m<=AppState.maxUndoCount; m++) {
                // Locale.ROOT keeps the digits ASCII whatever the device locale. Slots run from 1
                // to maxSlots inclusive, so the first name is the prefix followed by "1".
                String slotFileName = String.format(Locale.ROOT, "%s%d", AppState.undoPrefix, m);

                // Delete the slot file if it exists.
                File file = new File(AppState.undoDir, slotFileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        // This check runs after the current circuit has already been cleared, so a null name
        // leaves an empty board (unless keepCurrent is set).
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
        if (AppState.isInternalDirWritable(this.activity, AppState.tempCircuitSuffix)) {
            File dir = new File(this.activity.getFilesDir(), AppState.tempCircuitSuffix);
            boolean success = AppState.deleteRecursively(dir);
            if (!success) {
                this.writeLog("Circuit", "Error deleting internal directory in createCircuitDirectory()");
                checkFlag = false;
            } else {
                success = dir.mkdirs();
                if (!success) {
                    this.writeLog("Circuit", "Error creating circuit directory in createCircuitDirectory()");
                    checkFlag = false;
                } else {
                    dir = new File(dir, "/Pictures");
                    success = dir.mkdirs();
                    if (!success) {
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
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            int magic = raf.readInt();
            // readInt reads big-endian, so these are the ZIP signatures "PK" followed by 3 4
            // (local file header), 5 6 (empty archive) or 7 8 (spanned archive). A file shorter
            // than four bytes throws EOFException, leaves the flag at 0 and is read as a plain
            // circuit file.
            isZipFlag = (magic == 0x504b0304 || magic == 0x504b0506 || magic == 0x504b0708) ? 1 : 0;
        } catch (IOException e) {
            AppState.circuitManager.writeLog("Glob", "IOException in isZip()");
        }

        // It is a zip file. Unzip the file into the circuit directory first.
        if (isZipFlag != 0) {
            boolean unzipped = true;
            File archive = new File(directory, fileName);
            String filePath = AppState.tempCircuitSuffix;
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
                        File dir = new File(path);
                        if (!dir.isDirectory()) {
                            dir.mkdirs();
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
                unzipped = false;
            }

            if (!unzipped) {
                Toast.makeText(activity,activity.getResources().getString(R.string.Error_loading_file),Toast.LENGTH_SHORT).show();
                writeLog("Circuit", "Error unzipping file in loadFileToCircuit()");
                return;
            }

            // From here on the circuit file extracted from the archive is loaded, not the archive
            // itself.
            file = new File(new File(this.activity.getFilesDir(), AppState.tempCircuitSuffix).toString() + "/" + AppState.circuitFileName);
        }

        InputStream is=null;
        boolean result=false;

        try {
            is=new FileInputStream(file);
            // The flag is reset before each load so a value left from an earlier load cannot pick
            // the wrong error message.
            AppState.unknownElementFound=false;
            result = loadElements(is, Destination.TO_CIRCUIT);
            if (!result) {
                if (AppState.unknownElementFound) {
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

        // A keepCurrent load, or any failed load, stops here. File name, slot and theme stay as they
        // were, and overlays are raised only when the load succeeded.
        if (!result || keepCurrent) {
            if (result) {
                bringOverlaysToFront();
            }
            return;
        }

        // Only a successful load without keepCurrent reaches this point and resets the slot state
        // for the new file.
        this.lastSavedSlot=0;
        this.currentSlot=0;
        setFileName(fileName);
        setDirectory(directory);
        // The slot is advanced once after a successful load, and again below if the theme is
        // applied.
        advanceSlot();

        AppState.resetFlag=false;

        // Store the circuit filename as the circuit's name.
        setCircuitName(fileName);

        updateTitle(fileName, readComponentLabel);

        // Is the Theme setting set to be applied when circuits are opened?
        // It is never applied to the sample circuit.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        String key = "Apply Theme when opening circuits";
        String sval = preferences.getString(key, "no");
        // The theme applies only if the preference is "yes", the current template is not "Book",
        // and the file is not the default file in the default directory. Both must match for a
        // file to count as the sample.
        if (sval.equals("yes") && !AppState.modeName.equals("Book")
                && (!directory.equals(AppState.internalDirPath) || !fileName.equals(AppState.internalFileName))) {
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
            for (CircuitElement circuitElement : circuitElements) {
                for (CircuitPart part : circuitElement.elements) {
                    // Update the border color of text labels.
                    if (part != null && part.isFilled() && !part.isRelevantType()) {
                        int parsedColor = Color.parseColor(borderColor);
                        part.setForegroundColor(borderColor);
                        part.foreColor = parsedColor;
                    }

                    // Update the text color of text labels and annotations.
                    if (part != null && part.isFilled()) {
                        int parsedColor = Color.parseColor(color);
                        part.setBackgroundColor(color);
                        part.fillColor = parsedColor;
                    }
                }
            }

            // Keep the current properties of the Settings element.
            String description = "";
            String scope = "";
            String label = "";
            String summary = "";
            String scope2 = "";
            String origin = "";
            String path = "";
            String reference = "";
            String identifier = "";
            String detail = "";
            String alias = "";
            String hint = "";
            String signal = "";
            String ruleName = "";
            String version = "";
            String tail = "";
            String hintText = "";
            String labelText = "";
            String variant = "";
            String fillColorName = "";
            String extra = "";
            String displayName = "";
            String highlightColorName = "";
            String lane = "";
            String tag = "";
            String sizeText = "";
            String levelText = "";
            String colorSpec = "";

            CircuitElement settingsElement = AppState.settingsElement;
            if (settingsElement != null) {
                CircuitPart main = settingsElement.findByName("Main");
                if (main != null) {
                    // Each value is written back below through the setter of the same field it
                    // came from, so the two lists must stay paired.
                    label = main.label.toString();
                    description = main.description.toString();
                    origin = main.transStart.toString();
                    scope2 = main.transStop.toString();
                    scope = main.transPointCount.toString();
                    reference = main.transInitCond.toString();
                    identifier = main.dcStart.toString();
                    detail = main.denotation.toString();
                    hint = main.dcStep.toString();
                    signal = main.dcSrc.toString();
                    summary = main.acStart.toString();
                    path = main.acStop.toString();
                    alias = main.acPointCount.toString();
                    ruleName = main.acType.toString();
                    version = main.analysis.toString();
                    tail = main.autoTime.toString();
                    hintText = main.forcePreserve.toString();
                    labelText = main.forceGear.toString();
                    variant = main.showGrid.toString();
                    fillColorName = main.lineWidth.toString();
                    extra = main.graphLineWidth.toString();
                    displayName = main.minSize.toString();
                    highlightColorName = main.maxSize.toString();
                    lane = main.boxMargins.toString();
                    tag = main.textboxMargins.toString();
                    sizeText = main.showPins.toString();
                    levelText = main.iecSymbols.toString();
                    colorSpec = main.precision.toString();
                }
            } else {
                writeLog("Circuit", "Warning: Properties variable does not exist in resetProperties()");
            }

            // Replace the settings element with the one of the chosen theme.
            AppState.settingsElement = null;

            PartType partType = AppState.partTypes.get(theme);
            // The theme's part type is renamed to "Settings" before loading, so the new element
            // keeps that name whichever theme key was chosen.
            partType.name.delete(0, partType.name.length());
            partType.name.append("Settings");
            AppState.settingsElement = new CircuitElement(activity, "Settings");
            AppState.settingsElement.loadPageData(partType, true);
            // The fresh element takes the saved values. Some are also parsed into AppState fields
            // so the globals match the restored text.
            CircuitPart main = AppState.settingsElement.findByName("Main");
            main.setLabel(label);
            main.setDescription(description);
            main.setTransStart(origin);
            main.setTransStop(scope2);
            main.setTransPointCount(scope);
            main.setTransInitCond(reference);
            main.setDcStart(identifier);
            main.setDenotation(detail);
            main.setDcStep(hint);
            main.setDcSrc(signal);
            main.setAcStart(summary);
            main.setAcStop(path);
            main.setAcPointCount(alias);
            main.setAcType(ruleName);
            main.setAnalysis(version);
            main.setAutoTime(tail);
            main.setForcePreserve(hintText);
            main.setForceGear(labelText);
            main.setShowGrid(variant);
            // Only the exact string "yes" enables the variant; an empty or other value disables
            // it.
            if (variant.equals("yes")) {
                AppState.variantEnabled = true;
            } else {
                AppState.variantEnabled = false;
            }
            main.setLineWidth(fillColorName);
            AppState.lineStroke = AppState.parseFloatSafe(fillColorName);
            main.setGraphLineWidth(extra);
            AppState.traceWidth = AppState.parseFloatSafe(extra);
            main.setMinSize(displayName);
            AppState.minSize = AppState.parseFloatSafe(displayName);
            main.setMaxSize(highlightColorName);
            AppState.arrowSize = AppState.parseFloatSafe(highlightColorName);
            main.setBoxMargins(lane);
            AppState.strokeWidth = AppState.parseFloatSafe(lane);
            main.setTextboxMargins(tag);
            AppState.textboxStrokeWidth = AppState.parseFloatSafe(tag);
            main.setShowPins(sizeText);
            main.setIecSymbols(levelText);
            main.setPrecision(colorSpec);
            AppState.significantDigits = AppState.parseIntSafe(colorSpec);

            // Update the theme of all pages.
            for (CircuitElement circuitElement : circuitElements) {
                circuitElement.updateLabelsAndBounds(null, false, true, true);
            }

            // Update the pin colors.
            for (Map.Entry<GridPoint, Junction> entry : AppState.circuitManager.pinViews.entrySet()) {
                Junction junction = entry.getValue();
                if (AppState.useCustomColor) {
                    junction.paint.setColor(AppState.customColor);
                } else {
                    junction.paint.setColor(AppState.defaultColor);
                }
                junction.view.invalidate();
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
            point.gridY=element.getPinPosY(j);

            // Splitting changes the list of pages, so the scan restarts after each split.
            boolean crossingFound;
            do {
                crossingFound=false;

                for (Iterator<CircuitElement> iterator = circuitElements.iterator(); iterator.hasNext(); ) {
                    CircuitElement wire = iterator.next();
                    // Ignore elements that are not wires and the base element.
                    if (!wire.isWireMode() || wire == element || wire.findSegmentHit(point) == 0) {
                        continue;
                    }

                    // We found a wire that crosses this pin. Split it into two segments.
                    splitWire(wire, point);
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

            for (Map.Entry<GridPoint, Junction> entry : pinViews.entrySet()) {
                Junction pin = entry.getValue();

                if (otherWires != null) {
                    otherWires.clear();
                }
                Iterator<CircuitElement> wireIterator = wireStack.iterator();
                while (wireIterator.hasNext()) {
                    CircuitElement wire = wireIterator.next();

                    if (wire.findSegmentHit(pin.anchor) == 0) {
                        continue;
                    }

                    // This wire overlaps the pin. Replace it by the split wires.
                    wireStack.remove(wire);
                    otherWires = splitWire(wire, pin.anchor);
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

        AppState.dumpCircuitState("findCrossections");

        return found;
    }

    // One step of a move, as on a drop: registers the element's pins again and splits the wires
    // they lie on. Returns whether a wire was split.
    public boolean resolveElement(CircuitElement element) {
        element.registerPins();
        return findCrossings(element);
    }

    // Ends a move once no element changes any more.
    public void calculateCircuit() {
        bringOverlaysToFront();
    }

    public void setTitle(String title) {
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
        this.circuitNameBuffer.delete(0, this.circuitNameBuffer.length());
        this.circuitNameBuffer.append(fileName);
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

    // Sets the menu mode from the selected elements and the selected part.
    public void updateSelectionMode() {
        CircuitPart selectedPart = this.selectedPart;
        // Mode 1 or 3 means one selected element of a listed type, with or without a selected
        // part. Mode 2 or 4 means one element of any other type or with a null type name. Mode 5
        // means several elements, and mode 0 none.
        if (selectedElements.size() == 1) {
            String typeName = selectedElements.get(0).getType();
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
                if (selectedPart != null) {
                    AppState.selectionMode = 1;
                } else {
                    AppState.selectionMode = 3;
                }
            } else if (selectedPart != null) {
                AppState.selectionMode = 2;
            } else {
                AppState.selectionMode = 4;
            }
        } else if (selectedElements.size() > 1) {
            AppState.selectionMode = 5;
        } else {
            AppState.selectionMode = 0;
        }
    }

    public class ElementView extends View {
        public Paint paint;

        public ElementView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(AppState.normalColor);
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
            paint.setColor(AppState.normalColor);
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
            paint.setColor(AppState.normalColor);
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

	public boolean simulateAndPlot() {

		// stop the simulation when it runs too long or its output grows too large
		if (AppState.tickCount > 0) {
			// The limits are checked every 30 ticks: over 4000 ticks, a raw file above 400000000
			// bytes, or under 30000000 bytes of free space.
			AppState.tickCount = AppState.tickCount + 1;
			if (AppState.tickCount % 30 == 0) {
				File rawFile = new File(activity.getFilesDir(), AppState.rawFileName);
				long availableSpace = activity.getFilesDir().getFreeSpace();
				if (AppState.tickCount > 4000 || rawFile.length() > 400000000L || availableSpace < 30000000L) {
					Process process = AppState.process;
					if (process != null) process.destroy();
					if (AppState.tickCount > 4000) {
						AppState.errorMessage = activity.getResources().getString(R.string.Timeout_exceeded);
					} else {
						// The raw file is removed only for the size or space limit. A timeout
						// keeps it.
						if (rawFile.exists()) rawFile.delete();
						AppState.errorMessage = activity.getResources().getString(R.string.Maximum_file_size_exceeded);
					}

					// -1 keeps the limit check off until tickCount is set positive again.
					AppState.tickCount = -1;
					AppState.simulationRunning = false;
					AppState.showError = true;
					return true;
				}
			}
		}

		if (AppState.simulationRunning && AppState.stepReady) {
			int[] digitsInts = new int[2];
			// Cleared at once so that later calls do nothing until this step sets stepReady back.
			AppState.stepReady = false;

			AppState.stepCounter = AppState.stepCounter + 1;

			CircuitPart main = AppState.settingsElement.findByName("Main");

			/* check that all components are real if there is DC or Transient */
			for (CircuitPart part : components) {
				String numberMode = part.getNumType().toString();
				if (!numberMode.equals("Real") && (main.getAnalysis().toString().equals("DC")
						|| main.getAnalysis().toString().equals("Transient"))) {

					writeLog("Circuit", "Error of number type in simulateAndPlot()");

					AppState.errorMessage = activity.getResources()
							.getString(R.string.In_DC_and_Transient_analyses_the_numbers_should_be_Real);

					AppState.simulationRunning = false;
					AppState.showError = true;
					return true;
				}
			}

			// A new run starts only after the previous one finished, its plot was drawn, and
			// either its results were processed or a reset is pending.
			if ((AppState.resetPending || AppState.resultsProcessed) && AppState.plotDone && AppState.simulationFinished) {
				if (AppState.resetPending) {
					AppState.lastSweep = null;
					if (!AppState.stopping && !AppState.restartRequired) {

						// In append mode the current plot is kept as lastSweep. Vsin and Vpulse
						// sources get back the offset and start time stored after the previous
						// run.
						if ((AppState.appendSweeps || main != null && main.getForcePreserve().toString().equals("yes"))
								&& AppState.iterative) {
							if (AppState.sweepData != null) {
								AppState.lastSweep = new SweepData(AppState.sweepData.signalCount, AppState.sweepData.pointCount);

								for (int i = 0; i < AppState.sweepData.signalCount; i++) {
									AppState.lastSweep.expressions[i] = AppState.sweepData.expressions[i];
									AppState.lastSweep.names[i] = AppState.sweepData.names[i];
									AppState.lastSweep.realValues[i] = copyArray(AppState.sweepData.realValues[i]);
									AppState.lastSweep.imagValues[i] = copyArray(AppState.sweepData.imagValues[i]);
								}

								for (CircuitElement circuitElement : circuitElements) {
									if (circuitElement != null && (circuitElement.getType().equals("Vsin")
											|| circuitElement.getType().equals("Vpulse"))) {
										circuitElement.setOffsetX(circuitElement.getOffsetY());
										circuitElement.setPosX(circuitElement.getPosY());
									}
								}
							}
						}

						if (AppState.currentData != null) {
							AppState.startValue = AppState.currentData.realValues[0][0];
						} else {
							float[][] values = AppState.sweepData.realValues;
							AppState.startValue = values[0][values[0].length - 1];
						}
					} else {
						AppState.sweepData = null;
						AppState.restartRequired = false;
					}

					AppState.rawData = null;
					AppState.currentData = null;
					AppState.resetPending = false;

					// The applied flags snapshot which pending change and reset existed when this
					// run started, so only those are cleared once its results are read; a change
					// requested during the run stays pending for the next one.
					if (AppState.pendingChange) AppState.pendingChangeApplied = true;
					else AppState.pendingChangeApplied = false;

					if (AppState.pendingReset) AppState.pendingResetApplied = true;
					else AppState.pendingResetApplied = false;
				}

				// process the given circuit
				AppState.resultsProcessed = false;
				AppState.plotDone = false;
				AppState.simulationFinished = false;
				runSimulation();
			}

			// read the results of the finished simulation
			if (AppState.simulationFinished && AppState.currentData == null) {
				// Only the requests captured when this run started are cleared here. With
				// resetOnApply, a consumed reset also schedules a reset before the next run.
				if (AppState.pendingChangeApplied) AppState.pendingChange = false;
				if (AppState.pendingResetApplied) {
					AppState.pendingReset = false;
					if (AppState.resetOnApply) AppState.resetPending = true;
				}

				SweepData rawResults = loadRawFile(AppState.rawFileName);
				AppState.rawData = rawResults;
				if (rawResults == null) {
					AppState.errorMessage = AppState.logBuffer.toString();
					AppState.simulationRunning = false;
					AppState.showError = true;
					return true;
				}
				AppState.currentData = addVoltageDifferences(rawResults);

				// The overall min and max only widen across runs, while the voltageMin to phaseMax
				// fields take the latest run's values.
				if (AppState.sweepData != null) {
					AppState.sweepData.minVoltage = Math.min(AppState.sweepData.minVoltage, AppState.currentData.minVoltage);
					AppState.sweepData.minCurrent = Math.min(AppState.sweepData.minCurrent, AppState.currentData.minCurrent);
					AppState.sweepData.minPhase = Math.min(AppState.sweepData.minPhase, AppState.currentData.minPhase);
					AppState.sweepData.maxVoltage = Math.max(AppState.sweepData.maxVoltage, AppState.currentData.maxVoltage);
					AppState.sweepData.maxCurrent = Math.max(AppState.sweepData.maxCurrent, AppState.currentData.maxCurrent);
					AppState.sweepData.maxPhase = Math.max(AppState.sweepData.maxPhase, AppState.currentData.maxPhase);

					AppState.sweepData.voltageMin = AppState.currentData.voltageMin;
					AppState.sweepData.currentMin = AppState.currentData.currentMin;
					AppState.sweepData.phaseMin = AppState.currentData.phaseMin;
					AppState.sweepData.voltageMax = AppState.currentData.voltageMax;
					AppState.sweepData.currentMax = AppState.currentData.currentMax;
					AppState.sweepData.phaseMax = AppState.currentData.phaseMax;
				}

				AppState.lastSweep = null;

				if ((AppState.appendSweeps || main != null && main.getForcePreserve().toString().equals("yes"))
						&& AppState.iterative && !AppState.stopping) {
					// shift the new x values so that they continue after the last plotted point
					if (AppState.sweepData != null && AppState.currentData != null) {
						// In append mode the new run's x values are offset by the last plotted x.
						// For example, a plot ending at 2.0 and a run spanning 0 to 1 continue as
						// 2.0 to 3.0.
						for (int i = 0; i < AppState.currentData.realValues[0].length; i++)
							AppState.currentData.realValues[0][i] = AppState.currentData.realValues[0][i]
									+ AppState.sweepData.realValues[0][AppState.sweepData.realValues[0].length - 1];
					}

					if (AppState.currentData != null) {
						sweepStart = AppState.currentData.realValues[0][0];
						if (AppState.sweepData == null) {
							CircuitPart mainComponent = AppState.settingsElement.findByName("Main");
							if (mainComponent != null) {
								sweepStart = mainComponent.getAutoTime().toString().equals("yes") && AppState.useElapsedTime ? 0.0F
										: AppState.parseFloatSafe(mainComponent.getTransStart().toString());
							}
						}
						// When a plot already exists, the first sample of every signal is dropped
						// before joining. After the shift, a run starting at x = 0 would otherwise
						// repeat the last plotted x.
						if (AppState.sweepData != null) {
							for (int i = 0; i < AppState.currentData.signalCount; i++) {
								if (AppState.currentData.realValues[i].length >= 1) {
									AppState.currentData.realValues[i] = dropFirst(AppState.currentData.realValues[i]);
									AppState.currentData.imagValues[i] = dropFirst(AppState.currentData.imagValues[i]);
									AppState.currentData.magValues[i] = dropFirst(AppState.currentData.magValues[i]);
									AppState.currentData.phaseValues[i] = dropFirst(AppState.currentData.phaseValues[i]);
								}
							}
						}
					}

					// lastSweep holds the shifted and trimmed results for a later reset.
					if (AppState.currentData != null) {
						AppState.lastSweep = new SweepData(AppState.currentData.signalCount, AppState.currentData.pointCount);
						for (int i = 0; i < AppState.currentData.signalCount; i++) {
							AppState.lastSweep.expressions[i] = AppState.currentData.expressions[i];
							AppState.lastSweep.names[i] = AppState.currentData.names[i];
							AppState.lastSweep.realValues[i] = copyArray(AppState.currentData.realValues[i]);
							AppState.lastSweep.imagValues[i] = copyArray(AppState.currentData.imagValues[i]);
						}
					}

					for (CircuitElement circuitElement : circuitElements) {
						if (circuitElement != null && (circuitElement.getType().equals("Vsin")
								|| circuitElement.getType().equals("Vpulse"))) {
							// The source offsets and start times are stored for restoring at the
							// next reset.
							circuitElement.setOffsetY(circuitElement.getOffsetX());
							circuitElement.setPosY(circuitElement.getPosX());
						}
					}
				}

				AppState.rawData = null;
				AppState.resultsProcessed = true;
			}

			if (AppState.iterative) {
				// stepCounter is incremented on entry and reset to 1 below, so after a reset one
				// sweep point is plotted every stepsPerPoint calls. For example, with
				// stepsPerPoint 3, calls at counters 2 and 3 return early and the call at 4 plots.
				if (AppState.stepCounter <= AppState.stepsPerPoint) {
					AppState.stepReady = true;

					/* run netlist again */
					return true;
				}

				// start next sweep point
				AppState.stepCounter = 1;
				// dashPhase cycles 1, 2, 3, 4, 1.
				int phase = AppState.dashPhase;
				if (phase > 3) AppState.dashPhase = 1;
				else AppState.dashPhase = phase + 1;
			}

			if (AppState.currentData != null) {
				if (AppState.sweepData == null) {
					// The plot starts empty and takes only names and ranges from the first
					// results; points arrive through the moving loop below.
					AppState.sweepData = new SweepData(AppState.currentData.signalCount, 0);
					for (int i = 0; i < AppState.currentData.signalCount; i++) {
						AppState.sweepData.expressions[i] = AppState.currentData.expressions[i];
						AppState.sweepData.names[i] = AppState.currentData.names[i];
					}

					// index holds the point count of the first run and is used from then on as the
					// width of the sliding plot window.
					AppState.sweepData.index = AppState.currentData.pointCount;

					AppState.sweepData.initialMinReal = AppState.currentData.minReal;
					AppState.sweepData.initialMaxReal = AppState.currentData.maxReal;

					AppState.sweepData.minVoltage = AppState.currentData.minVoltage;
					AppState.sweepData.minCurrent = AppState.currentData.minCurrent;
					AppState.sweepData.minPhase = AppState.currentData.minPhase;
					AppState.sweepData.maxVoltage = AppState.currentData.maxVoltage;
					AppState.sweepData.maxCurrent = AppState.currentData.maxCurrent;
					AppState.sweepData.maxPhase = AppState.currentData.maxPhase;

					AppState.sweepData.voltageMin = AppState.currentData.voltageMin;
					AppState.sweepData.currentMin = AppState.currentData.currentMin;
					AppState.sweepData.phaseMin = AppState.currentData.phaseMin;
					AppState.sweepData.voltageMax = AppState.currentData.voltageMax;
					AppState.sweepData.currentMax = AppState.currentData.currentMax;
					AppState.sweepData.phaseMax = AppState.currentData.phaseMax;
				}

				if (AppState.iterative) {
					int redo;
					// Fast forward moves about one fiftieth of the window per call, never fewer
					// than one point. For example, index 200 gives 4 points and index 60 gives
					// round(1.2) = 1.
					if (!AppState.fastForward) {
						redo = 1;
					} else {
						double pointsKept = AppState.sweepData.index;
						redo = Math.max(1, (int) Math.round(pointsKept / 50.0));
					}

					/* move the new points from the current results to the plot data */
					for (int i = 0; i < redo && AppState.currentData.realValues[0].length >= 1; i++) {
						for (int j = 0; j < AppState.currentData.signalCount; j++) {
							AppState.sweepData.realValues[j] = appendSample(AppState.currentData.realValues[j], AppState.sweepData.realValues[j]);
							AppState.sweepData.imagValues[j] = appendSample(AppState.currentData.imagValues[j], AppState.sweepData.imagValues[j]);
							AppState.sweepData.magValues[j] = appendSample(AppState.currentData.magValues[j], AppState.sweepData.magValues[j]);
							AppState.sweepData.phaseValues[j] = appendSample(AppState.currentData.phaseValues[j], AppState.sweepData.phaseValues[j]);

							// Once a signal holds more than index points, its oldest point is
							// dropped unless extra points are being kept for trimming later.
							if (AppState.sweepData.realValues[j].length > AppState.sweepData.index && !AppState.keepExtraPoints) {
								AppState.sweepData.realValues[j] = dropFirst(AppState.sweepData.realValues[j]);
								AppState.sweepData.imagValues[j] = dropFirst(AppState.sweepData.imagValues[j]);
								AppState.sweepData.magValues[j] = dropFirst(AppState.sweepData.magValues[j]);
								AppState.sweepData.phaseValues[j] = dropFirst(AppState.sweepData.phaseValues[j]);
							}

							// remove the point used
							if (AppState.currentData.realValues[j].length >= 1) {
								AppState.currentData.realValues[j] = dropFirst(AppState.currentData.realValues[j]);
								AppState.currentData.imagValues[j] = dropFirst(AppState.currentData.imagValues[j]);
								AppState.currentData.magValues[j] = dropFirst(AppState.currentData.magValues[j]);
								AppState.currentData.phaseValues[j] = dropFirst(AppState.currentData.phaseValues[j]);
							}
						}
					}

					// When extra points are kept, the window is stop minus start wide and ends at
					// the last x.
					if (AppState.keepExtraPoints) {
						CircuitPart mainComponent = AppState.settingsElement.findByName("Main");
						if (mainComponent != null) {
							float x0 = AppState.parseFloatSafe(mainComponent.getTransStart().toString());
							float x1 = AppState.parseFloatSafe(mainComponent.getTransStop().toString());
							AppState.sweepData.minReal = (AppState.sweepData.maxReal = AppState.sweepData.realValues[0][AppState.sweepData.realValues[0].length - 1])
									- (x1 - x0);
						}
					} else if (AppState.sweepData.realValues[0].length >= AppState.sweepData.index) {
						AppState.sweepData.minReal = AppState.sweepData.realValues[0][0];
						AppState.sweepData.maxReal = AppState.sweepData.realValues[0][AppState.sweepData.realValues[0].length - 1];

						if ((AppState.appendSweeps || main != null && main.getForcePreserve().toString().equals("yes"))
								&& AppState.iterative && !AppState.stopping) {
							CircuitPart mainComponent = AppState.settingsElement.findByName("Main");
							if (mainComponent != null) {
								float x0, x1;
								if (mainComponent.getAutoTime().toString().equals("yes") && AppState.useElapsedTime) {
									x1 = AppState.elapsedTime;
									x0 = 0.0F;
								} else {
									x0 = AppState.parseFloatSafe(mainComponent.getTransStart().toString());
									x1 = AppState.parseFloatSafe(mainComponent.getTransStop().toString());
								}
								AppState.sweepData.minReal = (AppState.sweepData.maxReal = AppState.sweepData.realValues[0][AppState.sweepData.realValues[0].length - 1])
										- (x1 - x0);
							}
						}
					} else if (main.getAnalysis().toString().equals("AC")
							&& (main.getAcType().toString().equals("DEC") || main.getAcType().toString().equals("OCT"))) {
						// logarithmic sweep: keep the ratio of the initial range
						AppState.sweepData.minReal = (AppState.sweepData.maxReal = AppState.sweepData.realValues[0][AppState.sweepData.realValues[0].length - 1])
								/ (AppState.sweepData.initialMaxReal / AppState.sweepData.initialMinReal);
					} else {
						// For a linear sweep the window keeps the first run's width. For example,
						// an initial 0 to 1 with last x 1.5 gives 0.5 to 1.5.
						AppState.sweepData.minReal = (AppState.sweepData.maxReal = AppState.sweepData.realValues[0][AppState.sweepData.realValues[0].length - 1])
								- (AppState.sweepData.initialMaxReal - AppState.sweepData.initialMinReal);
					}

					// all points of the current results were used
					if (AppState.currentData.realValues[0].length == 0) {
						if (AppState.stopping) AppState.simulationRunning = false;
						else {
							AppState.sweepData.minVoltage = AppState.currentData.minVoltage;
							AppState.sweepData.minCurrent = AppState.currentData.minCurrent;
							AppState.sweepData.minPhase = AppState.currentData.minPhase;
							AppState.sweepData.maxVoltage = AppState.currentData.maxVoltage;
							AppState.sweepData.maxCurrent = AppState.currentData.maxCurrent;
							AppState.sweepData.maxPhase = AppState.currentData.maxPhase;

							if (AppState.keepExtraPoints) {
								int length = AppState.sweepData.realValues[0].length;
								int pointsKept = AppState.sweepData.index;
								if (length > pointsKept) {
									int extraPoints = AppState.sweepData.realValues[0].length - pointsKept;
									for (int i = 0; i < extraPoints; i++) {
										for (int j = 0; j < AppState.currentData.signalCount; j++) {
											if (AppState.sweepData.realValues[j].length > AppState.sweepData.index) {
												AppState.sweepData.realValues[j] = dropFirst(AppState.sweepData.realValues[j]);
												AppState.sweepData.imagValues[j] = dropFirst(AppState.sweepData.imagValues[j]);
												AppState.sweepData.magValues[j] = dropFirst(AppState.sweepData.magValues[j]);
												AppState.sweepData.phaseValues[j] = dropFirst(AppState.sweepData.phaseValues[j]);
											}
										}
									}
								}
							}
							AppState.keepExtraPoints = false;
							AppState.currentData = null;
						}
					}
				} else {
					/* In the case of not iterative analyses */
					for (int i = 0; i < AppState.currentData.signalCount; i++) {
						AppState.sweepData.realValues[i] = copyArray(AppState.currentData.realValues[i]);
						AppState.sweepData.imagValues[i] = copyArray(AppState.currentData.imagValues[i]);
						AppState.sweepData.magValues[i] = copyArray(AppState.currentData.magValues[i]);
						AppState.sweepData.phaseValues[i] = copyArray(AppState.currentData.phaseValues[i]);
					}

					AppState.sweepData.pointCount = AppState.sweepData.realValues[0].length;
					if (AppState.dataType == AppState.REAL) {
						AppState.sweepData.computeRanges(false, true);
					} else {
						AppState.sweepData.computeRanges(true, true);
					}
				}
				AppState.sweepData.pointCount = AppState.sweepData.realValues[0].length;
			} else if (AppState.sweepData == null) {
				AppState.stepReady = true;

				/* run again */
				return true;
			}

			if (AppState.plotVisible && !drawPlot()) {
				writeLog("Circuit", "Error of drawPlot() in simulateAndPlot()");
				AppState.simulationRunning = false;
				AppState.showError = true;
				return true;
			}

			int index = AppState.sweepData.realValues[0].length - 1;
			float minimumReal = AppState.sweepData.minReal;
			float maximumReal = AppState.sweepData.maxReal;
			Iterator<CircuitPart> simulatedComponents = components.iterator();

			// update outputs
			if (!AppState.restartRequired) {
				while (simulatedComponents.hasNext()) {
					CircuitPart simulatedComponent = simulatedComponents.next();

					// read the values obtained from the simulation
					int trace = simulatedComponent.getSignalIndex();
					float[] probePlotData = getValues(simulatedComponent, AppState.sweepData, trace);
					float[] plotAxisRange = getDisplayRange(simulatedComponent, AppState.sweepData);
					float outputRangeMin = plotAxisRange[0];
					float outputRangeMax = plotAxisRange[1];
					float[] plotRange = getRange(simulatedComponent, AppState.sweepData);
					float dcMin = plotRange[0];
					float dcMax = plotRange[1];
					float[] chartRange = getLatestRange(simulatedComponent, AppState.sweepData);
					float positionMin = chartRange[0];
					float positionMax = chartRange[1];

					// The x mapping below divides by maximumReal - minimumReal, so equal bounds
					// abort the whole update.
					if (minimumReal == maximumReal) {
						writeLog("Circuit", "Error: minimum and maximum values are the same in simulateAndPlot()");
						AppState.errorMessage = activity.getResources().getString(R.string.Minimum_and_maximum_values_are_the_same);
						AppState.simulationRunning = false;
						AppState.showError = true;
						return true;
					}

					if (AppState.autoToggleProbes && main.getAnalysis().toString().equals("Transient")
							&& simulatedComponent.getShowPlot().toString().equals("yes")) {
						simulatedComponent.setCycleCount(simulatedComponent.getCycleCount() + 1);

						// switch the plot to a value display when the signal stays constant
						if (AppState.sweepData.pointCount > 5) {
							float[][] xValues = AppState.sweepData.realValues;
							if (xValues[0][5] - xValues[0][0] > 0.0F) {
								double range = maximumReal - minimumReal;
								double step = xValues[0][5] - xValues[0][0];
								// period estimates how many calls the visible x range covers,
								// using the spacing across the first five sample intervals. For
								// example, range 1.0 and a spacing of 0.1 give ceil(25) = 25.
								int period = (int) Math.ceil(range * 2.5 / step);
								// The test runs only after more than period calls. It compares the
								// last period + 1 values as rounded text, so differences below
								// display precision count as constant.
								if (period > 9 && simulatedComponent.getCycleCount() > period) {
									int lastPoint = AppState.sweepData.pointCount - 1;
									int pointToTest = lastPoint - period;
									if (pointToTest >= 0) {
										boolean constant = false;
										while (pointToTest < lastPoint) {
											String text = AppState.toPlainRounded(probePlotData[pointToTest], AppState.significantDigits);
											pointToTest++;
											if (!text.equals(AppState.toPlainRounded(probePlotData[pointToTest], AppState.significantDigits))) {
												constant = false;
												break;
											}
											constant = true;
										}
										if (constant) {
											simulatedComponent.setShowPlot("no");
											simulatedComponent.setShowText("yes");

											simulatedComponent.getSheet().createLabels(simulatedComponent, false, true, true, false);
											simulatedComponent.getSheet().createBoundingAndSelectBox();
											simulatedComponent.getSheet().invalidateLayout();
										}
										// finished this cycle, restart the counter
										simulatedComponent.setCycleCount(0);
									}
								}
							}
						}
					} else if (AppState.autoToggleProbes && main.getAnalysis().toString().equals("Transient")
							&& simulatedComponent.getShowText().toString().equals("yes")) {
						// switch the value display back to a plot when the signal changes
						int pointCount = AppState.sweepData.pointCount;
						// A value display switches back to a plot as soon as the last two rounded
						// values differ. This needs at least three points.
						if (pointCount > 2) {
							pointCount--;
							if (!AppState.toPlainRounded(probePlotData[pointCount - 1], AppState.significantDigits)
									.equals(AppState.toPlainRounded(probePlotData[pointCount], AppState.significantDigits))) {
								simulatedComponent.setShowPlot("yes");
								simulatedComponent.setShowText("no");

								simulatedComponent.getSheet().createLabels(simulatedComponent, false, true, true, false);
								simulatedComponent.getSheet().createBoundingAndSelectBox();
								simulatedComponent.getSheet().invalidateLayout();
								simulatedComponent.setCycleCount(0);
							}
						}
					}

					simulatedComponent.setSimulatedValue(probePlotData[index]);
					float[][] xValues = AppState.sweepData.realValues;
					float lastX = xValues[0][xValues[0].length - 1];

					if (simulatedComponent.getShowText() != null && simulatedComponent.getShowText().toString().equals("yes")) {
						float value;
						if (!simulatedComponent.isInputType()) {
							value = probePlotData[index];
						} else {
							value = Math.abs(probePlotData[index]);
						}
						int format = AppState.significantDigits;
						String text;
						if (format == 2) {
							text = AppState.formatValue(digitsInts, value, format, true, true, false);
						} else {
							text = AppState.formatValue(digitsInts, value, format, false, true, false);
						}
						String label = simulatedComponent.isPhase() ? text + "\u00b0"
								: simulatedComponent.isInputType() ? text + "A" : text + "V";
						simulatedComponent.getDrawable().setText(label);
					}

					if (simulatedComponent.getShowIndicator() != null && simulatedComponent.getShowIndicator().toString().equals("yes")) {
						// The dial reads the magnitude over the larger absolute position bound,
						// clamped to minSize through 1, with the sign restored. For example, -3
						// with bounds -2 and 6 gives -0.5. Bounds that are both zero give
						// minSize.
						float x = Math.min(positionMin == 0.0F && positionMax == 0.0F ? AppState.minSize
								: Math.max(Math.abs(probePlotData[index]) / Math.max(Math.abs(positionMax), Math.abs(positionMin)),
										AppState.minSize), 1.0F);
						if (probePlotData[index] < 0.0F) x *= -1.0F;
						simulatedComponent.setDialValue(x);
					}

					if (simulatedComponent.getShowPlot() != null && simulatedComponent.getShowPlot().toString().equals("yes")) {
						// The plot size is truncated to int, and Bitmap.createBitmap throws when
						// either side is below 1.
						Bitmap bitmap = Bitmap.createBitmap((int) simulatedComponent.getWidth(),
								(int) simulatedComponent.getHeight(),
								Bitmap.Config.ARGB_8888);
						Canvas chartCanvas = new Canvas(bitmap);
						Paint chartPaint = new Paint();
						if (AppState.useBackgroundColor) {
							int color = AppState.backgroundColor;
							// Opaque charts force alpha 255; otherwise the chart background is
							// fully transparent.
							chartPaint.setColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
						} else {
							chartPaint.setColor(0);
						}
						chartPaint.setStyle(Paint.Style.FILL);
						chartCanvas.drawRect(0.0F, 0.0F, simulatedComponent.getWidth(), simulatedComponent.getHeight(), chartPaint);
						chartPaint.setStyle(Paint.Style.STROKE);
						float scale = AppState.pxPerDp / 4.0F;
						// The stroke width is max((lineWidth - 1) * 2.5 + 5, 5), scaled by density
						// / 4, rounded up, and capped at 40. For example, line width 3 at density
						// 3 gives ceil(7.5) = 8.
						chartPaint.setStrokeWidth(Math.min((float) Math.ceil(
								Math.max((AppState.traceWidth - 1.0F) * 2.5F + 5.0F, 5.0F) * scale), 40.0F));
						chartPaint.setColor(simulatedComponent.getForeColor());
						chartPaint.setStrokeCap(Paint.Cap.ROUND);

						int i = 0;
						while (i < AppState.sweepData.pointCount - 1) {
							float startX;
							float endX;
							if (main.getAnalysis().toString().equals("AC") && main.getAcType().toString().equals("DEC")) {
								double width = simulatedComponent.getWidth();
								// DEC uses log10 and OCT uses the natural log. Since the positions
								// are a ratio of logs, both map x to the same place.
								double ratio = maximumReal / minimumReal;
								startX = (float) (Math.log10(AppState.sweepData.realValues[0][i] / minimumReal) / Math.log10(ratio) * width);
								endX = (float) (Math.log10(AppState.sweepData.realValues[0][i + 1] / minimumReal) / Math.log10(ratio) * width);
							} else if (!main.getAnalysis().toString().equals("AC") || !main.getAcType().toString().equals("OCT")) {
								float span = maximumReal - minimumReal;
								startX = (AppState.sweepData.realValues[0][i] - minimumReal) * simulatedComponent.getWidth() / span;
								endX = (AppState.sweepData.realValues[0][i + 1] - minimumReal) * simulatedComponent.getWidth() / span;
							} else {
								double width = simulatedComponent.getWidth();
								double ratio = maximumReal / minimumReal;
								startX = (float) (Math.log(AppState.sweepData.realValues[0][i] / minimumReal) / Math.log(ratio) * width);
								endX = (float) (Math.log(AppState.sweepData.realValues[0][i + 1] / minimumReal) / Math.log(ratio) * width);
							}

							float height = simulatedComponent.getHeight();
							float dcSpan = dcMax - dcMin;
							// dcMin maps to 97% of the height and dcMax to 3%, clamped inside the
							// bitmap. For example, range 0 to 10 with height 100 puts 5 at 50.
							float startY = Math.min(Math.max((0.97F - (probePlotData[i] - dcMin) * 0.94F / dcSpan) * height, 0.0F),
									simulatedComponent.getHeight());
							float endHeight = simulatedComponent.getHeight();
							// The increment sits between start and end so the segment runs from
							// point i to point i + 1.
							i++;
							float endY = Math.min(Math.max((0.97F - (probePlotData[i] - dcMin) * 0.94F / dcSpan) * endHeight, 0.0F),
									simulatedComponent.getHeight());

							chartCanvas.drawLine(startX, startY, endX, endY, chartPaint);
						}

						simulatedComponent.setBitmap(bitmap);
					}
				}
			} else if (!AppState.iterative) {
				writeLog("Circuit", "Simulation needs to restart: simulateAndPlot()");

				AppState.errorMessage = activity.getResources().getString(R.string.Simulation_needs_to_restart);

				AppState.simulationRunning = false;
				AppState.showError = true;
				return true;
			}

			AppState.needsRedraw = true;

			if (!AppState.iterative) AppState.simulationRunning = false;

			for (CircuitElement circuitElement : circuitElements) {
				if (circuitElement != null) circuitElement.setHasChanges(true);
			}

			// Setting stepReady and plotDone lets the next call start the following run.
			AppState.stepReady = true;
			AppState.plotDone = true;
			return true;
		}

		// Every path returns true, including when there is nothing to do.
		return true;
	}

    public BoardLayout getLayout() {return layout;}

    public void setDirectory(String path) {
        // The contents are replaced in place, so holders of the directory buffer see the new path.
        directory.delete(0, directory.length());
        directory.append(path);
    }

    //  ======================  find the longest period of the sine and pulse sources in the circuit ==========
    public float getMaxTimeStep() {
        float maxPeriod = 0;
        for (CircuitElement elem : circuitElements) {
            if (elem.getType().equals("Vsin")) {
                //  sinusoidal voltage source
                CircuitPart comp = elem.findByName("Frequency");
                if ( (comp != null) && (comp.value != null) && (comp.suffix != null) ) {
                    // The suffix unit order times 3, minus 15, gives the decimal exponent; unit
                    // order 6 with prefix "2" gives 2 * 10^3 = 2000 Hz, a period of 0.0005 s.
                    int order = AppState.unitOrder(comp.suffix.toString()) * 3 - 15;
                    double val = AppState.parseDoubleSafe(comp.value.toString());
                    float period = (float)(val * (Math.pow(10.0, order)));
                    // This first value is the frequency, and its inverse the period. Zero or
                    // negative frequencies are skipped, so 1 / period never divides by zero.
                    if (period > 0) {
                        period = 1 / period;
                        if (period > maxPeriod)
                            maxPeriod = period;
                    }
                }
            } else if (elem.getType().equals("Vpulse")) {
                //  pulse voltage source
                CircuitPart comp = elem.findByName("Period");
                if ( (comp != null) && (comp.value != null) && (comp.suffix != null) ) {
                    int order = AppState.unitOrder(comp.suffix.toString()) * 3 - 15;
                    double val = AppState.parseDoubleSafe(comp.value.toString());
                    // A Period value is already a time and is compared as it is.
                    float period = (float)(val * (Math.pow(10.0, order)));
                    if (period > maxPeriod)
                        maxPeriod = period;
                }
            }
        }
        // Longest period in seconds, or 0 when no source has a usable value.
        return maxPeriod;
    }

    //  move to the next undo slot, dropping the slots that can no longer be redone, and save the circuit there
    public void advanceSlot() {
        // Slot numbers run from 1 to AppState.maxUndoCount and wrap back to 1, so with
        // maxUndoCount 10 and lastSavedSlot 10 the next save overwrites slot 1.
        if (currentSlot == lastSavedSlot) {
            if (lastSavedSlot >= AppState.maxUndoCount)
                lastSavedSlot = 1;
            else
                lastSavedSlot += 1;
            currentSlot = lastSavedSlot;
        } else if (currentSlot < lastSavedSlot) {
            // After an undo, every slot newer than currentSlot is deleted so it can no longer be
            // redone.
            for (int tmp = currentSlot + 1; tmp <= lastSavedSlot; tmp++) {
                File slotFile = new File(AppState.undoDir, AppState.undoPrefix + tmp);
                if (slotFile.exists())
                    slotFile.delete();
            }
            currentSlot += 1;
            lastSavedSlot = currentSlot;
        } else {
            // Here currentSlot is above lastSavedSlot, which happens once numbering has wrapped,
            // so redo slots lie both above currentSlot and from 1 to lastSavedSlot.
            for (int tmp = currentSlot + 1; tmp <= AppState.maxUndoCount; tmp++) {
                File slotFile = new File(AppState.undoDir, AppState.undoPrefix + tmp);
                if (slotFile.exists())
                    slotFile.delete();
            }
            for (int tmp = 1; tmp <= lastSavedSlot; tmp++) {
                File slotFile = new File(AppState.undoDir, AppState.undoPrefix + tmp);
                if (slotFile.exists())
                    slotFile.delete();
            }
            if (currentSlot >= AppState.maxUndoCount)
                currentSlot = 1;
            else
                currentSlot += 1;
            lastSavedSlot = currentSlot;
        }
        // Every branch leaves lastSavedSlot equal to currentSlot, so the save always lands in the
        // current slot.
        File file = new File(AppState.undoDir, AppState.undoPrefix + lastSavedSlot);
        AppState.lastUndoRedoFile = AppState.undoPrefix + lastSavedSlot;
        saveFile(file, true);
    }

    public void resizeCanvas() {
        float maxWidth = AppState.frameLayout.getWidth();
        int gridWidth = (int) Math.ceil( (Math.abs(AppState.scrollX) + maxWidth) / AppState.scale );
        float maxHeight = AppState.frameLayout.getHeight();
        int boardHeight = (int) Math.ceil( (Math.abs(AppState.scrollY) + maxHeight) / AppState.scale );

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = gridWidth;
        params.height = boardHeight;
        layout.setLayoutParams(params);

        params = AppState.rootLayout.getLayoutParams();
        // The canvas is never made smaller than the viewport.
        params.width = Math.max(gridWidth, AppState.frameLayout.getWidth());
        params.height = Math.max(boardHeight,  AppState.frameLayout.getHeight());
        AppState.rootLayout.setLayoutParams(params);

        AppState.rootLayout.invalidate();
    }

    public void clearDraggedElements() {
        if ( (draggedElements != null) || (mode == PageState.PAGE_IDLE) ) {
            for (CircuitElement el : circuitElements)
                draggedElements.remove(el);
            draggedElements.clear();
        }
    }

    //  compute a range of values of a given parameter found anywhere on a circuit board
    public final float[] getRange(CircuitPart cView, SweepData pData) {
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

    //  take the next token from rawLine and return it (empty if only whitespace is left)
    public final String nextToken() {
        StringBuffer buffer = new StringBuffer();
        int braces; // count of unfinished braces (in current token)

        // Scanning always starts at index 0, because each call replaces rawLine with the text
        // left after the token.
        int curpos = 0;
        while (curpos < rawLine.length()) {
            if (Character.isWhitespace(rawLine.charAt(curpos)))
                curpos++;
            else
                break;
        }
        if (curpos == rawLine.length())
            //  end of string reached with only whites found
            return "";
        braces = 0;
        // Commas inside parentheses stay in the token, so "v(a,b)" is returned whole.
        while (curpos < rawLine.length()) {
            char cChar = rawLine.charAt(curpos);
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
        while (curpos < rawLine.length()) {
            if (Character.isWhitespace(rawLine.charAt(curpos)) || rawLine.charAt(curpos) == ',')
                curpos += 1;
            else
                break;
        }
        if (curpos == rawLine.length())
            //  end of string reached with only whites found
            rawLine = "";
        else
            rawLine = rawLine.substring(curpos);

        // An empty result tells callers that no token was left.
        return buffer.toString();
    }

    //  read a .raw file from disk
    public final SweepData loadRawFile(String tmpFileName) {
        SweepData result;
        File file = new File(activity.getFilesDir(), tmpFileName);
        if (!file.exists())
            return null;
        try (FileReader fReader = new FileReader(file)) {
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
                    // rawLine serves as the tokenizer input for nextToken.
                    rawLine = line;
                    rawLine = removeFirstWord(rawLine);
                    while (true) {
                        String token = nextToken();
                        // An empty token ends the flag list; only "real" and "complex" are
                        // accepted.
                        if (token.length() > 0) {
                            if (token.toLowerCase(Locale.ROOT).equals("real")) {
                                AppState.dataType = AppState.REAL;
                            } else if (token.toLowerCase(Locale.ROOT).equals("complex")) {
                                AppState.dataType = AppState.COMPLEX;
                            } else {
                                writeLog("Circuit", "Error: bad var line, unknown flag " + token);
                                reader.close();
                                return null;
                            }
                        } else
                            break;
                    }
                } else if (line.toLowerCase(Locale.ROOT).startsWith("no. variables:")) {
                    rawLine = line;
                    rawLine = removeFirstWord(rawLine);
                    // Two words are dropped here, "No." and "Variables:", leaving only the count.
                    rawLine = removeFirstWord(rawLine);
                    numOfVars = AppState.parseIntSafe(rawLine.trim());
                    // A zero count aborts the read, since no plot storage can be built from it.
                    if (numOfVars == 0) {
                        writeLog("Circuit", "Zero number of variables in rawRead()");
                        reader.close();
                        return null;
                    }
                } else if (line.toLowerCase(Locale.ROOT).startsWith("no. points:")) {
                    rawLine = line;
                    rawLine = removeFirstWord(rawLine);
                    rawLine = removeFirstWord(rawLine);
                    numOfPoints = AppState.parseIntSafe(rawLine.trim());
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
                    rawLine = line;
                    rawLine = removeFirstWord(rawLine);
                    // The first variable may sit on the line after "Variables:" when nothing
                    // follows the header word.
                    if (rawLine.length() < 1) {
                        line = reader.readLine();
                        rawLine = line;
                    }
                    for (int counter=0; counter<numOfVars; counter++) {
                        if (counter != 0) {
                            line = reader.readLine();
                            rawLine = line;
                        }
                        // The first token is the variable index and is discarded; the second is
                        // the name and the third is its type.
                        String token = nextToken();
                        token = nextToken();
                        if (token.length() > 0) {
                            // A variable named "sweep" is stored as "voltage".
                            if (token.equals("sweep"))
                                token = "voltage";
                            result.expressions[counter] = token;
                            token = nextToken();
                            if (token.length() > 0) {
                                result.names[counter] = unitFor(token);
                                // Any further tokens on the variable line are consumed and
                                // ignored.
                                while ( (token = nextToken()).length() > 0 )
                                    ;
                                // With filterOutput, "v(out)" becomes "V(out)" and "i(r1)" becomes
                                // "r1#branch".
                                if ( (AppState.filterOutput) && (result.expressions[counter].trim().startsWith("v(")) )
                                    result.expressions[counter] = "V" + result.expressions[counter].trim().substring(1);
                                else if ( (AppState.filterOutput) && (result.expressions[counter].trim().startsWith("i(")) )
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
                    for (int point=0; point<numOfPoints; point++) {
                        //  step through variables in this sweep point
                        for (int variable=0; variable<numOfVars; variable++) {
                            line = reader.readLine();
                            rawLine = line;
                            if (variable == 0)
                                //  remove mPoint index here
                                rawLine = removeFirstWord(line);
                            rawLine = rawLine.trim();
                            float tmp_real, tmp_imag;
                            // AppState.dataType is set only by a Flags line and is not reset here, so
                            // a file without one is read with the type left by an earlier file.
                            if (AppState.dataType == AppState.REAL) {
                                //  plain value without imaginary part
                                try {
                                    tmp_real = Float.parseFloat(rawLine);
                                    tmp_imag = 0;
                                } catch (NumberFormatException e) {
                                    writeLog("Circuit", "Error in REAL number reading: bad var line " + line);
                                    reader.close();
                                    return null;
                                }
                            } else {
                                //  complex value
                                String[] parts = rawLine.split(",");
                                try {
                                    tmp_real = Float.parseFloat(parts[0].trim());
                                    tmp_imag = Float.parseFloat(parts[1].trim());
                                } catch (NumberFormatException e) {
                                    writeLog("Circuit", "Error in COMPLEX number reading: bad var line " + line);
                                    reader.close();
                                    return null;
                                }
                            }
                            result.realValues[variable][point] = tmp_real;
                            result.imagValues[variable][point] = tmp_imag;
                        }
                    }
                } else {
                    // Any other line with text after its first word stops the read with null.
                    rawLine = line;
                    rawLine = removeFirstWord(rawLine);
                    if (rawLine.length() > 0) {
                        writeLog("Circuit", "Error: strange line in rawfile - " + rawLine);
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

    public final void runSimulation() {
        // The simulation runs off the UI thread; its results and status are handed back only
        // through AppState fields.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // A non-null result means output was obtained without starting the local process.
                String simOutput = createNetlist(AppState.netlistFileName);
                if (simOutput != null) {
                    //  output is already available
                    AppState.errorMessage = simOutput;
                    AppState.showError = true;
                    AppState.simulationRunning = false;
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
                        // tickCount counts from 1 while the process runs and is -1 once it has
                        // ended or failed.
                        AppState.tickCount = 1;
                        AppState.process = processBuilder.start();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(AppState.process.getInputStream()));
                        String line;
                        int counter = 0;
                        int doNotPrint = 0;
                        AppState.logBuffer.delete(0, AppState.logBuffer.length());

                        while ((line = reader.readLine()) != null) {
                            //  filter some ngspice output lines (especially during transient analysis)
                            if ( (counter > 0 || !line.startsWith("Note: can")) && line.length() != 0) {
                                if ( AppState.filterOutput ) {
                                    // With filterOutput, lines from "Initial Transient Solution"
                                    // on are hidden until a line starting with "Warning" or
                                    // "doAnalyses" turns printing back on.
                                    if (line.startsWith("Initial Transient Solution")) {
                                        doNotPrint = 1;   //  stop printing
                                    } else if ((line.startsWith("Warning")) || (line.startsWith("doAnalyses"))) {
                                        doNotPrint = 0;
                                    }
                                    if (doNotPrint == 0)
                                        AppState.logBuffer.append(line + "\n");
                                } else {
                                    AppState.logBuffer.append(line + "\n");
                                }
                            }
                            counter++;
                        }
                        // The stream ends when the process closes it; waitFor then waits for the
                        // exit itself.
                        AppState.process.waitFor();
                        reader.close();
                    } catch (IOException | InterruptedException e) {
                        // A failed start or read ends in the same simulationFinished and
                        // tickCount state as a normal finish.
                        AppState.simulationFinished = true;
                        AppState.tickCount = -1;
                        return;
                    }
                    AppState.simulationFinished = true;
                    AppState.tickCount = -1;
                }
            }
        });
    }

    public boolean drawPlot() {
        int[] temp = new int[2];
        Rect r = new Rect();

        // Without sweep data the method returns false without setting an error message.
        if (AppState.sweepData == null)
            return false;

        CircuitPart main = AppState.settingsElement.findByName("Main");

        // When the run must restart, nothing is redrawn: the result only reports whether a
        // continuous run can go on.
        if (AppState.restartRequired) {
            if (!(AppState.iterative)) {
                AppState.errorMessage = activity.getResources().getString(R.string.Simulation_needs_to_restart);
                return false;
            }
            else
                return true;
        }

        // Both the trace loop and the label loop walk this copy of components.
        List<CircuitPart> parts = new ArrayList<>(components);
        boolean currentType = false;
        boolean voltageType = false;
        boolean phaseType = false;

        // Only traces whose showPlot reads "yes" count. A phase trace sets only phaseType, even if
        // it is also an input type.
        for (CircuitPart part : parts) {
            if (part.showPlot != null) {
                if (part.showPlot.toString().equals("yes")) {
                    if (part.isPhase())
                        phaseType = true;
                    else {
                        if (part.isInputType())
                            currentType = true;
                        else
                            voltageType = true;
                    }
                }
            }
        }

        //  unit of the x axis
        String xUnit;
        // X-axis unit: "V" for a DC sweep, "Hz" for AC, seconds for anything else.
        if (main.analysis.toString().equals("DC"))
            xUnit = "V";
        else
        if (main.analysis.toString().equals("AC"))
            xUnit = "Hz";
        else
            xUnit = "s";

        //  prepare the plot boundaries
        float minimumValue = AppState.sweepData.minReal;
        float maximumValue = AppState.sweepData.maxReal;

        // Equal bounds would divide by zero on a linear axis and give log(1) = 0 as the divisor on
        // a log axis.
        if (maximumValue == minimumValue) {
            writeLog("Circuit", "Error: minimum and maximum values are the same in drawPlot()");
            AppState.errorMessage = activity.getResources().getString(R.string.Minimum_and_maximum_values_are_the_same);
            return false;
        }

        Bitmap bitmap = Bitmap.createBitmap(AppState.plotWidth + 1, AppState.plotHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.save();

        // The size is read from the bitmap created above. It replaces AppState.plotBitmap only at
        // the end of this method.
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (width < 1 || height < 1) {
            writeLog("Circuit", "Error creating plot canvas in drawPlot()");
            AppState.errorMessage = activity.getResources().getString(R.string.Error_creating_plot_canvas);
            return false;
        }
        // Margins are 1/7 of the width on each side and 1/5 of the height at top and bottom. For a
        // 700 x 500 bitmap, xStart = 100, xEnd = 600, yStart = 100 and yEnd = 400, which leaves a
        // 500 x 300 plot area. The text size is yStart / 3, about 33.
        float xStart = Math.round(width / 7);
        float yStart = Math.round(height / 5);
        float xEnd = width - xStart;
        float yEnd = height - yStart;
        float plotWidth = xEnd - xStart;
        float plotHeight = yEnd - yStart;

        //  set up text painter
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFakeBoldText(false);
        textPaint.setColor(AppState.textColor);
        textPaint.setTextSize(yStart / 3);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        //  prepare plot bitmap
        Paint linePaint = new Paint();
        linePaint.setColor(AppState.gridColor);  // filled rectangle
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width - 1, height - 1, linePaint);
        linePaint.setColor(AppState.textColor);   // horizontal line
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0.0f);
        canvas.drawLine(0, height - 1, width - 1, height - 1, linePaint);
        linePaint.setStyle(Paint.Style.STROKE);   // border rectangle
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        linePaint.setStrokeWidth(AppState.ceilScaled(1));
        canvas.drawRect(xStart, yStart, xEnd, yEnd, linePaint);
        linePaint.setStrokeCap(Paint.Cap.ROUND);  // traces
        linePaint.setStrokeWidth(AppState.ceilScaled(AppState.traceWidth));

        for (CircuitPart part : parts) {
            int trace = part.signalIndex;

            float[] currentBuffer = getValues(part, AppState.sweepData, trace);

            float[] minMax = getRange(part, AppState.sweepData);
            float currentMin = minMax[0];
            float currentMax = minMax[1];

            // foreColor is used as the trace color. The label loop reuses it so each label matches
            // its trace.
            linePaint.setColor(part.foreColor);

            if (part.showPlot != null && part.showPlot.toString().equals("yes")) {   // draw only selected traces
                // pointCount points make pointCount - 1 segments, so i + 1 stays in range.
                for (int i = 0; i < AppState.sweepData.pointCount - 1; i++) {

                    float x0, x1;
                    if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("DEC"))) {
                        // Decade axis: the pixel fraction is log10(v / min) / log10(max / min).
                        // Example: min = 10, max = 1000, v = 100 gives 0.5, halfway across. A zero
                        // or negative min or v gives NaN or infinity, and the range check below
                        // drops that segment.
                        x0 = (float)(Math.log10(AppState.sweepData.realValues[0][i] / minimumValue) / Math.log10(maximumValue / minimumValue) * plotWidth + xStart);
                        x1 = (float)(Math.log10(AppState.sweepData.realValues[0][i + 1] / minimumValue) / Math.log10(maximumValue / minimumValue) * plotWidth + xStart);
                    }
                    else
                    if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("OCT"))) {
                        // The log base cancels in the ratio, so an OCT axis maps to the same
                        // positions as a DEC axis.
                        x0 = (float)(Math.log(AppState.sweepData.realValues[0][i] / minimumValue) / Math.log(maximumValue / minimumValue) * plotWidth + xStart);
                        x1 = (float)(Math.log(AppState.sweepData.realValues[0][i + 1] / minimumValue) / Math.log(maximumValue / minimumValue) * plotWidth + xStart);
                    }
                    else {
                        // Linear axis example: min = 0, max = 10, v = 2.5 and plotWidth = 400 put
                        // the point 100 px right of xStart.
                        x0 = xStart + ((AppState.sweepData.realValues[0][i] - minimumValue) / (maximumValue - minimumValue) * plotWidth);
                        x1 = xStart + ((AppState.sweepData.realValues[0][i + 1] - minimumValue) / (maximumValue - minimumValue) * plotWidth);
                    }

                    // A segment is drawn only when both ends lie within xStart..xEnd. NaN fails
                    // every comparison, so it is skipped as well.
                    if (x0 >= xStart && x0 <= xEnd && x1 >= xStart && x1 <= xEnd) {
                        // Screen y grows downward, so larger values move toward yStart. Both ends
                        // are clamped to the yStart..yEnd band.
                        float y0 = Math.min(yEnd - (currentBuffer[i] - currentMin) / (currentMax - currentMin) * plotHeight, yEnd);
                        float y1 = Math.min(yEnd - (currentBuffer[i + 1] - currentMin) / (currentMax - currentMin) * plotHeight, yEnd);
                        canvas.drawLine(x0, Math.max(y0, yEnd - plotHeight), x1, Math.max(y1, yEnd - plotHeight), linePaint);
                    }
                }
            }
        }

        float cursorX = 0.0f;
        float cursorY = 0.0f;
        float cursorX1 = 0.0f;
        float cursorY1 = 0.0f;
        float cursorX2 = 0.0f;
        float cursorY2 = 0.0f;
        float x;

        //  handle first cursor
        if (cursor1Part != null && cursor1Part.showPlot.toString().equals("yes")) {
            // Cursors are drawn only while neither isPlotBusy nor iterative is set.
            if (!AppState.isPlotBusy && !AppState.iterative) {
                // When both cursors are shown, each label gets half the width so C1 (left-aligned)
                // and C2 (right-aligned) share the top line.
                float cursorMaxX = cursor2Part != null && cursor2Part.showPlot.toString().equals("yes") ? width / 2 - AppState.ceilScaled(5) : width - AppState.ceilScaled(5);
                int decimalPlaces = AppState.significantDigits + 1;

                int trace = cursor1Part.signalIndex;
                float[] currentBuffer = getValues(cursor1Part, AppState.sweepData, trace);

                float[] minMax = getRange(cursor1Part, AppState.sweepData);
                float currentMin = minMax[0];
                float currentMax = minMax[1];

                //  draw horizontal and vertical cursor lines
                if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("DEC")))
                    cursorX = (float) (Math.pow(10, Math.log10(maximumValue / minimumValue) * AppState.cursor1 / plotWidth + Math.log10(minimumValue)));
                else
                if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("OCT")))
                    cursorX = (float) (Math.pow(2.0, Math.log(maximumValue / minimumValue) * (AppState.cursor1 / plotWidth) / Math.log(2.0) + (Math.log(minimumValue) / Math.log(2.0))));
                else
                    cursorX = AppState.cursor1 * (maximumValue - minimumValue) / plotWidth + minimumValue;

                // This maps the cursor value back to pixels. For every axis kind the result equals
                // cursor1 + xStart, so cursor1 is a pixel offset from the plot's left edge.
                // Example: plotWidth = 400, cursor1 = 200, DEC axis from 10 to 1000 gives cursorX
                // = 100, drawn at xStart + 200.
                if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("DEC")))
                    x = (float) (Math.log10(cursorX / minimumValue) * plotWidth / Math.log10(maximumValue / minimumValue) + xStart);
                else
                if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("OCT")))
                    x = (float) (Math.log(cursorX / minimumValue) * plotWidth / Math.log(maximumValue / minimumValue) + xStart);
                else
                    x = (cursorX - minimumValue) * plotWidth / (maximumValue - minimumValue) + xStart;

                //  interpolate the trace value at the cursor position
                cursorY = 0.0f;
                // This assumes realValues[0] is ascending. Example: points at x = 10 and 20 with
                // values 4 and 8 and cursorX = 15 give cursorY = 6. A cursor at or before the
                // first point snaps to that point. A cursor past the last point keeps cursorY = 0.
                for (int i = 0; i < AppState.sweepData.pointCount; i++)
                    if (AppState.sweepData.realValues[0][i] >= cursorX) {
                        if (i > 0) {
                            cursorY = (cursorX - AppState.sweepData.realValues[0][i - 1]) * (currentBuffer[i] - currentBuffer[i - 1])
                                    / (AppState.sweepData.realValues[0][i] - AppState.sweepData.realValues[0][i - 1]) + currentBuffer[i - 1];
                        } else {
                            cursorX = AppState.sweepData.realValues[0][0];
                            cursorY = currentBuffer[0];
                        }
                        break;
                    }
                // The horizontal cursor line is clamped inside the plot area, like the traces.
                float y = yEnd - ((cursorY - currentMin) * plotHeight / (currentMax - currentMin));
                y = Math.min(y, yEnd);
                y = Math.max(y, yEnd - plotHeight);

                linePaint.setStyle(Paint.Style.STROKE);  // horizontal cursor line
                linePaint.setColor(AppState.accentColor);
                linePaint.setStrokeWidth(AppState.ceilScaled(2));
                canvas.drawLine(xStart, y, xEnd, y, linePaint);
                canvas.drawLine(x, yStart, x, yEnd, linePaint);  // vertical cursor line

                // Unit suffix: degrees for phase, "A" for input type, otherwise "V".
                String m = (cursor1Part.isPhase() ? "\u00b0" : (cursor1Part.isInputType() ? "A" : "V"));
                String newXString = AppState.formatValue(temp, cursorX, decimalPlaces, false, true, true) + xUnit;
                String newYString = AppState.formatValue(temp, cursorY, decimalPlaces, false, true, true) + m;
                String c1 = String.format(Locale.ROOT, "C1: x = %s  y = %s", newXString, newYString);

                textPaint.setTextAlign(Paint.Align.LEFT);
                // The label is ellipsized to cursorMaxX so it does not run into the other cursor's
                // label.
                canvas.drawText((String) TextUtils.ellipsize(c1, textPaint, cursorMaxX, TextUtils.TruncateAt.END),
                        AppState.ceilScaled(5), yStart / 2 - textPaint.descent() * 2, textPaint);
                // These are kept for the difference line, which reads them only when both cursors
                // were drawn.
                cursorX1 = cursorX;
                cursorY1 = cursorY;
            }
        }

        //  second cursor
        if (cursor2Part != null && cursor2Part.showPlot.toString().equals("yes")) {
            if (!AppState.isPlotBusy && !AppState.iterative) {   // handle second cursor
                // Mirrors the first cursor's width rule.
                float cursorMaxX = cursor1Part != null && cursor1Part.showPlot.toString().equals("yes") ? width / 2 - AppState.ceilScaled(5) : width - AppState.ceilScaled(5);
                int decimalPlaces = AppState.significantDigits + 1;

                int trace = cursor2Part.signalIndex;
                float[] currentBuffer = getValues(cursor2Part, AppState.sweepData, trace);

                float[] minMax = getRange(cursor2Part, AppState.sweepData);
                float currentMin = minMax[0];
                float currentMax = minMax[1];

                if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("DEC")))
                    cursorX = (float) (Math.pow(10, Math.log10(maximumValue / minimumValue) * AppState.cursor2 / plotWidth + Math.log10(minimumValue)));
                else
                if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("OCT")))
                    cursorX = (float) (Math.pow(2.0, Math.log(maximumValue / minimumValue) * (AppState.cursor2 / plotWidth) / Math.log(2.0) + (Math.log(minimumValue) / Math.log(2.0))));
                else
                    cursorX = AppState.cursor2 * (maximumValue - minimumValue) / plotWidth + minimumValue;

                if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("DEC")))
                    x = (float) (Math.log10(cursorX / minimumValue) * plotWidth / Math.log10(maximumValue / minimumValue) + xStart);
                else
                if ((main.analysis.toString().equals("AC") && main.acType.toString().equals("OCT")))
                    x = (float) (Math.log(cursorX / minimumValue) * plotWidth / Math.log(maximumValue / minimumValue) + xStart);
                else
                    x = (cursorX - minimumValue) * plotWidth / (maximumValue - minimumValue) + xStart;

                //  interpolate the trace value at the cursor position
                cursorY = 0.0f;
                // Same interpolation as for the first cursor, applied to the second cursor's
                // trace.
                for (int i = 0; i < AppState.sweepData.pointCount; i++)
                    if (AppState.sweepData.realValues[0][i] >= cursorX) {
                        if (i > 0) {
                            cursorY = (cursorX - AppState.sweepData.realValues[0][i - 1]) * (currentBuffer[i] - currentBuffer[i - 1])
                                    / (AppState.sweepData.realValues[0][i] - AppState.sweepData.realValues[0][i - 1]) + currentBuffer[i - 1];
                        } else {
                            cursorX = AppState.sweepData.realValues[0][0];
                            cursorY = currentBuffer[0];
                        }
                        break;
                    }

                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(AppState.accentColor);
                linePaint.setStrokeWidth(AppState.ceilScaled(2));
                float y =  yEnd - ((cursorY - currentMin) * plotHeight / (currentMax - currentMin));
                y = Math.min(y, yEnd);
                y = Math.max(y, yEnd - plotHeight);

                canvas.drawLine(xStart, y, xEnd, y, linePaint);  // horizontal cursor
                canvas.drawLine(x, yStart, x, yEnd, linePaint);  // vertical cursor

                String m = (cursor2Part.isPhase() ? "\u00b0" : (cursor2Part.isInputType() ? "A" : "V"));
                String newXString = AppState.formatValue(temp, cursorX, decimalPlaces, false, true, true) + xUnit;
                String newYString = AppState.formatValue(temp, cursorY, decimalPlaces, false, true, true) + m;
                String c2 = String.format(Locale.ROOT, "C2: x = %s  y = %s", newXString, newYString);

                // C2 is anchored to the right edge, opposite C1.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText((String) TextUtils.ellipsize(c2, textPaint, cursorMaxX, TextUtils.TruncateAt.END),
                        width - AppState.ceilScaled(5), yStart / 2 - textPaint.descent() * 2, textPaint);

                cursorX2 = cursorX;
                cursorY2 = cursorY;
            }
        }

        //  display difference between cursor points
        if (cursor1Part != null && cursor1Part.showPlot.toString().equals("yes")) {
            if (cursor2Part != null && cursor2Part.showPlot.toString().equals("yes")) {
                if (!AppState.isPlotBusy && !AppState.iterative) {
                    // The difference is shown only when both cursors measure the same kind of
                    // quantity: both currents, both voltages, or both phases.
                    if ((cursor1Part.isInputType() && cursor2Part.isInputType() && !cursor1Part.isPhase() && !cursor2Part.isPhase())
                            || (cursor1Part.isVOrVdiff() && cursor2Part.isVOrVdiff() && !cursor1Part.isPhase() && !cursor2Part.isPhase())
                            || (cursor1Part.isPhase() && cursor2Part.isPhase())) {

                        String m = (cursor1Part.isPhase() ? "\u00b0" : (cursor1Part.isInputType() ? "A" : "V"));
                        // Differences are always C1 minus C2.
                        String newXString = AppState.formatValue(temp, cursorX1 - cursorX2, AppState.significantDigits + 1, false, true, true) + xUnit;
                        String newYString = AppState.formatValue(temp, cursorY1 - cursorY2, AppState.significantDigits + 1, false, true, true) + m;
                        String d = String.format(Locale.ROOT, "Dif: x = %s  y = %s", newXString, newYString);

                        textPaint.setTextAlign(Paint.Align.LEFT);
                        float tMaxX = width / 2 - AppState.ceilScaled(5);
                        canvas.drawText((String) TextUtils.ellipsize(d, textPaint, tMaxX, TextUtils.TruncateAt.END), AppState.ceilScaled(5),
                                height - textPaint.descent() * 2, textPaint);
                    }
                }
            }
        }

        String xString;
        // The string returned by the x-axis scale becomes the unit prefix shown with the formula
        // variable at the bottom right.
        xString = AppState.unitPrefix(drawScale(canvas, xStart, yStart, xEnd, yEnd, minimumValue, maximumValue, 0));

        //  find and show the corresponding voltage, current and phase scales
        float[] minMax = getRangeForType("Voltage", AppState.sweepData);
        float voltageMin = minMax[0];
        float voltageMax = minMax[1];
        // Each value scale is drawn only when at least one selected trace of that kind exists.
        if (voltageType)
            drawScale(canvas, xStart, yStart, xEnd, yEnd, voltageMin, voltageMax, 1);

        minMax = getRangeForType("Current", AppState.sweepData);
        float currentMin = minMax[0];
        float currentMax = minMax[1];
        if (currentType)
            drawScale(canvas, xStart, yStart, xEnd, yEnd, currentMin, currentMax, 2);

        minMax = getRangeForType("Phase", AppState.sweepData);
        float phaseMin = minMax[0];
        float phaseMax = minMax[1];
        if (phaseType)
            drawScale(canvas, xStart, yStart, xEnd, yEnd, phaseMin, phaseMax, 3);

        String formulaString = AppState.sweepData.expressions[0];
        String formulaVariable = AppState.sweepData.names[0];

        //  show the first expression at the bottom right
        if (formulaString != null) {
            // The variable name goes in parentheses after the expression, prefixed by the x-axis
            // unit prefix.
            if (formulaVariable != null)
                formulaString = String.format("%s (%s%s)", formulaString, xString, formulaVariable);
            float tMaxX = width / 2 - AppState.ceilScaled(10);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText((String) TextUtils.ellipsize(formulaString, textPaint, tMaxX, TextUtils.TruncateAt.END), width / 2 + AppState.ceilScaled(10),
                    height - textPaint.descent() * 2, textPaint);
        }

        //  specify the analysis type to be displayed above
        textPaint.setTextAlign(Paint.Align.LEFT);
        String analysisLabel = String.format("%s analysis:  ", main.analysis);
        textPaint.getTextBounds(analysisLabel, 0, analysisLabel.length(), r);
        // stringLength is the running x offset for the next trace label, starting after the
        // analysis label plus a 5 px gap.
        int stringLength =  r.width() + 5;
        canvas.drawText(analysisLabel, AppState.ceilScaled(5) + xStart, yStart - textPaint.descent() * 3, textPaint);
        for (CircuitPart part : parts) {
            int trace = part.signalIndex;
            if (part.showPlot != null && part.showPlot.toString().equals("yes")) {   // label only selected traces

                String resultString;
                String st = "";
                // "-real" is appended only for REAL data. The other suffixes are appended for
                // every data type.
                if (part.numType.toString().equals("Real") && AppState.dataType == AppState.REAL)
                    st = "-real";
                else if (part.numType.toString().equals("Imag"))
                    st = "-imag";
                else if (part.numType.toString().equals("Mag"))
                    st = "-magn";
                else if (part.numType.toString().equals("Phase"))
                    st = "-phase";

                // A current trace is labelled with the index of the last cell in sheet, at
                // position firstPin - 1.
                if (part.isInputType())
                    resultString = String.format(Locale.ROOT, "I(%d)%s ", part.sheet.pins[part.firstPin - 1].terminal, st);
                else
                    resultString = String.format("%s%s ", AppState.sweepData.expressions[trace], st);

                textPaint.setColor(part.foreColor);  // set color for this trace

                //  get the text size and add it to the previous for the next trace label
                textPaint.getTextBounds(resultString, 0, resultString.length(), r);
                // Labels are placed left to right. The first one that would pass xEnd stops all
                // remaining labels.
                if (xStart + AppState.ceilScaled(5) + stringLength + r.width() + AppState.ceilScaled(1) < xEnd) {
                    canvas.drawText(resultString, AppState.ceilScaled(5) + xStart + stringLength, yStart - textPaint.descent() * 3, textPaint);
                    stringLength += r.width() + AppState.ceilScaled(1);
                } else
                    break;   // do not write label if it is too long
            }
        }
        canvas.restore();
        // The bitmap is stored before plotReady is set, so anything seeing plotReady gets the new
        // bitmap.
        AppState.plotBitmap = bitmap;
        AppState.plotReady = true;
        return true;
    }

    public void bringOverlaysToFront() {   // bring the pin overlay views to front
        for (Map.Entry<GridPoint, Junction> entry : pinViews.entrySet()) {
            Junction pv = entry.getValue();
            pv.view.bringToFront();
        }
    }

    public void updateTitle(String filename, boolean readComponentLabel) {   // sets the title from the file name or the main component's label
        // ".elst" is 5 characters, so the substring removes exactly the extension. A null filename
        // is passed through unchanged.
        if (!readComponentLabel)   // use the file name without the ".elst" extension
            setTitle(filename != null && filename.endsWith(".elst") ? filename.substring(0, filename.length() - 5) : filename);
        else {
            // Assumes the library holds a component named "Main"; its label becomes the title.
            CircuitPart main = AppState.settingsElement.findByName("Main");
            String projectTitle = main.label.toString();
            setTitle(projectTitle);
        }
    }

    /**
     * Builds ce as a wire from p1 to p2 and registers it. c1 and c2 are used only when auto is
     * false and the straight-line case does not apply.
     */
    public void createWire(CircuitElement ce, GridPoint p1, GridPoint c1, GridPoint c2, GridPoint p2, boolean auto, int type, boolean exists)
    {
        int wireType = type;
        GridPoint wc1 = new GridPoint();
        GridPoint wc2 = new GridPoint();

        PartType pt = AppState.partTypes.get("Wire");

        // Endpoints sharing a grid line need only a single straight segment
        if (exists && ( p1.gridX == p2.gridX || p1.gridY == p2.gridY ) )
        {
            wireType = 1;
        }
        else
        {
            if (auto)
            {
                // routeWire fills wc1 and wc2, and its result replaces the requested type.
                wireType = routeWire(p1, wc1, wc2, p2);
            }
            else
            {
                wc1.gridX = c1.gridX;
                wc1.gridY = c1.gridY;
                wc2.gridX = c2.gridX;
                wc2.gridY = c2.gridY;
            }
        }

        ce.loadPageData(pt, false);

        ce.setWirePointsFromRouting(wireType, p1, wc1, wc2, p2);
        ce.createPins();
        ce.updateLabelsAndBounds(null, false, true, true);
        ce.setPosition(p1);
        ce.addToCircuit();
        ce.registerPins();

        AppState.dumpCircuitState("createWireObject");
    }

    /**
     * Replaces ce with two wires that meet at p. The list comes back as [ce2, ce1] because both
     * are added at index 0. Segment numbers run from 1 to 2*wireCount-1, and any other pairing
     * returns null.
     */
    public final List<CircuitElement> splitWire(CircuitElement ce, GridPoint p)
    {
        List<CircuitElement> list = new ArrayList<>();

        GridPoint wirePoints[] = new GridPoint[5];
        wirePoints[0] = new GridPoint();
        wirePoints[1] = new GridPoint();
        wirePoints[2] = new GridPoint();
        wirePoints[3] = new GridPoint();
        wirePoints[4] = new GridPoint(); // unset control point for straight segments

        // ce.absWirePoints must hold at least eight values, even when the wire has a single segment.
        int auxCoords[] = ce.absWirePoints;
        int wireCount   = ce.wireCount;

        wirePoints[0].gridX = auxCoords[0]; wirePoints[0].gridY = auxCoords[1];
        wirePoints[1].gridX = auxCoords[2]; wirePoints[1].gridY = auxCoords[3];
        wirePoints[2].gridX = auxCoords[4]; wirePoints[2].gridY = auxCoords[5];

        wirePoints[3].gridX = auxCoords[6]; wirePoints[3].gridY = auxCoords[7];

        int wireSegment = ce.findSegmentHit(p);

        CircuitElement ce1 = new CircuitElement(activity, "Wire");

        CircuitElement ce2 = new CircuitElement(activity, "Wire");

        // A hit of 0 leaves ce in the circuit and ends in the null return.
        if (wireSegment != 0)
        {
            this.removeElement(ce);
        }

        if ( (wireCount == 1) && (wireSegment == 1) )
        {
            // Every call here passes exists as false, so createWire keeps the given type and
            // control points and never straightens aligned ends.
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[1], false, 1, false);
        }
        else if ( (wireCount == 2) && (wireSegment == 1) )
        {
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[1],wirePoints[4],wirePoints[2], false, 2, false);
        }
        else if ( (wireCount == 2) && (wireSegment == 2) )
        {
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[2], false, 1, false);
        }
        else if ( (wireCount == 2) && (wireSegment == 3) )
        {
            createWire(ce1, wirePoints[0],wirePoints[1],wirePoints[4],p, false, 2, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[2], false, 1, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 1) )
        {
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[1],wirePoints[2],wirePoints[3], false, 3, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 2) )
        {
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[2],wirePoints[4],wirePoints[3], false, 2, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 3) )
        {
            createWire(ce1, wirePoints[0],wirePoints[1],wirePoints[4],p, false, 2, false);
            createWire(ce2, p,wirePoints[2],wirePoints[4],wirePoints[3], false, 2, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 4) )
        {
            createWire(ce1, wirePoints[0],wirePoints[1],wirePoints[4],p, false, 2, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[3], false, 1, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 5) )
        {
            createWire(ce1, wirePoints[0],wirePoints[1],wirePoints[2],p, false, 3, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[3], false, 1, false);
        }
        else
        {
            return null;
        }

        list.add(0, ce1);
        list.add(0, ce2);

        return list;
    }

    /**
     * Writes the current circuit as XML and zips the whole working directory into f. With
     * libraryExport false, the working directory is the internal circuit directory. With
     * libraryExport true, it is a freshly rebuilt export directory that also holds copies of the
     * pictures. Returns false and logs on any directory, copy, transform or parser failure.
     * Otherwise it returns true once zipDirectory has been called.
     */
    public boolean saveFile(File f, boolean libraryExport) {
        // Save the actual state of the screen as circuit file and zip it into the given file
        // Returns true if successful
        File file;
        // This local String hides the StringBuffer field fileName for the rest of the method, so
        // nothing here changes that field.
        String fileName;

        // Saving to the internal circuit directory
        if (! libraryExport) {
            // The directory must be writable before it is cleared, so a storage error is reported
            // before any existing files are touched.
            if (!AppState.isInternalDirWritable(activity, AppState.tempCircuitSuffix)) {
                writeLog("Circuit", "Error creating internal directory in saveFile()");
                return false;
            } // if
            File circuitDir = new File(activity.getFilesDir(), AppState.tempCircuitSuffix);
            // Existing files are removed first because the whole directory is zipped at the end.
            // Leftovers from an earlier save would otherwise end up in the new archive.
            if (!AppState.clearDirFiles(circuitDir)) {
                writeLog("Circuit", "Error deleting internal directory in saveFile()");
                return false;
            } // if
            // Paths are joined with a literal "/", which matches the Android file system
            // separator.
            fileName = circuitDir.toString() + "/" + AppState.circuitFileName;
            file = new File(fileName);
        } // if

        // Saving to the internal export directory
        else {
            // In the export path the directory is checked, deleted completely, then recreated.
            // After this only the new circuit file and the copied pictures are in it.
            if (!AppState.isInternalDirWritable(activity, AppState.exportDirName)) {
                writeLog("Circuit", "Error creating internal directory in saveFile()");
                return false;
            } // if
            File exportDir = new File(activity.getFilesDir(), AppState.exportDirName);
            // Deletion has to come before mkdirs. File.mkdirs returns false when the directory
            // already exists, and that result would be treated as a failure.
            if (! AppState.deleteRecursively(exportDir)) {
                writeLog("Circuit", "Error deleting internal directory in saveFile()");
                return false;
            } // if
            if (! exportDir.mkdirs()) {
                writeLog("Circuit", "Error creating internal directory in saveFile()");
                return false;
            } // if
            // The leading slash in "/Pictures" still gives a child of exportDir, because
            // File(parent, child) resolves the child against the parent. mkdirs succeeds here only
            // because exportDir was just recreated empty.
            File picturesDir = new File(exportDir, "/Pictures");
            if (! picturesDir.mkdirs()) {
                writeLog("Circuit", "Error creating picture directory in saveFile()");
                return false;
            } // if

            // Copy pictures to picture directory
            File circuitPicturesDir = new File(activity.getFilesDir(), AppState.tempCircuitSuffix + AppState.picturesSuffix);
            // Expects the temporary circuit directory to exist, because listFiles is iterated
            // directly. Only plain files are copied; subdirectories are skipped and not descended
            // into.
            for (File pictureFile: circuitPicturesDir.listFiles()) {

                // Copy picture files
                if (! pictureFile.isDirectory()) {
                    // A single failed copy ends the export with false. Any pictures already copied
                    // stay in the export directory until the next export clears it.
                    if (! AppState.copyFile(pictureFile, new File(picturesDir, pictureFile.getName()))) return false;
                } // if
            } // for

            fileName = exportDir.toString() + "/" + AppState.circuitFileName;
            file = new File(fileName);
        } // if

        // Create new document
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Store current date in the main component
            Calendar calendar = Calendar.getInstance();
            // The pattern uses kk, which counts hours 1 to 24, so a time half past midnight is
            // written as 24:30:00 and mid-afternoon as 14:05:09. The formatter uses the device
            // default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/kk:mm:ss");
            String s = sdf.format(calendar.getTime());
            // The root element must contain a component named "Main". The timestamp and the app
            // version are both written into that component's fields.
            CircuitPart main = AppState.settingsElement.findByName("Main");
            // The save timestamp is kept in the stroke-name field and the version in the version
            // field. Both are changed in memory even if writing or zipping later fails.
            main.setStrokeName(s);

            // Store application version in the main component
            main.setVersion(activity.getString(R.string.version));


            // Any ParserConfigurationException from creating the builder is caught by the outer
            // handler, and the method returns false.
            Document doc = documentBuilderFactory.newDocumentBuilder().newDocument();

            // Create root circuit element
            Element rootElement = doc.createElement("circuit");
            // The document has a single "circuit" root with one "element" child per saved element,
            // in list order.
            doc.appendChild(rootElement);

            // Store elements in the XML tree
            ArrayList<CircuitElement> outList = new ArrayList<>(circuitElements);
            // The root element is always written as the first "element" record, ahead of all
            // canvas elements.
            outList.add(0, AppState.settingsElement);

            // Every element writes name, description, position, rotation, flip and activeSub
            // unconditionally, even when they are empty. Subelement fields below are written only
            // when present.
            for (CircuitElement element : outList) {

                // Create an element record and append it to the root element
                Element elementNode = doc.createElement("element");
                rootElement.appendChild(elementNode); // "rootElement" is "circuit"

                // Store name field
                Element nodeName = doc.createElement("name");
                // The element name is written as a text node even when it is empty, giving an
                // empty "name" tag.
                nodeName.appendChild(doc.createTextNode(element.getType()));   // Create a node "name" and store the name of the element
                elementNode.appendChild(nodeName);

                // Store description field
                Element nodeDescription = doc.createElement("description");
                nodeDescription.appendChild(doc.createTextNode(element.getCategory()));
                elementNode.appendChild(nodeDescription);

                // Store position field
                Element nodePosition = doc.createElement("position");
                // Locale.ROOT keeps the digits ASCII and the minus sign plain whatever the device
                // locale is. Position (12, -3) is written as "(12 -3)", with a single space and
                // the parentheses.
                nodePosition.appendChild(doc.createTextNode(String.format(Locale.ROOT, "(%d %d)", element.getOriginX(), element.getOriginY())));
                elementNode.appendChild(nodePosition);

                // Store rotation field
                Element nodeRotation = doc.createElement("rotation");
                // Rotation is written as a plain decimal integer, for example 90 becomes "90".
                nodeRotation.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%d", element.getRotation())));
                elementNode.appendChild(nodeRotation);

                // Store flip field
                String strFlip = (element.isFlipped()) ? "true" : "false";
                Element nodeFlip = doc.createElement("flip");
                nodeFlip.appendChild(doc.createTextNode(strFlip));
                elementNode.appendChild(nodeFlip);

                // Store activeSub field
                Element nodeActiveSub = doc.createElement("activeSub");
                // activeSub is written with Locale.ROOT for the same reason as position, so 2
                // becomes "2" on any device.
                nodeActiveSub.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%d", element.getVariant())));
                elementNode.appendChild(nodeActiveSub);

                // Store all subelements of the element
                List<CircuitPart> subelements = element.getProperties();
                // Each subelement becomes its own "subelement" node, in list order. A field that
                // is null or has length zero gets no tag at all, so a missing tag and an empty
                // value read the same way. Tag order within a node is fixed by the order of the
                // checks below.
                for (CircuitPart subelement : subelements) {

                    // Append a subelement node to the element node
                    Element nodeSub = doc.createElement("subelement");
                    elementNode.appendChild(nodeSub);

                    // Append all subelement fields
                    if (subelement.getName() != null && subelement.getName().length() > 0) {
                        Element nodeSubName = doc.createElement("name");
                        // The getter result supports length and toString, and the text node
                        // receives the toString form.
                        nodeSubName.appendChild(doc.createTextNode(subelement.getName().toString()));
                        nodeSub.appendChild(nodeSubName);
                    } // if

                    // Title
                    if (subelement.getLabel() != null && subelement.getLabel().length() > 0) {
                        Element node = doc.createElement("title");
                        node.appendChild(doc.createTextNode(subelement.getLabel().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Description
                    if (subelement.getDescription() != null && subelement.getDescription().length() > 0) {
                        Element node = doc.createElement("description");
                        node.appendChild(doc.createTextNode(subelement.getDescription().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Type
                    if (subelement.getKind() != null && subelement.getKind().length() > 0) {
                        Element node = doc.createElement("type");
                        node.appendChild(doc.createTextNode(subelement.getKind().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Editable
                    if (subelement.getEditable() != null && subelement.getEditable().length() > 0) {
                        Element node = doc.createElement("editable");
                        node.appendChild(doc.createTextNode(subelement.getEditable().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Constant
                    if (subelement.getBaseName() != null && subelement.getBaseName().length() > 0) {
                        Element node = doc.createElement("constant");
                        node.appendChild(doc.createTextNode(subelement.getBaseName().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // String
                    if (subelement.getCode() != null && subelement.getCode().length() > 0) {
                        Element node = doc.createElement("string");
                        node.appendChild(doc.createTextNode(subelement.getCode().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Font
                    if (subelement.getFont() != null && subelement.getFont().length() > 0) {
                        Element node = doc.createElement("font");
                        node.appendChild(doc.createTextNode(subelement.getFont().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Value
                    if (subelement.getValue() != null && subelement.getValue().length() > 0) {
                        Element node = doc.createElement("value");
                        node.appendChild(doc.createTextNode(subelement.getValue().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Unit
                    if (subelement.getSuffix() != null && subelement.getSuffix().length() > 0) {
                        Element node = doc.createElement("unit");
                        node.appendChild(doc.createTextNode(subelement.getSuffix().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Min value
                    if (subelement.getMinValue() != null && subelement.getMinValue().length() > 0) {
                        Element node = doc.createElement("minValue");
                        node.appendChild(doc.createTextNode(subelement.getMinValue().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Max value
                    if (subelement.getMaxValue() != null && subelement.getMaxValue().length() > 0) {
                        Element node = doc.createElement("maxValue");
                        node.appendChild(doc.createTextNode(subelement.getMaxValue().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Denotation
                    if (subelement.getDenotation() != null && subelement.getDenotation().length() > 0) {
                        Element node = doc.createElement("denotation");
                        node.appendChild(doc.createTextNode(subelement.getDenotation().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Designation
                    if (subelement.getDesignation() != null && subelement.getDesignation().length() > 0) {
                        Element node = doc.createElement("designation");
                        node.appendChild(doc.createTextNode(subelement.getDesignation().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Model Type
                    if (subelement.getModelType() != null && subelement.getModelType().length() > 0) {
                        Element node = doc.createElement("modelType");
                        node.appendChild(doc.createTextNode(subelement.getModelType().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Subcircuit name
                    if (subelement.getSubckt() != null && subelement.getSubckt().length() > 0) {
                        Element node = doc.createElement("subckt");
                        node.appendChild(doc.createTextNode(subelement.getSubckt().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Shift
                    if (subelement.getShift() != null && subelement.getShift().length() > 0) {
                        Element node = doc.createElement("shift");
                        node.appendChild(doc.createTextNode(subelement.getShift().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Scale
                    if (subelement.getScale() != null && subelement.getScale().length() > 0) {
                        Element node = doc.createElement("scale");
                        node.appendChild(doc.createTextNode(subelement.getScale().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Rotation
                    if (subelement.getRotationText() != null && subelement.getRotationText().length() > 0) {
                        // The subelement rotation is written as stored text, unlike the element
                        // rotation above, which is formatted from an integer.
                        Element node = doc.createElement("rotation");
                        node.appendChild(doc.createTextNode(subelement.getRotationText().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // showGraph
                    if (subelement.getShowGraph() != null && subelement.getShowGraph().length() > 0) {
                        Element node = doc.createElement("showGraph");
                        node.appendChild(doc.createTextNode(subelement.getShowGraph().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // showText
                    if (subelement.getShowText() != null && subelement.getShowText().length() > 0) {
                        Element node = doc.createElement("showText");
                        node.appendChild(doc.createTextNode(subelement.getShowText().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // showIndicator
                    if (subelement.getShowIndicator() != null && subelement.getShowIndicator().length() > 0) {
                        Element node = doc.createElement("showIndicator");
                        node.appendChild(doc.createTextNode(subelement.getShowIndicator().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // showPlot
                    if (subelement.getShowPlot() != null && subelement.getShowPlot().length() > 0) {
                        Element node = doc.createElement("showPlot");
                        node.appendChild(doc.createTextNode(subelement.getShowPlot().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // showBox
                    if (subelement.getShowBox() != null && subelement.getShowBox().length() > 0) {
                        Element node = doc.createElement("showBox");
                        node.appendChild(doc.createTextNode(subelement.getShowBox().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // NumType
                    if (subelement.getNumType() != null && subelement.getNumType().length() > 0) {
                        Element node = doc.createElement("numType");
                        node.appendChild(doc.createTextNode(subelement.getNumType().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Cursor1
                    if (subelement.getCursor1() != null && subelement.getCursor1().length() > 0) {
                        Element node = doc.createElement("cursor1");
                        node.appendChild(doc.createTextNode(subelement.getCursor1().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Cursor2
                    if (subelement.getCursor2() != null && subelement.getCursor2().length() > 0) {
                        Element node = doc.createElement("cursor2");
                        node.appendChild(doc.createTextNode(subelement.getCursor2().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Points
                    if (subelement.getPoints() != null && subelement.getPoints().length() > 0) {
                        Element node = doc.createElement("points");
                        node.appendChild(doc.createTextNode(subelement.getPoints().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Transient analysis parameters
                    // Start time
                    if (subelement.getTransStart() != null && subelement.getTransStart().length() > 0) {
                        Element node = doc.createElement("transStart");
                        node.appendChild(doc.createTextNode(subelement.getTransStart().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Stop time
                    if (subelement.getTransStop() != null && subelement.getTransStop().length() > 0) {
                        Element node = doc.createElement("transStop");
                        node.appendChild(doc.createTextNode(subelement.getTransStop().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Number of points
                    if (subelement.getTransPointCount() != null && subelement.getTransPointCount().length() > 0) {
                        Element node = doc.createElement("transPointCount");
                        node.appendChild(doc.createTextNode(subelement.getTransPointCount().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Initialization condition
                    if (subelement.getTransInitCond() != null && subelement.getTransInitCond().length() > 0) {
                        Element node = doc.createElement("transInitCond");
                        node.appendChild(doc.createTextNode(subelement.getTransInitCond().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // DC Sweep analysis parameters
                    // Start
                    if (subelement.getDcStart() != null && subelement.getDcStart().length() > 0) {
                        Element node = doc.createElement("dcStart");
                        node.appendChild(doc.createTextNode(subelement.getDcStart().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Stop
                    if (subelement.getDcStop() != null && subelement.getDcStop().length() > 0) {
                        Element node = doc.createElement("dcStop");
                        node.appendChild(doc.createTextNode(subelement.getDcStop().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Step
                    if (subelement.getDcStep() != null && subelement.getDcStep().length() > 0) {
                        Element node = doc.createElement("dcStep");
                        node.appendChild(doc.createTextNode(subelement.getDcStep().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Source
                    if (subelement.getDcSrc() != null && subelement.getDcSrc().length() > 0) {
                        Element node = doc.createElement("dcSrc");
                        node.appendChild(doc.createTextNode(subelement.getDcSrc().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // AC analysis parameters
                    // AC start
                    if (subelement.getAcStart() != null && subelement.getAcStart().length() > 0) {
                        Element node = doc.createElement("acStart");
                        node.appendChild(doc.createTextNode(subelement.getAcStart().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // AC stop
                    if (subelement.getAcStop() != null && subelement.getAcStop().length() > 0) {
                        Element node = doc.createElement("acStop");
                        node.appendChild(doc.createTextNode(subelement.getAcStop().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // AC point count
                    if (subelement.getAcPointCount() != null && subelement.getAcPointCount().length() > 0) {
                        Element node = doc.createElement("acPointCount");
                        node.appendChild(doc.createTextNode(subelement.getAcPointCount().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // AC type
                    if (subelement.getAcType() != null && subelement.getAcType().length() > 0) {
                        Element node = doc.createElement("acType");
                        node.appendChild(doc.createTextNode(subelement.getAcType().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Analysis
                    if (subelement.getAnalysis() != null && subelement.getAnalysis().length() > 0) {
                        Element node = doc.createElement("analysis");
                        node.appendChild(doc.createTextNode(subelement.getAnalysis().toString()));
                        nodeSub.appendChild(node);
                    } // if



                    // Show grid
                    if (subelement.getShowGrid() != null && subelement.getShowGrid().length() > 0) {
                        Element node = doc.createElement("showGrid");
                        node.appendChild(doc.createTextNode(subelement.getShowGrid().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Plot color
                    if (subelement.getPlotColor() != null && subelement.getPlotColor().length() > 0) {
                        Element node = doc.createElement("plotColor");
                        node.appendChild(doc.createTextNode(subelement.getPlotColor().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Canvas background color
                    if (subelement.getCanvasBackgroundColor() != null && subelement.getCanvasBackgroundColor().length() > 0) {
                        Element node = doc.createElement("canvasBackgroundColor");
                        node.appendChild(doc.createTextNode(subelement.getCanvasBackgroundColor().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Canvas text color
                    if (subelement.getCanvasTextColor() != null && subelement.getCanvasTextColor().length() > 0) {
                        Element node = doc.createElement("canvasTextColor");
                        node.appendChild(doc.createTextNode(subelement.getCanvasTextColor().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Line width
                    if (subelement.getLineWidth() != null && subelement.getLineWidth().length() > 0) {
                        Element node = doc.createElement("lineWidth");
                        node.appendChild(doc.createTextNode(subelement.getLineWidth().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Date
                    if (subelement.getStrokeName() != null && subelement.getStrokeName().length() > 0) {
                        Element node = doc.createElement("date");
                        node.appendChild(doc.createTextNode(subelement.getStrokeName().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Minimum size
                    if (subelement.getMinSize() != null && subelement.getMinSize().length() > 0) {
                        Element node = doc.createElement("minSize");
                        node.appendChild(doc.createTextNode(subelement.getMinSize().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Maximum size
                    if (subelement.getMaxSize() != null && subelement.getMaxSize().length() > 0) {
                        Element node = doc.createElement("maxSize");
                        node.appendChild(doc.createTextNode(subelement.getMaxSize().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Foreground color
                    if (subelement.getForegroundColor() != null && subelement.getForegroundColor().length() > 0) {
                        Element node = doc.createElement("foregroundColor");
                        node.appendChild(doc.createTextNode(subelement.getForegroundColor().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Background color
                    if (subelement.getBackgroundColor() != null && subelement.getBackgroundColor().length() > 0) {
                        Element node = doc.createElement("backgroundColor");
                        node.appendChild(doc.createTextNode(subelement.getBackgroundColor().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Rounded box
                    if (subelement.getRoundedFlag() != null && subelement.getRoundedFlag().length() > 0) {
                        Element node = doc.createElement("roundedBox");
                        node.appendChild(doc.createTextNode(subelement.getRoundedFlag().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Grid color
                    if (subelement.getGridColor() != null && subelement.getGridColor().length() > 0) {
                        Element node = doc.createElement("gridColor");
                        node.appendChild(doc.createTextNode(subelement.getGridColor().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Box margins
                    if (subelement.getBoxMargins() != null && subelement.getBoxMargins().length() > 0) {
                        Element node = doc.createElement("boxMargins");
                        node.appendChild(doc.createTextNode(subelement.getBoxMargins().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Textbox margins
                    if (subelement.getTextboxMargins() != null && subelement.getTextboxMargins().length() > 0) {
                        Element node = doc.createElement("textboxMargins");
                        node.appendChild(doc.createTextNode(subelement.getTextboxMargins().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Show pins
                    if (subelement.getShowPins() != null && subelement.getShowPins().length() > 0) {
                        Element node = doc.createElement("showPins");
                        node.appendChild(doc.createTextNode(subelement.getShowPins().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // IEC symbols
                    if (subelement.getIecSymbols() != null && subelement.getIecSymbols().length() > 0) {
                        Element node = doc.createElement("iecSymbols");
                        node.appendChild(doc.createTextNode(subelement.getIecSymbols().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Version
                    if (subelement.getVersion() != null && subelement.getVersion().length() > 0) {
                        Element node = doc.createElement("version");
                        // Only the presence of a stored version decides whether this tag is
                        // written. The text always comes from the running app's version resource,
                        // so saving updates every version tag to the current app.
                        node.appendChild(doc.createTextNode(activity.getString(R.string.version)));
                        nodeSub.appendChild(node);
                    } // if

                    // Alignment
                    if (subelement.getAlignment() != null && subelement.getAlignment().length() > 0) {
                        Element node = doc.createElement("alignment");
                        node.appendChild(doc.createTextNode(subelement.getAlignment().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // precision
                    if (subelement.getPrecision() != null && subelement.getPrecision().length() > 0) {
                        Element node = doc.createElement("precision");
                        node.appendChild(doc.createTextNode(subelement.getPrecision().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Automatic time
                    if (subelement.getAutoTime() != null && subelement.getAutoTime().length() > 0) {
                        Element node = doc.createElement("autoTime");
                        node.appendChild(doc.createTextNode(subelement.getAutoTime().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Line color
                    if (subelement.getLineColor() != null && subelement.getLineColor().length() > 0) {
                        Element node = doc.createElement("lineColor");
                        node.appendChild(doc.createTextNode(subelement.getLineColor().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Plot foreground color
                    if (subelement.getPlotForegroundColor() != null && subelement.getPlotForegroundColor().length() > 0) {
                        Element node = doc.createElement("plotForegroundColor");
                        node.appendChild(doc.createTextNode(subelement.getPlotForegroundColor().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Plot background color
                    if (subelement.getPlotBackgroundColor() != null && subelement.getPlotBackgroundColor().length() > 0) {
                        Element node = doc.createElement("plotBackgroundColor");
                        node.appendChild(doc.createTextNode(subelement.getPlotBackgroundColor().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Box border color
                    if (subelement.getBoxBorderColor() != null && subelement.getBoxBorderColor().length() > 0) {
                        Element node = doc.createElement("boxBorderColor");
                        node.appendChild(doc.createTextNode(subelement.getBoxBorderColor().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Control color
                    if (subelement.getControlColor() != null && subelement.getControlColor().length() > 0) {
                        Element node = doc.createElement("controlColor");
                        node.appendChild(doc.createTextNode(subelement.getControlColor().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Graph line width
                    if (subelement.getGraphLineWidth() != null && subelement.getGraphLineWidth().length() > 0) {
                        Element node = doc.createElement("graphLineWidth");
                        node.appendChild(doc.createTextNode(subelement.getGraphLineWidth().toString()));
                        nodeSub.appendChild(node);
                    } // if


                    // Force preserve
                    if (subelement.getForcePreserve() != null && subelement.getForcePreserve().length() > 0) {
                        Element node = doc.createElement("forcePreserve");
                        node.appendChild(doc.createTextNode(subelement.getForcePreserve().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Force gear
                    if (subelement.getForceGear() != null && subelement.getForceGear().length() > 0) {
                        Element node = doc.createElement("forceGear");
                        node.appendChild(doc.createTextNode(subelement.getForceGear().toString()));
                        nodeSub.appendChild(node);
                    } // if



                } // Process subelements


            } // Process elements


            // Write XML content to storage
            try {
                // Write contents to XML file
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // The output is indented by four spaces per level, set by the next two lines
                // together.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                // This property name is namespace-qualified. Under the JAXP rules a transformer
                // that does not support it does not throw IllegalArgumentException.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                // The file is declared and written as UTF-8, so element and subelement text keeps
                // characters outside ASCII.
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                // A new FileOutputStream replaces any existing file at this path. That file was
                // already removed by the earlier clearing or deletion step.
                transformer.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

            } // try
            catch (TransformerException tex) {
                // On a transform or IO failure, whatever was already written stays on disk, but
                // nothing is zipped into f.
                writeLog("Circuit", "TransformerException during saving of a file in saveFile()");
                return false;
            } // catch
            catch (IOException ioex) {
                writeLog("Circuit", "IOException during saving of a file in saveFile()");
                return false;
            } // catch


            // Library export
            if (libraryExport) {
                // The archive holds the circuit file and the Pictures folder. f is used only for
                // its path, as the zip target.
                zipDirectory(new File(activity.getFilesDir(), AppState.exportDirName).toString(), f.getPath());
                return true;
            } //  if

            // Circuit zipping
            else {

                // Only the internal circuit directory is zipped here. Pictures are not copied in
                // this path.
                zipDirectory(new File(activity.getFilesDir(), AppState.tempCircuitSuffix).toString(), f.getPath());
                return true;
            } // else
        } // try
        catch (ParserConfigurationException pcex) {
            // The date and version fields of "Main" may already have been changed when the method
            // returns here.
            writeLog("Circuit", "Error trying to instantiate DocumentBuilder in saveFile()");
            return false;
        } // catch

    } // saveFile

    //--------------------------------------------------------------------------
    // Locate and return the range of the data being displayed in a graph
    //--------------------------------------------------------------------------
    public final float[] getLatestRange(CircuitPart cp, SweepData sd)
    {
        // A new array is built on each call, so callers may change it freely.
        float[] value = new float[2];
        // Phase is checked before input type, so a phase part always gets the phase range.
        if (cp.isPhase()) { value[0] = sd.phaseMin; value[1] = sd.phaseMax; }
        else
        if (cp.isInputType()) { value[0] = sd.currentMin; value[1] = sd.currentMax; }
        else { value[0] = sd.voltageMin; value[1] = sd.voltageMax; }
        return value;
    }

    //--------------------------------------------------------------------------
    // Reduce an array by one element
    //--------------------------------------------------------------------------
    public float[] dropFirst(float[] data)
    {
        // Needs at least one element, because an empty array gives a size of -1 and throws.
        // {1,2,3} becomes {2,3}.
        float[] drop = new float[data.length - 1];
        System.arraycopy(data, 1, drop, 0, data.length - 1);
        return drop;
    }

    //--------------------------------------------------------------------------
    // Set up the correct values for calculation of canvas panning and zooming.
    //--------------------------------------------------------------------------
    public void updateLayout(boolean userSet, boolean noOffset)
    {
        // Determine actual screen pixel width and height
        int widthPx = AppState.frameLayout.getWidth();
        int heightPx = AppState.frameLayout.getHeight();

        // Establish size of the circuit
        GridPoint topLeft = new GridPoint();
        GridPoint bottomRight = new GridPoint();
        int gridWidth = 0;
        int gridHeight = 0;
        for (CircuitElement ce : circuitElements)
        {
            ce.getBounds(topLeft, bottomRight);
            if (bottomRight.gridX > gridWidth) { gridWidth = bottomRight.gridX; }
            if (bottomRight.gridY > gridHeight) { gridHeight = bottomRight.gridY; }
        }

        // Pass this size back into bottomRight
        bottomRight.gridX = gridWidth;
        bottomRight.gridY = gridHeight;
        // With no circuit, these constants will be set
        gridWidth = Math.max(gridWidth, 100);
        gridHeight = Math.max(gridHeight, 100);

        // Modify 'width' and 'height' according to mode
        if (AppState.modeName.equals("Normal"))
        {
            if (!activity.currentCategory.equals("Logic gates")) { gridWidth -= 50; }
            // Normal mode makes the grid square. For example, 100 less 50 for non-logic categories
            // gives 50 by 50.
            gridHeight = gridWidth;
        }
        else
        if (AppState.modeName.equals("Calc") || !AppState.modeName.equals("Restricted"))
        {
            // Both sizes get 50 units of margin, so the grid is at least 150 by 150 here.
            gridWidth += 50;
            gridHeight += 50;
        }
        else
        if (AppState.modeName.equals("Restricted"))
        {
            if (!activity.currentCategory.equals("Logic gates")) { gridWidth -= 50; }
            gridHeight = gridWidth;
        }

        // In Normal mode target at least the minimum size, otherwise the circuit size
        if (AppState.modeName.equals("Normal"))
        {
            // When the screen fits within the limit, the target is the limit. Otherwise it is a
            // square of the larger screen side, so 800 by 1200 gives 1200 by 1200.
            if (widthPx <= AppState.normalLimit && heightPx <= AppState.normalLimit)
            {
                AppState.targetWidth = AppState.normalLimit;
                AppState.targetHeight = AppState.normalLimit;
            }
            else
            {
                AppState.targetWidth = Math.max(widthPx, heightPx);
                AppState.targetHeight = Math.max(widthPx, heightPx);
            }
        }
        else
        {
            AppState.targetWidth = gridWidth;
            AppState.targetHeight = gridHeight;
        }

        // Unless set by the user, set a new scale value to fit the circuit
        // width on screen, clamped to the allowed scale range
        if (!userSet)
        {
            // The fitted scale follows the circuit width only. A 1000 px screen over a 200 unit
            // grid gives 5.0 before clamping.
            float widthScale = AppState.frameLayout.getWidth() / (float) gridWidth;
            if (widthScale < AppState.minZoom) { AppState.scale = AppState.minZoom; }
            else
            if (widthScale > AppState.maxZoom) { AppState.scale = AppState.maxZoom; }
            else
            AppState.scale = widthScale;
        }

        // If 'noOffset' is false, reset the offset to 50,50 units from top left
        if (!noOffset)
        {
            // The offset is 50 grid units turned into pixels, so the scale has to be set first. At
            // scale 2 this is -100.
            AppState.scrollX = -50.0f * AppState.scale;
            AppState.scrollY = -50.0f * AppState.scale;
        }

        // Start processing the new canvas
        resizeCanvas();
    }

    //--------------------------------------------------------------------------
    // Get the correct values set for the data being displayed in a graph
    //--------------------------------------------------------------------------
    public float[] getValues(CircuitPart cp, SweepData sd, int trace)
    {
        float[] data;
        // A null numType, or any other name, falls through to the real values. The trace must be a
        // valid index into the chosen array.
        if (cp.numType != null && cp.numType.toString().equals("Imag")) data = sd.imagValues[trace];
        else
        if (cp.numType != null && cp.numType.toString().equals("Mag")) data = sd.magValues[trace];
        else
        if (cp.numType != null && cp.numType.toString().equals("Phase")) data = sd.phaseValues[trace];
        else
        data = sd.realValues[trace];
        return data;
    }

    //--------------------------------------------------------------------------
    // To allow zipping of a sub folder of the top level directory
    //--------------------------------------------------------------------------
    public final boolean zipFolder(String pre, File zipSubFolder, ZipOutputStream zipOutputStream)
    {
        boolean success = true;

        // The folder must be a readable directory, because listFiles returns null otherwise and
        // the loop cannot run.
        File[] listFiles = zipSubFolder.listFiles();
        ZipEntry zipEntry = null;
        BufferedInputStream bufferedInputStream = null;
        FileInputStream fileInputStream = null;
        for(File file : listFiles)
        {

            if (file.isDirectory())
            {
                try
                {
                    // Zip entry is a directory
                    String subName = pre + file.getName() + "/";
                    zipEntry = new ZipEntry(subName);
                    zipOutputStream.putNextEntry(zipEntry);
                    boolean s = zipFolder(subName, file, zipOutputStream);
                    // A failed subfolder closes its entry and stops the remaining siblings. Other
                    // errors only clear success and the loop goes on.
                    if (!s)
                    {
                        success = false;
                        zipOutputStream.closeEntry();
                        break;
                    }
                    zipOutputStream.closeEntry();
                }
                catch (ZipException ze)
                {
                    writeLog("Circuit", "ZipException 1 in zipSubFolder()");
                    success = false;
                }
                catch (IOException i)
                {
                    writeLog("Circuit", "IOException 1 in zipSubFolder()");
                    success = false;
                }
            }
            else
            {
                // Zip entry is a file
                try
                {
                    int count;
                    byte[] data = new byte[2048];
                    fileInputStream = new FileInputStream(file.getPath());
                    bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
                    zipEntry = new ZipEntry(pre + file.getName());
                    // The entry keeps the file's own modification time.
                    zipEntry.setTime(file.lastModified());
                    zipOutputStream.putNextEntry(zipEntry);

                    // The file is copied in 2048 byte chunks until read returns -1 at the end.
                    while ((count = bufferedInputStream.read(data, 0, 2048)) != -1)
                    {
                        zipOutputStream.write(data, 0, count);
                    }
                    bufferedInputStream.close();
                    zipOutputStream.closeEntry();
                }
                catch (FileNotFoundException f)
                {
                    writeLog("Circuit", "FileNotFoundException in zipSubFolder()");
                    success = false;
                }
                catch (NullPointerException n)
                {
                    writeLog("Circuit", "NullPointerException in zipSubFolder()");
                    success = false;
                }
                catch (IllegalArgumentException ill)
                {
                    writeLog("Circuit", "IllegalArgumentException in zipSubFolder()");
                    success = false;
                }
                catch (ZipException ze)
                {
                    writeLog("Circuit", "ZipException in zipSubFolder()");
                    success = false;
                }
                catch (IOException i)
                {
                    writeLog("Circuit", "IOException in zipSubFolder()");
                    success = false;
                }
            }
        }
        return success;
    }

    // Reads element and symbol definitions from XML into the library or into the current circuit.
    public boolean loadElements(InputStream stream,Destination destination)
    {   boolean ret = true;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {   // refuse external entities
            // These features keep external general and parameter entities in the input from being
            // expanded.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException ignored)
        {
            // the parser does not support these features
        }
        // Any parse, I/O or argument failure below falls through to the log calls and the method
        // returns false. Elements already inserted before the failure stay in the circuit.
        try
        {   DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(stream);

            Element root = doc.getDocumentElement();
            // getChildNodes also returns whitespace text and comment nodes. Their node names never
            // equal the tags tested below, so they are skipped. Unknown tags are skipped the same
            // way.
            NodeList rootNodes = root.getChildNodes();
            int i = 0;
            int j = 0;
             for (i = 0; i < rootNodes.getLength(); i++)
            {
               if (rootNodes.item(i).getNodeName().equals("element"))
                {
                    PartType part = new PartType();
                    NodeList partNodes = rootNodes.item(i).getChildNodes();
                    for (j = 0; j< partNodes.getLength(); j++ )
                    { if (partNodes.item(j).getNodeName().equals("subelement"))
                        {
                            CircuitPart sub = new CircuitPart(activity);
                            NodeList subNodes = partNodes.item(j).getChildNodes();
                            for (int k = 0;k<subNodes.getLength();k++)
                            {String value = subNodes.item(k).getTextContent();
                                String name = subNodes.item(k).getNodeName();

                                // The XML tag names and the setter names do not match one to one.
                                // Each tag is routed to the setter shown, and that mapping must
                                // stay in step with whatever reads these fields back. Repeated
                                // tags overwrite earlier values.
                                if (name.equals("name")) sub.setName(value);
                                else if (name.equals("title")) sub.setLabel(value);
                                else if (name.equals("description")) sub.setDescription(value);
                                else if (name.equals("type")) sub.setKind(value);
                                else if (name.equals("editable")) sub.setEditable(value);
                                else if (name.equals("constant")) sub.setBaseName(value);
                                else if (name.equals("string")) sub.setCode(value);
                                else if (name.equals("font")) sub.setFont(value);
                                else if (name.equals("foregroundColor")) sub.setForegroundColor(value);
                                else if (name.equals("backgroundColor")) sub.setBackgroundColor(value);
                                else if (name.equals("plotColor")) sub.setPlotColor(value);
                                else if (name.equals("showGraph")) sub.setShowGraph(value);
                                else if (name.equals("showText")) sub.setShowText(value);
                                else if (name.equals("showIndicator")) sub.setShowIndicator(value);
                                else if (name.equals("showPlot")) sub.setShowPlot(value);
                                else if (name.equals("showBox")) sub.setShowBox(value);
                                else if (name.equals("shift")) sub.setShift(value);
                                else if (name.equals("scale")) sub.setScale(value);
                                else if (name.equals("rotation")) sub.setRotationText(value);
                                else if (name.equals("numType")) sub.setNumType(value);
                                else if (name.equals("cursor1")) sub.setCursor1(value);
                                else if (name.equals("cursor2")) sub.setCursor2(value);
                                else if (name.equals("points")) sub.setPoints(value);
                                else if (name.equals("value")) sub.setValue(value);
                                else if (name.equals("unit")) sub.setSuffix(value);
                                else if (name.equals("minValue")) sub.setMinValue(value);
                                else if (name.equals("maxValue")) sub.setMaxValue(value);
                                else if (name.equals("denotation")) sub.setDenotation(value);
                                else if (name.equals("designation")) sub.setDesignation(value);
                                else if (name.equals("modelType")) sub.setModelType(value);
                                else if (name.equals("subckt")) sub.setSubckt(value);
                                else if (name.equals("transStart")) sub.setTransStart(value);
                                else if (name.equals("transStop")) sub.setTransStop(value);
                                else if (name.equals("transPointCount")) sub.setTransPointCount(value);
                                else if (name.equals("transInitCond")) sub.setTransInitCond(value);
                                else if (name.equals("dcStart")) sub.setDcStart(value);
                                else if (name.equals("dcStop")) sub.setDcStop(value);
                                else if (name.equals("dcStep")) sub.setDcStep(value);
                                else if (name.equals("dcSrc")) sub.setDcSrc(value);
                                else if (name.equals("acStart")) sub.setAcStart(value);
                                else if (name.equals("acStop")) sub.setAcStop(value);
                                else if (name.equals("acPointCount")) sub.setAcPointCount(value);
                                else if (name.equals("acType")) sub.setAcType(value);
                                else if (name.equals("analysis")) sub.setAnalysis(value);
                                else if (name.equals("showGrid")) sub.setShowGrid(value);
                                else if (name.equals("canvasBackgroundColor")) sub.setCanvasBackgroundColor(value);
                                else if (name.equals("canvasTextColor")) sub.setCanvasTextColor(value);
                                else if (name.equals("lineWidth")) sub.setLineWidth(value);
                                else if (name.equals("date")) sub.setStrokeName(value);
                                else if (name.equals("minSize")) sub.setMinSize(value);
                                else if (name.equals("maxSize")) sub.setMaxSize(value);
                                else if (name.equals("roundedBox")) sub.setRoundedFlag(value);
                                else if (name.equals("gridColor")) sub.setGridColor(value);
                                else if (name.equals("boxMargins")) sub.setBoxMargins(value);
                                else if (name.equals("textboxMargins")) sub.setTextboxMargins(value);
                                else if (name.equals("showPins")) sub.setShowPins(value);
                                else if (name.equals("iecSymbols")) sub.setIecSymbols(value);
                                else if (name.equals("version")) sub.setVersion(value);
                                else if (name.equals("alignment")) sub.setAlignment(value);
                                else if (name.equals("precision")) sub.setPrecision(value);
                                else if (name.equals("autoTime")) sub.setAutoTime(value);
                                else if (name.equals("lineColor")) sub.setLineColor(value);
                                else if (name.equals("plotForegroundColor")) sub.setPlotForegroundColor(value);
                                else if (name.equals("plotBackgroundColor")) sub.setPlotBackgroundColor(value);
                                else if (name.equals("boxBorderColor")) sub.setBoxBorderColor(value);
                                else if (name.equals("controlColor")) sub.setControlColor(value);
                                else if (name.equals("graphLineWidth")) sub.setGraphLineWidth(value);
                                else if (name.equals("forcePreserve")) sub.setForcePreserve(value);
                                else if (name.equals("forceGear")) sub.setForceGear(value);
                            }
                            // The subelement is added even if none of its child tags matched, so a
                            // part always keeps one child per "subelement" tag, in document order.
                            part.addChild(sub);
                        }
                        else if (partNodes.item(j).getNodeName().equals("name"))
                        {
                            part.setName(partNodes.item(j).getTextContent());
                        }
                        else if (partNodes.item(j).getNodeName().equals("description"))
                            part.setLabel(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("position"))
                            part.setPositionText(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("rotation"))
                            part.setRotationText(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("flip"))
                            part.setDescription(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("activeSub"))
                            part.setIndex(partNodes.item(j).getTextContent());
                    }
                    // In library mode, part definitions go only into partTypes. Nothing is
                    // placed on the board.
                    if (destination==Destination.TO_LIBRARY)
                    {
                        String partName = part.getName().toString();
                        // HashMap.put replaces an existing entry, so when two definitions share a
                        // name, the later one in the file wins.
                        AppState.partTypes.put(partName,part);
                    }
                    else
                    { // settings element
                        // The part named "Settings" never becomes a board element. Each one read
                        // replaces the global settings element, so the last one in the file wins.
                        if (part.getName().toString().equals("Settings"))
                        {
                            if (AppState.settingsElement!=null)
                            {
                                AppState.settingsElement =null;
                            }
                            AppState.settingsElement = new CircuitElement(activity,"Settings");
                            AppState.settingsElement.loadPageData(part,true);
                        }
                        else
                        {
                            // part type missing from the library: flag it and report failure
                            if (AppState.partTypes.get(part.getName().toString())==null)
                            { AppState.unknownElementFound =true;
                               // A part missing from the library makes the whole load return
                               // false, but the element is still built and inserted below.
                               ret = false;
                            }
                            // Keep this order. Wire points are parsed before pins are created. The
                            // element gets its labels and bounds, is positioned and is added to the
                            // circuit before its pins are registered. Rotation and flip come after
                            // registration.
                            CircuitElement element = new CircuitElement(activity,part.getName().toString());
                            element.loadPageData(part,true);
                            if (element.isWireMode()) element.parseWirePoints();
                            element.createPins();
                            element.updateLabelsAndBounds(null,false,true,true);
                            element.setPosition(part.getPosition());
                            element.addToCircuit();
                            element.registerPins();
                            element.rotate(part.getRotation(),false);
                            String flipText = part.getDescription().toString();
                            // Only the exact text "true" flips. Any other value, including "True"
                            // or an empty string, leaves the element unflipped.
                            if (flipText.equals("true")) element.flip(false);
                        }

                    }
                }
                else if (rootNodes.item(i).getNodeName().equals("constant"))
                {
                    // Symbol definitions are built in both modes, but only library mode stores
                    // them. In circuit mode a "constant" entry is read and then dropped.
                    SymbolDef symbol = new SymbolDef();
                    NodeList partNodes = rootNodes.item(i).getChildNodes();
                    for (j = 0; j< partNodes.getLength(); j++ )
                    {
                        if (partNodes.item(j).getNodeName().equals("name"))
                        {
                            symbol.setText(partNodes.item(j).getTextContent());
                        }
                        else if (partNodes.item(j).getNodeName().equals("position"))
                            symbol.setPosition(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("rotation"))
                            symbol.setRotation(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("anchor"))
                            symbol.setAnchor(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("pin"))
                            symbol.addPin(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("textbox"))
                        {
                            partNodes.item(j).getTextContent();
                            symbol.addText();
                        }
                        else if (partNodes.item(j).getNodeName().equals("circle"))
                            symbol.addCircle(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("arc"))
                            symbol.addArc(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("line"))
                            symbol.addLine(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("indicator"))
                            symbol.setIndicator(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("wire"))
                        {
                            partNodes.item(j).getTextContent();
                            symbol.addWire();
                        }
                        else if (partNodes.item(j).getNodeName().equals("picture"))
                        {
                            partNodes.item(j).getTextContent();
                            symbol.addPicture();
                        }
                    }
                    if (destination==Destination.TO_LIBRARY)
                    {
                        String symbolName = symbol.getText().toString();
                        // As with parts, a later symbol of the same name replaces an earlier one.
                        AppState.symbolDefs.put(symbolName,symbol); // symbol library keyed by symbol name
                    }
                }
            }
            // true only if every non-settings part was found in partTypes.
            return ret;
        }
        catch (ParserConfigurationException pce)
        {
            writeLog("Circuit","ParserConfigurationException during loading elements in loadElements()");
        }
        catch (SAXException saxe)
        {
            writeLog("Circuit","SAXException during loading elements in loadElements()");
        }
        catch (IOException ioe)
        {
            writeLog("Circuit","IOException during loading elements in loadElements()");
        }
        catch (IllegalArgumentException iae)
        {
            writeLog("Circuit","IllegalArgumentException during loading elements in loadElements()");
        }
        // Reached only after one of the caught exceptions.
        return false;
    }

    public void removeElement(CircuitElement element)
    {
        // "Advanced text" elements are drawn through layout, all others through view. Only the one
        // in use is taken off the board and nulled.
        if (element.getType().equals("Advanced text"))
        {
            AppState.circuitManager.layout.removeView(element.layout);
            element.layout=null;
        }
        else
        {
            AppState.circuitManager.layout.removeView(element.view);
            element.view = null;
        }
        if (element.isWireMode()) // delete edit views if they exist
        {
            AppState.circuitManager.layout.removeView(element.secondSegmentView);
            AppState.circuitManager.layout.removeView(element.thirdSegmentView);
            element.secondSegmentView = null;
            element.thirdSegmentView = null;
        }
        if (element.getType().equals("Picture") || element.getType().startsWith("Custom"))
        {
            // picture, or custom element with embedded picture
            CircuitPart temp=null;
            if (element.getType().startsWith("Custom"))
                temp = element.findByName("Picture"); // used for picture file name
            else
                temp = element.findByName("File"); // used for picture file name
            String t = "";
            if (temp!=null) t = temp.value.toString();
            // Only a name ending in "/" leads to deletion. The slash is stripped first, so
            // "photo.png/" deletes "photo.png". An empty or missing name deletes nothing.
            if (t.endsWith("/"))
            {
                // The folder path is built from app-private storage plus the global base and sub
                // folders. The name from the element is appended after one "/".
                t = t.substring(0, t.length() - 1);
                String pictureFolder = activity.getFilesDir().getPath() + AppState.tempCircuitSuffix + AppState.picturesSuffix;
                String picturePath = pictureFolder + "/" + t; //full pathname
                File file = new File(picturePath);
                // The file is deleted only if it resolves inside the picture folder and exists.
                // Any other name from the element data leaves the file system untouched.
                if (isInsideFolder(file, new File(pictureFolder)) && file.exists()) file.delete();
            }
        }

        // delete from circuitElements
        if (circuitElements.contains(element))
            circuitElements.remove(circuitElements.indexOf(element));

        // remove the subelements: their views, their entries in components, their slots
        // and the selected-part and cursor references
        for (CircuitPart v:element.elements)
        {
            layout.removeView(v.canvasView);

            // delete from components
            if (components.contains(v)) components.remove(components.indexOf(v));

            // free the slot used by this subelement
            if ((v.plotColor!=null) && AppState.isIntegerString(v.plotColor.toString()))
            {
                // Only an all-integer plotColor frees a slot. Other text is skipped by the check
                // above, so parseInt is not expected to throw here.
                int c = Integer.parseInt(v.plotColor.toString());
                // usedPlotColors is indexed 0..19 here. A value outside that range frees nothing
                // rather than overrunning the array.
                if ((c>=0) && (c<20)) AppState.usedPlotColors[c] = 0;
            }

            // A selected subelement clears the selected part, because that may be this
            // subelement.
            if (v.selected)
            {
                selectedPart = null;
            }
            // Clearing these shared references keeps them from pointing at a subelement that is no
            // longer on the board.
            if (cursor1Part==v) cursor1Part=null;
            if (cursor2Part==v) cursor2Part=null;
        }


        // disconnect from the selected and dragged lists
        if (selectedElements.contains(element)) selectedElements.remove(selectedElements.indexOf(element));
        // Each list is checked separately, because an element may be in the selected list, in the
        // dragged list, in both or in neither. Only the first occurrence is removed from each.
        if (draggedElements.contains(element)) draggedElements.remove(draggedElements.indexOf(element));

        // disconnect from pins
        element.removePinsFromJunctions();
    }

    /**
     * Returns true only when the canonical path of file lies strictly below folder. Canonical
     * paths resolve ".." segments and symbolic links, so a name like "../x" cannot reach outside
     * the folder.
     */
    private static boolean isInsideFolder(File file, File folder)
    {
        try
        {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator stops a sibling such as "/data/pics2/a.png" from matching
            // the base "/data/pics".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        }
        catch (IOException e)
        {
            // If either path cannot be resolved, the answer is "not inside", so the caller deletes
            // nothing.
            return false;
        }
    }

	/**
	 * Both flags are passed to every element's setActive. If active is false, the selection is
	 * cleared; if animate is false, the selected part is dropped. Status is updated before the
	 * simulation, which runs only in "Normal" mode, and the redraw comes after it.
	 */
	public void refresh(boolean active, boolean animate)
	{
		for (CircuitElement element : circuitElements)
			element.setActive(active, animate);

		if (!active)
			selectedElements.clear();

		if (!animate && selectedPart != null)
			selectedPart = null;

		refresh();
	}

	// Updates the menu mode, checks the activity in "Normal" mode and resizes and redraws the canvas,
	// leaving the selection as it is.
	public void refresh()
	{
		AppState.circuitManager.updateSelectionMode();

		if (AppState.modeName.equals("Normal"))
			AppState.circuitManager.ensureActivity();

		AppState.circuitManager.resizeCanvas();
	}

	/**
	 * Tries routes between cross.pointA and pointD. With clearCenter, a single L corner is scored,
	 * and swap puts the vertical leg first. Otherwise a Z route is tried, its middle leg scanned
	 * in grid steps between A and D starting near halfway.
	 */
	public void tryInnerRoutes(Bounds cross, boolean swap, boolean clearCenter)
	{
		int gridGap;

		gridGap = AppState.gridPixels;

		if (swap)
		{
			if (clearCenter)
			{
				cross.pointE.gridX = cross.pointA.gridX;
				cross.pointE.gridY = cross.pointD.gridY;
				cross.pointF.gridX = cross.pointA.gridX;
				cross.pointF.gridY = cross.pointD.gridY;

				optimizeRoute(cross, 2);
			}
			else
			{
				// The ends must be more than gridGap + 5 apart, or there is no room for a middle
				// leg and nothing is tried.
				if ((cross.pointD.gridY > cross.pointA.gridY) && (Math.abs(cross.pointD.gridY - cross.pointA.gridY) > gridGap + 5))
				{
					int offset;

					// The halfway offset snapped to the grid: A.y = 0, D.y = 100, gridGap = 20
					// gives Math.round(2.5) = 3, so offset is 60.
					offset = Math.round(((float)cross.pointD.gridY - cross.pointA.gridY) / (gridGap * 2.0F)) * gridGap;

					cross.pointE.gridX = cross.pointA.gridX;
					cross.pointE.gridY = cross.pointA.gridY + offset;
					cross.pointF.gridX = cross.pointD.gridX;
					cross.pointF.gridY = cross.pointA.gridY + offset;

					// Scans from the middle toward D, then resets and scans back toward A. The
					// middle position is scored twice, which cannot change the result because
					// equal scores are rejected.
					while (cross.pointE.gridY < cross.pointD.gridY)
					{
						optimizeRoute(cross, 3);
						cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY + gridGap);
					}

					cross.pointE.gridY = cross.pointF.gridY = (cross.pointA.gridY + offset);

					while (cross.pointE.gridY > cross.pointA.gridY)
					{
						optimizeRoute(cross, 3);
						cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY - gridGap);
					}
				}
				else
				{
					// Reached when D is not below A, or is below it by too little; the distance
					// check here rules out the second case.
					if ((Math.abs(cross.pointA.gridY - cross.pointD.gridY) > gridGap + 5))
					{
						int offset;

						offset = Math.round(((float)cross.pointA.gridY - cross.pointD.gridY) / (gridGap * 2.0F)) * gridGap;

						cross.pointE.gridX = cross.pointA.gridX;
						cross.pointF.gridX = cross.pointD.gridX;

						cross.pointE.gridY = cross.pointF.gridY = (cross.pointD.gridY + offset);

						while (cross.pointE.gridY < cross.pointA.gridY)
						{
							optimizeRoute(cross, 3);
							cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY + gridGap);
						}

						cross.pointE.gridY = cross.pointF.gridY = (cross.pointD.gridY + offset);

						while (cross.pointE.gridY > cross.pointD.gridY)
						{
							optimizeRoute(cross, 3);
							cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY - gridGap);
						}
					}
				}
			}
		}
		else
		{
			if (clearCenter)
			{
				cross.pointE.gridX = cross.pointD.gridX;
				cross.pointE.gridY = cross.pointA.gridY;
				cross.pointF.gridX = cross.pointD.gridX;
				cross.pointF.gridY = cross.pointA.gridY;

				optimizeRoute(cross, 2);
			}
			else
			{
				if ((cross.pointD.gridX > cross.pointA.gridX) && (Math.abs(cross.pointD.gridX - cross.pointA.gridX) > gridGap + 5))
				{
					int offset;

					offset = Math.round(((float)cross.pointD.gridX - cross.pointA.gridX) / (gridGap * 2.0F)) * gridGap;

					cross.pointE.gridY = cross.pointA.gridY;
					cross.pointF.gridY = cross.pointD.gridY;
					cross.pointE.gridX = cross.pointA.gridX + offset;
					cross.pointF.gridX = cross.pointA.gridX + offset;

					while (cross.pointE.gridX < cross.pointD.gridX)
					{
						optimizeRoute(cross, 3);
						cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX + gridGap);
					}

					cross.pointE.gridX = cross.pointF.gridX = (cross.pointA.gridX + offset);

					while (cross.pointE.gridX > cross.pointA.gridX)
					{
						optimizeRoute(cross, 3);
						cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX - gridGap);
					}
				}
				else
				{
					if (Math.abs(cross.pointA.gridX - cross.pointD.gridX) > gridGap + 5)
					{
						int offset;

						offset = Math.round(((float)cross.pointA.gridX - cross.pointD.gridX) / (gridGap * 2.0F)) * gridGap;

						cross.pointE.gridY = cross.pointA.gridY;
						cross.pointF.gridY = cross.pointD.gridY;

						cross.pointE.gridX = cross.pointD.gridX + offset;
						cross.pointF.gridX = cross.pointD.gridX + offset;

						while (cross.pointE.gridX < cross.pointA.gridX)
						{
							optimizeRoute(cross, 3);
							cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX + gridGap);
						}

						cross.pointE.gridX = cross.pointF.gridX = (cross.pointD.gridX + offset);

						while (cross.pointE.gridX > cross.pointD.gridX)
						{
							optimizeRoute(cross, 3);
							cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX - gridGap);
						}
					}
				}
			}
		}
	}

	/**
	 * Scores Z routes whose middle leg lies outside the span of A and D. First it scans from one
	 * grid step past the larger end out to minPixels beyond it. Then it scans from one step before
	 * the smaller end down to minPixels short of it, never reaching 0 or below.
	 */
	public void tryOuterRoutes(Bounds cross, boolean swap)
	{
		int minPixels, gridGap;

		minPixels = AppState.minPixels;
		gridGap = AppState.gridPixels;

		if (swap)
		{
			if (cross.pointA.gridY > cross.pointD.gridY)
			{
				cross.pointE.gridX = cross.pointA.gridX;
				cross.pointF.gridX = cross.pointD.gridX;
				cross.pointE.gridY = cross.pointF.gridY = cross.pointA.gridY + gridGap;

				while (cross.pointE.gridY < cross.pointA.gridY + minPixels)
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY + gridGap);
				}

				cross.pointE.gridY = cross.pointF.gridY = (cross.pointD.gridY - gridGap);

				while (cross.pointE.gridY > Math.max(0, cross.pointD.gridY - minPixels))
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY - gridGap);
				}
			}
			else
			{
				cross.pointE.gridX = cross.pointA.gridX;
				cross.pointF.gridX = cross.pointD.gridX;
				cross.pointE.gridY = cross.pointF.gridY = cross.pointD.gridY + gridGap;

				while (cross.pointE.gridY < cross.pointD.gridY + minPixels)
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY + gridGap);
				}

				cross.pointE.gridY = cross.pointF.gridY = (cross.pointA.gridY - gridGap);

				while (cross.pointE.gridY > Math.max(0, cross.pointA.gridY - minPixels))
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY - gridGap);
				}
			}
		}
		else
		{
			if (cross.pointA.gridX > cross.pointD.gridX)
			{
				cross.pointE.gridY = cross.pointA.gridY;
				cross.pointF.gridY = cross.pointD.gridY;
				cross.pointE.gridX = cross.pointF.gridX = (cross.pointA.gridX + gridGap);

				while (cross.pointE.gridX < cross.pointA.gridX + minPixels)
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX + gridGap);
				}

				cross.pointE.gridX = cross.pointF.gridX = (cross.pointD.gridX - gridGap);

				while (cross.pointE.gridX > Math.max(0, cross.pointD.gridX - minPixels))
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX - gridGap);
				}
			}
			else
			{
				cross.pointE.gridY = cross.pointA.gridY;
				cross.pointF.gridY = cross.pointD.gridY;
				cross.pointE.gridX = cross.pointF.gridX = (cross.pointD.gridX + gridGap);

				while (cross.pointE.gridX < cross.pointD.gridX + minPixels)
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX + gridGap);
				}

				cross.pointE.gridX = cross.pointF.gridX = (cross.pointA.gridX - gridGap);

				while (cross.pointE.gridX > Math.max(0, cross.pointA.gridX - minPixels))
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX - gridGap);
				}
			}
		}
	}

	/**
	 * Scores one candidate route and keeps it in cross only if it beats the stored best. Mode is
	 * the segment count: 1 is straight A to D, 2 goes via corner E, 3 goes via E and F. The pin
	 * count is compared first, then bodyHits, labelHits and overlapLength. Each later score is
	 * only a tie-break when the earlier ones are not worse.
	 */
	public void optimizeRoute(Bounds cross, int mode)
	{
		// A stored route with every score at zero cannot be beaten, so no candidate is evaluated.
		if (cross.overlapLength == 0 && cross.bodyHits == 0 && cross.pinsCrossed == 0 && cross.labelHits == 0)
			return;

		// Created once outside the loop, so the overlap scores add up over all segments of the
		// candidate.
		Bounds newCross = new Bounds();
		int startX, startY;
		int endX, endY;
		int pinsOnRoute = 0;

		for (int m = 0; m < mode; m++)
		{
			if (m == 0 && mode == 1)
			{
				startX = cross.pointA.gridX;
				startY = cross.pointA.gridY;
				endX = cross.pointD.gridX;
				endY = cross.pointD.gridY;
			}
			else if (m == 0 && (mode == 2 || mode == 3))
			{
				startX = cross.pointA.gridX;
				startY = cross.pointA.gridY;
				endX = cross.pointE.gridX;
				endY = cross.pointE.gridY;
			}
			else if (m == 1 && mode == 2)
			{
				startX = cross.pointE.gridX;
				startY = cross.pointE.gridY;
				endX = cross.pointD.gridX;
				endY = cross.pointD.gridY;
			}
			else if (m == 1 && mode == 3)
			{
				startX = cross.pointE.gridX;
				startY = cross.pointE.gridY;
				endX = cross.pointF.gridX;
				endY = cross.pointF.gridY;
			}
			else
			{
				startX = cross.pointF.gridX;
				startY = cross.pointF.gridY;
				endX = cross.pointD.gridX;
				endY = cross.pointD.gridY;
			}

			newCross.pointE.gridX = startX;
			newCross.pointE.gridY = startY;
			newCross.pointF.gridX = endX;
			newCross.pointF.gridY = endY;

			for (CircuitElement element : circuitElements)
			{
				// Pictures, text elements and untyped elements do not block a wire, but their pins
				// are still counted below.
				if (!(element.getType() == null ||
						element.getType().equals("Picture") ||
						element.getType().equals("Textbox") ||
						element.getType().equals("Advanced text")))
				{
					element.measureOverlap(newCross, true);
				}

				// Only a horizontal or vertical segment can hit a pin; a diagonal one counts none.
				// A pin at corner E or F is counted by both segments meeting there, while pins at
				// A and D are never counted.
				for (int pin = 0; pin < element.pinCount; pin++)
				{
					int pinX = element.getPinX(pin);
					int pinY = element.getPinPosY(pin);

					// count pins lying on the segment; which segment ends are included depends on the segment's position in the route
					if (m == 0 && mode == 1)
					{
						if (((startX == endX) && (pinX == startX) && ((pinY > startY) && (pinY < endY) || (pinY < startY) && (pinY > endY))) ||
								((startY == endY) && (pinY == startY) && ((pinX > startX) && (pinX < endX) || (pinX < startX) && (pinX > endX))))
						{
							pinsOnRoute++;
						}
					}
					else if (m == 0 && (mode == 2 || mode == 3))
					{
						if (((startX == endX) && (pinX == startX) && ((pinY > startY) && (pinY <= endY) || (pinY < startY) && (pinY >= endY))) ||
								((startY == endY) && (pinY == startY) && ((pinX > startX) && (pinX <= endX) || (pinX < startX) && (pinX >= endX))))
						{
							pinsOnRoute++;
						}
					}
					else if (m == 1 && mode == 3)
					{
						if (((startX == endX) && (pinX == startX) && ((pinY >= startY) && (pinY <= endY) || (pinY <= startY) && (pinY >= endY))) ||
								((startY == endY) && (pinY == startY) && ((pinX >= startX) && (pinX <= endX) || (pinX <= startX) && (pinX >= endX))))
						{
							pinsOnRoute++;
						}
					}
					else
					{
						if (((startX == endX) && (pinX == startX) && ((pinY >= startY) && (pinY < endY) || (pinY <= startY) && (pinY > endY))) ||
								((startY == endY) && (pinY == startY) && ((pinX >= startX) && (pinX < endX) || (pinX <= startX) && (pinX > endX))))
						{
							pinsOnRoute++;
						}
					}
				}
			}
		}

		// The empty branches mean accept and the final else rejects. Equal scores are rejected, so
		// the first of equally good candidates stays.
		if (pinsOnRoute < cross.pinsCrossed)
		{
		}
		else if (newCross.bodyHits < cross.bodyHits && pinsOnRoute <= cross.pinsCrossed)
		{
		}
		else if (newCross.labelHits < cross.labelHits && pinsOnRoute <= cross.pinsCrossed && newCross.bodyHits <= cross.bodyHits)
		{
		}
		else if (newCross.overlapLength < cross.overlapLength && pinsOnRoute <= cross.pinsCrossed && newCross.bodyHits <= cross.bodyHits && newCross.labelHits <= cross.labelHits)
		{
		}
		else
			return;

		// A straight route (mode 1) leaves B and C unchanged; for mode 2 both bends are the single
		// corner E.
		if (mode == 2)
		{
			cross.pointB.gridX = cross.pointE.gridX;
			cross.pointB.gridY = cross.pointE.gridY;
			cross.pointC.gridX = cross.pointE.gridX;
			cross.pointC.gridY = cross.pointE.gridY;
		}
		else if (mode == 3)
		{
			cross.pointB.gridX = cross.pointE.gridX;
			cross.pointB.gridY = cross.pointE.gridY;
			cross.pointC.gridX = cross.pointF.gridX;
			cross.pointC.gridY = cross.pointF.gridY;
		}

		cross.overlapLength = newCross.overlapLength;
		cross.bodyHits = newCross.bodyHits;
		cross.labelHits = newCross.labelHits;
		cross.pinsCrossed = pinsOnRoute;
		// Records how many segments the kept route has; routeWire returns this value.
		cross.segmentCount = mode;
	}

	/**
	 * Chooses bends for a wire from start to finish and writes them to output1 and output2.
	 * Returns the segment count, 1 to 3, of the best route found.
	 */
	public int routeWire(GridPoint start, GridPoint output1, GridPoint output2, GridPoint finish)
	{
		int gridGap;
		int pin;
		int newX;
		int newY;
		int horizPinsGood = 0;
		int horizPinsBad = 0;
		int verticPinsBad = 0;

		gridGap = AppState.gridPixels;

		Bounds cross = new Bounds();

		// Pin probing only steers the order of L and Z routes, so a straight wire skips it.
		if ((start.gridY != finish.gridY) && (start.gridX != finish.gridX))
		{
			for (CircuitElement element: circuitElements)
			{
				for (pin = 0; pin < element.pinCount; pin++)
				{
					int pinX = element.getPinX(pin);
					int pinY = element.getPinPosY(pin);

					if (pinX == start.gridX && pinY == start.gridY)
					{
						// Reset before each probe so each pin's overlap is judged on its own.
						cross.overlapLength = 0;

						if (element.pins[pin].horizontal)
						{
							if (finish.gridX > start.gridX) // point right
								newX = (start.gridX + gridGap);
							else
								newX = (start.gridX - gridGap);

							cross.pointE.gridX = start.gridX;
							cross.pointE.gridY = start.gridY;
							cross.pointF.gridX = newX;
							cross.pointF.gridY = start.gridY;

							element.measureOverlap(cross, false);

							// A good horizontal pin is one whose first grid step toward finish
							// overlaps nothing.
							if (cross.overlapLength > 0)
								horizPinsBad++;
							else
								horizPinsGood++;
						}
						else
						{
							if (finish.gridY > start.gridY) // point down?
								newY = (start.gridY + gridGap);
							else
								newY = (start.gridY - gridGap);

							cross.pointE.gridX = start.gridX;
							cross.pointE.gridY = start.gridY;
							cross.pointF.gridX = start.gridX;
							cross.pointF.gridY = newY;

							element.measureOverlap(cross, false);

							if (cross.overlapLength > 0)
								verticPinsBad++;
						}
					}
				}
			}
		}

		if (AppState.debugEnabled)
		{
			AppState.circuitManager.writeLog("Circuit", "horizPinsGood = " + horizPinsGood);
			AppState.circuitManager.writeLog("Circuit", "horizPinsBad = " + horizPinsBad);
			AppState.circuitManager.writeLog("Circuit", "verticPinsBad = " + verticPinsBad);
		}

		// Worst possible scores, so the first candidate tried is always accepted. This also keeps
		// optimizeRoute's early return from firing.
		cross.overlapLength = cross.bodyHits = cross.pinsCrossed = cross.labelHits = Integer.MAX_VALUE;
		cross.segmentCount = 3;

		cross.pointA.gridX = start.gridX;
		cross.pointA.gridY = start.gridY;
		cross.pointD.gridX = finish.gridX;
		cross.pointD.gridY = finish.gridY;

		if ((start.gridY == finish.gridY) || (start.gridX == finish.gridX))
		{
			int minPixels;

			minPixels = AppState.minPixels;
			gridGap = AppState.gridPixels;

			// Straight case: the direct line is tried first. Then U-shaped detours step one grid
			// gap at a time out to minPixels on either side.
			optimizeRoute(cross, 1);

			if (cross.pointA.gridX == cross.pointD.gridX)
			{
				cross.pointE.gridY = cross.pointA.gridY;
				cross.pointF.gridY = cross.pointD.gridY;
				cross.pointE.gridX = cross.pointF.gridX = (cross.pointA.gridX - gridGap);

				// Math.max(0, ...) keeps detours from passing coordinate 0; if the first step
				// would already pass it, that side is skipped.
				while (cross.pointE.gridX > Math.max(0, cross.pointA.gridX - minPixels))
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX - gridGap);
				}

				cross.pointE.gridX = cross.pointF.gridX = (cross.pointA.gridX + gridGap);

				while (cross.pointE.gridX < cross.pointA.gridX + minPixels)
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridX = cross.pointF.gridX = (cross.pointE.gridX + gridGap);
				}
			}
			else if (cross.pointA.gridY == cross.pointD.gridY)
			{
				cross.pointE.gridX = cross.pointA.gridX;
				cross.pointF.gridX = cross.pointD.gridX;
				cross.pointE.gridY = cross.pointF.gridY = (cross.pointA.gridY - gridGap);

				while (cross.pointE.gridY > Math.max(0, cross.pointA.gridY - minPixels))
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY - gridGap);
				}

				cross.pointE.gridY = cross.pointF.gridY = (cross.pointA.gridY + gridGap);

				while (cross.pointE.gridY < cross.pointA.gridY + minPixels)
				{
					optimizeRoute(cross, 3);
					cross.pointE.gridY = cross.pointF.gridY = (cross.pointE.gridY + gridGap);
				}
			}
		}
		else if ((verticPinsBad > 0) || ((horizPinsGood > 0) && (horizPinsBad == 0)))
		{
			// The horizontal-first L route is tried first when a vertical pin is blocked, or when
			// horizontal pins leave cleanly and none are blocked. Each later strategy runs only
			// while some score is nonzero. Since optimizeRoute keeps only improvements, a later
			// strategy never makes the result worse.
			tryInnerRoutes(cross, false, true);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryInnerRoutes(cross, true, true);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryInnerRoutes(cross, false, false);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryInnerRoutes(cross, true, false);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryOuterRoutes(cross, false);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryOuterRoutes(cross, true);
		}
		else
		{
			// Otherwise the vertical-first L route leads.
			tryInnerRoutes(cross, true, true);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryInnerRoutes(cross, false, true);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryInnerRoutes(cross, true, false);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryInnerRoutes(cross, false, false);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryOuterRoutes(cross, true);

			if ((cross.overlapLength > 0) || (cross.bodyHits > 0) || (cross.pinsCrossed > 0) || (cross.labelHits > 0))
				tryOuterRoutes(cross, false);
		}

		if (AppState.debugEnabled)
		{
			AppState.circuitManager.writeLog("Circuit", "cross.result = " + cross.overlapLength);
			AppState.circuitManager.writeLog("Circuit", "cross.elems = " + cross.bodyHits);
			AppState.circuitManager.writeLog("Circuit", "cross.pins = " + cross.pinsCrossed);
			AppState.circuitManager.writeLog("Circuit", "cross.subs = " + cross.labelHits);
		}

		output1.gridX = cross.pointB.gridX;
		output1.gridY = cross.pointB.gridY;

		output2.gridX = cross.pointC.gridX;
		output2.gridY = cross.pointC.gridY;

		return cross.segmentCount;
	}

    /* Creates the netlist for the simulation */
    public String createNetlist(final String netlistName) {

        // Returns null when the netlist file was written; any other result is a localized message
        // for the user, and the file is then not written.
        CircuitPart found, first, main, mainSettings;
        ArrayList<String> modelNames = new ArrayList<>();
        ArrayList<String> subcktNames = new ArrayList<>();
        StringBuffer elementText, paramsText, extraParams, elementName, netlist, models, subckts;
        StringBuffer subcktText;
        String mainString, subcktName, valText, voltAmplitude, voltPhase, model, modelDir = "", modelText;
        String rshuntText, rseriesText;
        File file;
        BufferedInputStream buf;
        Matcher m;
        Pattern subcktLine, startWord, endWord;
        Iterator<Map.Entry<GridPoint, Junction>> iterator;
        byte[] fileContents;
        int[] ints;
        boolean isParam;
        boolean useExtra;
        int pinNum = 1;
        int count = 1;
        int itemCount, expMod, nodeNum, vdiffCount;
        double value;
        float offset, frequency, pulseWidth, delay, period, amplitude, initAmp;

        // Gives every component in each board view that view's sequence number through setNode,
        // starting at 1, in the map's iteration order. pinNum ends as pinViews.size() + 1, so
        // element-side node numbers start after these.
        iterator = pinViews.entrySet().iterator();
        while (iterator.hasNext()) {
            for (Component component : iterator.next().getValue().getItems()) {
                component.setNode(pinNum);
            }
            pinNum++;
        }

        netlist = new StringBuffer();
        netlist.append("\n*--------------Netlist------------------\n");
        netlist.append("\n*--------------Elements-----------------\n\n");
        models = new StringBuffer();
        subckts = new StringBuffer();
        first = AppState.settingsElement.findByName("Main");

        for (CircuitElement element : circuitElements) {
            if (!(element.getType().equals("Textbox") || element.getType().equals("Picture") ||
                        element.getType().equals("Advanced text"))) {
                main = element.findElement("Main");
                if (main == null) {
                    writeLog("Circuit", "Cannot read main subelement in createNetlist()");
                    return activity.getResources().getString(R.string.Error_during_Netlist_creation);
                }
                // && binds tighter than ||, so the last two tests form one term. Every element is
                // written when simulation is disabled, when it is not forced and Main's
                // forcePreserve is not "yes", or when it is not enabled. Otherwise only elements
                // with no subckt that are not Custom are written, and subckt or Custom elements are
                // left out of the netlist.
                if ((AppState.simulationDisabled == true) || (AppState.forceSimulation == false && (first == null || !first.getForcePreserve().toString().equals("yes"))) ||
                            AppState.simulationEnabled == false || (main.getSubckt() == null || main.getSubckt().length() <= 0) &&
                            !element.getType().startsWith("Custom")) {
                    elementText = new StringBuffer("\n");
                    paramsText = new StringBuffer();
                    extraParams = new StringBuffer();
                    elementName = new StringBuffer();
                    // Only elements with hasRefdes set get a name prefix. Elements with a subckt
                    // or a Custom type take "X", the SPICE subcircuit-instance letter.
                    if (element.hasRefdes() == true) {
                        if ((main.getSubckt() == null || main.getSubckt().length() <= 0) &&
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
                        if ((AppState.simulationDisabled == false) && (AppState.forceSimulation == true ||
                                    (first != null && first.getForcePreserve().toString().equals("yes")))
                                    && AppState.simulationEnabled == true && AppState.lastSweep != null) {
                            if (element.getType().equals("Inductor")) {
                                found = element.findByName("pin-1-L-I");
                                offset = 0.0f;
                                if (found != null) {
                                    itemCount = AppState.lastSweep.signalCount;
                                    mainString = String.format(Locale.ROOT, "vpterm9%d#branch",
                                                found.getSheet().getStartPins()[found.getFirstPin()-1].getTerminal());
                                    for (int i = 0; i < itemCount; i++) {
                                        if (AppState.lastSweep.expressions[i].equals(mainString)) {
                                            // Takes the last sample of the matching branch
                                            // current, so the inductor starts the new run with the
                                            // current it ended the previous one with. The pin
                                            // index is getFirstPin() - 1 on the found item's
                                            // sheet. If no expression matches, IC stays 0.
                                            offset = AppState.lastSweep.realValues[i][AppState.lastSweep.realValues[0].length-1];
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
                            modelDir = activity.getFilesDir().getPath();
                            modelDir += "/" + model;
                            File modelFile = new File(modelDir + "/" + mainString);
                            if (modelFile.exists()) {
                                useExtra = true;
                            }
                        }
                        found = element.findElement("label-param");
                        if (found != null && (main.getSubckt() == null || main.getSubckt().length() <= 0) &&
                                    (main.getModelType() == null || main.getModelType().length() <= 0)) {
                            elementName.append(" ");
                            // Values are written as a mantissa and a power of ten with exponent 3
                            // * unitOrder - 15. Order 5 gives E0, and each step is a factor of
                            // 1000. Example: value 4.7 with order 6 is written "4.7E3". The same
                            // rule is used for every parameter below.
                            expMod = 3 * AppState.unitOrder(found.getSuffix().toString());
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
                                            found.getValue() != null && found.getSuffix() != null) {
                                    paramsText.append(" ");
                                    expMod = 3 * AppState.unitOrder(found.getSuffix().toString()) - 15;
                                    if (found.getName() != null && found.getName().toString().equals("Phase")) {
                                        // phase in degrees converted to a time delay
                                        if (frequency == 0.0f) {
                                            offset = 0.0f;
                                        } else {
                                            value = AppState.parseDoubleSafe(found.getValue().toString());
                                            // Example: a phase of 90 with exponent 0 at 1 kHz
                                            // gives 90 / (360 * 1000) = 0.25 ms. Frequency is
                                            // filled from the Frequency item, so that item must
                                            // come before Phase in the property list; otherwise
                                            // frequency is still 0 and the delay is 0.
                                            offset = (float)(Math.pow(10, expMod) * value) / (360.0f * frequency);
                                        }
                                        if (AppState.simulationDisabled == false && (AppState.forceSimulation == true || (first != null && first.getForcePreserve().toString().equals("yes"))) &&
                                                AppState.simulationEnabled == true) {
                                            if (AppState.lastSweep == null) {
                                                mainSettings = AppState.settingsElement.findByName("Main");
                                                // First run: posX keeps the analysis start time
                                                // minus the phase delay, where the start is 0 when
                                                // Main's autoTime is "yes" and startAtZero is set,
                                                // or when there is no Main entry.
                                                // offsetX keeps the frequency and timeOrigin restarts
                                                // at 0; the next run reads these back.
                                                element.setPosX((mainSettings == null || mainSettings.getAutoTime().toString().equals("yes") && AppState.startAtZero == true
                                                            ? 0.0f : AppState.parseFloatSafe(mainSettings.getTransStart().toString())) - offset);
                                                element.setOffsetX(frequency);
                                                timeOrigin = 0.0f;
                                            } else {
                                                if (frequency > 0.0f) {
                                                    float lastTime = AppState.lastSweep.realValues[0][AppState.lastSweep.realValues[0].length-1];
                                                    float rate = element.getOffsetX();
                                                    // Later runs: cycles counts the periods elapsed up
                                                    // to the last sample of the previous run, clamped at
                                                    // 0. Its fraction divided by the frequency is the
                                                    // time already spent in the current cycle. Example:
                                                    // offsetX 1000 and posX + lastTime - timeOrigin =
                                                    // 2.25 ms give 2.25 cycles, so 0.25 ms.
                                                    float cycles = Math.max((element.getPosX() + (lastTime - timeOrigin)) * rate, 0.0f);
                                                    offset = (cycles - (float)Math.floor(cycles)) / frequency;
                                                } else {
                                                    offset = 0.0f;
                                                }
                                                // The delay written is the negative of that time,
                                                // while posX keeps it positive for the next
                                                // run.
                                                offset = -offset;
                                                element.setPosX(-offset);
                                                element.setOffsetX(frequency);
                                            }
                                        }
                                        valText = AppState.formatValue(ints, offset, 8, false, false, false);
                                        expMod = 3 * ints[1] - 15;
                                        // formatValue reports the unit order in ints[1]; when
                                        // ints[0] is -1 the text is written with no exponent.
                                        if (ints[0] == -1) {
                                            paramsText.append(valText);
                                        } else {
                                            paramsText.append(valText + "E" + expMod);
                                        }
                                    } else if (AppState.simulationDisabled == false && (AppState.forceSimulation == true || (first != null && first.getForcePreserve().toString().equals("yes"))) &&
                                                AppState.simulationEnabled == true && found.getName() != null && found.getName().toString().equals("Period")) {
                                        // Period rebuilds the whole PULSE argument list from the
                                        // collected values, so text added for earlier items is
                                        // dropped here. Initial, Pulsed, Delay and Width are
                                        // picked up only after this branch, for their own items.
                                        // They must therefore come before Period in the property
                                        // list.
                                        paramsText.delete(0, paramsText.length());
                                        value = AppState.parseDoubleSafe(found.getValue().toString());
                                        period = (float)(Math.pow(10, expMod) * value);
                                        if (AppState.lastSweep == null) {
                                            mainSettings = AppState.settingsElement.findByName("Main");
                                            element.setPosX(mainSettings != null && mainSettings.getAutoTime().toString().equals("yes") && AppState.startAtZero == true
                                                        ? 0.0f : AppState.parseFloatSafe(mainSettings.getTransStart().toString()));
                                            if (period == 0.0f) {
                                                element.setOffsetX(0.0f);
                                            } else {
                                                element.setOffsetX(1.0f / period);
                                            }
                                            timeOrigin = 0.0f;
                                        } else {
                                            float lastTime = AppState.lastSweep.realValues[0][AppState.lastSweep.realValues[0].length-1];
                                            float rate = element.getOffsetX();
                                            float cycles = Math.max((element.getPosX() + (lastTime - timeOrigin)) * rate, 0.0f);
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
                                            element.setPosX(offset);
                                            if (period == 0.0f) {
                                                element.setOffsetX(0.0f);
                                            } else {
                                                element.setOffsetX(1.0f / period);
                                            }
                                        }
                                        // Arguments follow the SPICE PULSE order V1 V2 TD TR TF PW
                                        // PER, with rise and fall times fixed at 0.
                                        paramsText.append(new StringBuilder(" ").append(AppState.toEngNotation(initAmp)).
                                                    append(" ").append(AppState.toEngNotation(amplitude)).append(" ").
                                                    append(AppState.toEngNotation(delay)).append(" 0 0 ").
                                                    append(AppState.toEngNotation(pulseWidth)).append(" ").
                                                    append(AppState.toEngNotation(period)).toString());
                                    } else {
                                        paramsText.append(found.getValue() + "E" + expMod);
                                    }
                                    if (found.getName() != null && found.getName().toString().equals("Amplitude")) {
                                        voltAmplitude = found.getValue() + "E" + expMod;
                                    } else if (found.getName() != null && found.getName().toString().equals("Phase")) {
                                        voltPhase = found.getValue() + "E" + expMod;
                                    } else if (found.getName() != null && found.getName().toString().equals("Frequency")) {
                                        value = AppState.parseDoubleSafe(found.getValue().toString());
                                        frequency = (float)(Math.pow(10, expMod) * value);
                                    }
                                    if (AppState.simulationDisabled == false && (AppState.forceSimulation == true || (first != null && first.getForcePreserve().toString().equals("yes"))) &&
                                            AppState.simulationEnabled == true) {
                                        if (found.getName() != null && found.getName().toString().equals("Initial")) {
                                            value = AppState.parseDoubleSafe(found.getValue().toString());
                                            initAmp = (float)(Math.pow(10, expMod) * value);
                                        } else if (found.getName() != null && found.getName().toString().equals("Pulsed")) {
                                            value = AppState.parseDoubleSafe(found.getValue().toString());
                                            amplitude = (float)(Math.pow(10, expMod) * value);
                                        } else if (found.getName() != null && found.getName().toString().equals("Delay")) {
                                            value = AppState.parseDoubleSafe(found.getValue().toString());
                                            delay = (float)(Math.pow(10, expMod) * value);
                                        } else if (found.getName() != null && found.getName().toString().equals("Width")) {
                                            value = AppState.parseDoubleSafe(found.getValue().toString());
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
                        } else if ((main.getSubckt() != null && main.getSubckt().length() > 0) ||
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
                                    elementName.append(main.getSubckt());
                                    elementName.append("\n");
                                    // An .INCLUDE is written once per subckt file, however many
                                    // elements use it.
                                    if (!subcktNames.contains(main.getSubckt().toString())) {
                                        subcktNames.add(0, main.getSubckt().toString());
                                        mainString = AppState.filesDirPath + "/";
                                        models.append(".INCLUDE " + mainString);
                                        models.append(main.getSubckt());
                                        models.append("\n");
                                    }
                                }
                            } else {
                                elementName.append(" ");
                                elementName.append(main.getSubckt() + "X" + element.getName() + element.getLabel());
                                elementName.append("\n");
                                file = new File(activity.getFilesDir(), main.getSubckt().toString());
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
                                                found.getCode() != null && found.getSuffix() != null) {
                                        // Codes ending in "=" are key=value settings, and the
                                        // token right after the code is replaced. For a relay's
                                        // threshold voltage every occurrence is replaced;
                                        // otherwise only the first is.
                                        if (found.getCode().toString().endsWith("=")) {
                                            subcktLine = Pattern.compile(String.format("(%s)(\\S+)",
                                                        found.getCode()), Pattern.MULTILINE);
                                            m = subcktLine.matcher(modelText);
                                            expMod = 3 * AppState.unitOrder(found.getSuffix().toString()) - 15;
                                            valText = found.getValue() + "E" + expMod;
                                            if (m.find()) {
                                                if (element.getType().equals("Relay SPDT") && found.getName().toString().equals("Threshold voltage")) {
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
                                            expMod = 3 * AppState.unitOrder(found.getSuffix().toString()) - 15;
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
                                // (subckt + "X" + name + label), so parameter copies of one file
                                // do not collide.
                                subcktLine = Pattern.compile(new StringBuilder(".SUBCKT ").append(main.getSubckt().toString()).toString());
                                m = subcktLine.matcher(modelText);
                                if (m.find()) {
                                    modelText = m.replaceFirst(new StringBuilder(".SUBCKT ").append(main.getSubckt().toString()).
                                            append("X").append(element.getName()).append(element.getLabel()).toString());
                                } else {
                                    writeLog("Circuit", "No matching SUBCKT 1 name in subckt file in createNetlist()");
                                }
                                endWord = Pattern.compile(new StringBuilder(".ENDS ").append(main.getSubckt().toString()).toString());
                                m = endWord.matcher(modelText);
                                if (m.find()) {
                                    modelText = m.replaceFirst(new StringBuilder(".ENDS ").append(main.getSubckt().toString()).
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
                            // One .INCLUDE per model name, of the file checked above,
                            // filesDir/<kind>/<name>.
                            if (!modelNames.contains(mainString)) {
                                modelNames.add(0, mainString);
                                models.append(".INCLUDE ");
                                models.append(modelDir + "/");
                                models.append(mainString);
                                models.append("\n");
                            }
                        } else if (main.getModelType() != null && main.getModelType().length() > 0) {
                            itemCount = element.getProperties().size();
                            for (int i = 0; i < itemCount; i++) {
                                found = element.getProperties().get(i);
                                if (found.isParamKind() && found.getValue() != null &&
                                            found.getCode() != null && found.getSuffix() != null) {
                                    expMod = 3 * AppState.unitOrder(found.getSuffix().toString()) - 15;
                                    valText = found.getValue() + "E" + expMod;
                                    paramsText.append(" ").append(found.getCode().toString()).append("=").append(valText);
                                }
                            }
                            if (element.getType().equals("NPN") || element.getType().equals("PNP")) {
                                // NPN and PNP always get these junction capacitances after the
                                // user parameters.
                                paramsText.append(" cje=20p cjc=15p");
                            }
                            // Builds an inline .MODEL named MOD + name + label with modelType as
                            // the model type, so each element has its own model card for its
                            // instance line.
                            elementName.append(" MOD");
                            elementName.append(element.getName() + element.getLabel());
                            elementName.append(extraParams.toString());
                            elementName.append("\n.MODEL MOD");
                            elementName.append(element.getName() + element.getLabel());
                            elementName.append(" ");
                            elementName.append(main.getModelType());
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

        if ((AppState.simulationDisabled == false) && (AppState.forceSimulation == true || (first != null &&
                    first.getForcePreserve().toString().equals("yes"))) && AppState.simulationEnabled == true) {
            // pinNum and count are now the next free node and terminal numbers.
            mainString = createSubcircuitNetlist(pinNum, count);
            if (mainString == null) {
                return activity.getResources().getString(R.string.Error_during_Netlist_creation);
            }
            netlist.append(mainString);
        }

        mainSettings = AppState.settingsElement.findByName("Main");
        if (mainSettings == null) {
            writeLog("Circuit", "Cannot read settings");
            return activity.getResources().getString(R.string.Cannot_read_Settings);
        }

        netlist.append("\n*--------------Models-------------------\n\n");
        netlist.append(models.toString());
        netlist.append("\n*--------------Subckts-------------------\n\n");
        netlist.append(subckts.toString());
        netlist.append("\n*--------------Analysis commands--------\n\n");
        if (mainSettings.getAnalysis() != null && mainSettings.getAnalysis().toString().equals("Transient")) {
            float startTime, stopTime, endTime, span, step, maxStep;
            if (mainSettings.getAutoTime().toString().equals("yes") && AppState.startAtZero == true) {
                stopTime = AppState.fixedStopTime;
                startTime = 0.0f;
            } else {
                startTime = AppState.parseFloatSafe(mainSettings.getTransStart().toString());
                stopTime = AppState.parseFloatSafe(mainSettings.getTransStop().toString());
            }
            if (startTime >= stopTime) {
                writeLog("Circuit", "Transient start time is equaled or higher than stop time in createNetlist()");
                return activity.getResources().getString(R.string.Start_time_is_equaled_or_higher_than_stop_time);
            }
            itemCount = AppState.parseIntSafe(mainSettings.getTransPointCount().toString());
            if (itemCount < 20 || itemCount > 5000) {
                writeLog("Circuit", "Transient point count should be between 20 and 5000 in createNetlist()");
                return activity.getResources().getString(R.string.Point_count_should_be_between_20_and_5000);
            }
            if (AppState.simulationEnabled == true && AppState.timeStepOverride == true) {
                endTime = stopTime - startTime;
                if (AppState.forceSimulation == false && (first == null || !first.getForcePreserve().toString().equals("yes"))) {
                    // continue from where the previous run ended
                    startTime = AppState.timeOffset;
                    // Example: start 0, stop 2 and timeOffset 4 give a window of 4 to 6, and
                    // timeOffset becomes 6 for the next run.
                    endTime = startTime + endTime;
                    AppState.timeOffset = endTime;
                } else if (AppState.lastSweep != null) {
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
            // The divisor is clamped to 1..1000 and written back to AppState. maxStep is the
            // step divided by it, so a 10 ms step with divisor 10 gives 1 ms.
            if (AppState.stepDivisor < 1.0f) {
                AppState.stepDivisor = 1.0f;
            }
            if (AppState.stepDivisor > 1000.0f) {
                AppState.stepDivisor = 1000.0f;
            }
            maxStep = step / AppState.stepDivisor;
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
                        double valTemp = Math.pow(10, 3 * AppState.unitOrder(found.getSuffix().toString())) * Math.pow(10, (-15));
                        value = AppState.parseFloatSafe(found.getValue().toString());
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
            // UIC is added when denotation is "yes" or when the run continues from earlier sweep
            // data, which is the case where IC= and NODESET values come from that data.
            if ((mainSettings.getDenotation() != null && mainSettings.getDenotation().toString().equals("yes")) ||
                        ((AppState.forceSimulation == true || (first != null && first.getForcePreserve().toString().equals("yes"))) &&
                         AppState.simulationEnabled == true && AppState.lastSweep != null)) {
                // Arguments follow the SPICE .tran order: step, stop, start, maximum step.
                netlist.append(String.format(Locale.ROOT, ".tran %s %s %s %s UIC\n", String.valueOf(step), String.valueOf(endTime),
                            String.valueOf(startTime), String.valueOf(maxStep)));
            } else {
                netlist.append(String.format(Locale.ROOT, ".tran %s %s %s %s\n", String.valueOf(step), String.valueOf(endTime),
                            String.valueOf(startTime), String.valueOf(maxStep)));
            }
        } else if (mainSettings.getAnalysis() != null && mainSettings.getAnalysis().toString().equals("DC")) {
            float startVoltage = AppState.parseFloatSafe(mainSettings.getDcStart().toString());
            float stopVoltage = AppState.parseFloatSafe(mainSettings.getDcStop().toString());
            float stepVoltage = AppState.parseFloatSafe(mainSettings.getDcStep().toString());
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
                // Elements with hasRefdes set whose name starts with "V" are the candidate
                // sources. The name used is name + label, as on their element lines.
                if (element.hasRefdes() == true && element.getName().startsWith("V")) {
                    mainString = element.getName() + element.getLabel();
                    if (foundFirst == false) {
                        foundFirst = true;
                        valText = mainString;
                    }
                    if (mainSettings.getDcSrc().toString().equals(mainString)) {
                        matched = true;
                        break;
                    }
                }
            }
            elementList.clear();
            // fall back to the first voltage source when none is selected
            if (mainSettings.getDcSrc().toString().equals("") || matched == false) {
                // The chosen source is written back through setDcSrc.
                mainSettings.setDcSrc(valText);
                mainString = valText;
            }
            if (mainString.equals("")) {
                writeLog("Circuit", "No voltage source for DC analysis in createNetlist()");
                return activity.getResources().getString(R.string.No_voltage_source_for_DC_analysis);
            }
            netlist.append(String.format(Locale.ROOT, ".dc %s %s %s %s\n", mainString, String.valueOf(startVoltage), String.valueOf(stopVoltage),
                        String.valueOf(stepVoltage)));
        } else {
            float startFrequency = AppState.parseFloatSafe(mainSettings.getAcStart().toString());
            float stopFrequency = AppState.parseFloatSafe(mainSettings.getAcStop().toString());
            itemCount = AppState.parseIntSafe(mainSettings.getAcPointCount().toString());
            if (startFrequency >= stopFrequency || itemCount < 1 || itemCount > 10000) {
                writeLog("Circuit", "Start is higher than stop or point count is outside the range <1, 10000> in createNetlist()");
                return activity.getResources().getString(R.string.Start_frequency_is_higher_than_stop_or_point_count_is_outside_the_range_1_10000);
            }
            if (mainSettings.getAcType().toString().equals("DEC")) {
                // Example: 1 Hz to 1 MHz is 6 decades, so 1000 points gives 6000 and passes, while
                // 2000 would not.
                if ((float)Math.log10(stopFrequency / startFrequency) * itemCount > 10000.0f) {
                    writeLog("Circuit", "Point count * decade count is higher than 10000 in createNetlist()");
                    return activity.getResources().getString(R.string.Point_count_decade_count_is_higher_than_10000);
                }
            } else if (mainSettings.getAcType().toString().equals("OCT")
                        && (float)(Math.log10(stopFrequency / startFrequency) / Math.log10(2)) * itemCount > 10000.0f) {
                writeLog("Circuit", "Point count * octave count is higher than 10000 in createNetlist()");
                return activity.getResources().getString(R.string.Point_count_octave_count_is_higher_than_10000);
            }
            netlist.append(String.format(Locale.ROOT, ".ac %s %d %s %s\n", mainSettings.getAcType(), itemCount, String.valueOf(startFrequency),
                        String.valueOf(stopFrequency)));
        }

        mainString = "";
        if (AppState.integrationMethod != null && AppState.integrationMethod.equals("Gear")) {
            mainString = " method=Gear";
        } else if (first != null && first.getForceGear().toString().equals("yes")) {
            mainString = " method=Gear";
        }
        valText = "";
        if (AppState.asciiRawFile == true) {
            valText = " filetype=ascii";
        }
        rshuntText = "";
        // rshunt and rseries are written only with ASCII raw files.
        if (AppState.asciiRawFile == true && AppState.useRshunt == true) {
            rshuntText = String.format(Locale.ROOT, " rshunt=%s", String.valueOf(AppState.rshunt));
        }
        rseriesText = "";
        if (AppState.asciiRawFile == true && AppState.useRseries == true) {
            rseriesText = String.format(Locale.ROOT, " rseries=%s", String.valueOf(AppState.rseries));
        }
        netlist.append(String.format(Locale.ROOT, ".options abstol=%s reltol=%s vntol=%s trtol=%s itl4=%s gmin=%s" +
                    "%s%s%s%s\n", String.valueOf(AppState.tolerance), String.valueOf(AppState.relativeTolerance), String.valueOf(AppState.epsilon),
                    String.valueOf(AppState.maxGain), String.valueOf(AppState.maxRetries), String.valueOf(AppState.chargeEpsilon), mainString, valText,
                    rshuntText, rseriesText));

        if (AppState.simulationDisabled == false && (AppState.forceSimulation == true || (first != null &&
                    first.getForcePreserve().toString().equals("yes"))) && AppState.simulationEnabled == true && AppState.lastSweep != null) {
            vdiffCount = 0;
            itemCount = components.size();
            for (int i = 0; i < itemCount; i++) {
                found = components.get(i);
                if (found.isVdiff() == true) {
                    vdiffCount++;
                }
            }
            // The last vdiffCount expressions, one per Vdiff component, are left out, so those
            // signals must sit at the end of the list. Every remaining V(...) node is preset to its
            // final value from the previous run.
            count = AppState.lastSweep.signalCount - vdiffCount;
            mainString = "";
            for (int i = 0; i < count; i++) {
                if (AppState.lastSweep.expressions[i].startsWith("V(")) {
                    offset = AppState.lastSweep.realValues[i][AppState.lastSweep.realValues[0].length-1];
                    mainString = mainString + " ";
                    mainString = mainString + AppState.lastSweep.expressions[i];
                    mainString = mainString + "=";
                    mainString = mainString + String.valueOf(offset);
                }
            }
            netlist.append(String.format(Locale.ROOT, ".NODESET %s\n", mainString));
            // Cleared so the previous run's data shapes only this netlist.
            AppState.lastSweep = null;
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

    /**
     * Draw the scale with 5 div on the axis representing zoom from minValue to maxValue
     * @param left - left bound of the drawing field
     * @param top - upper bound of the drawing field
     * @param right - right bound of the drawing field
     * @param bottom - bottom bound of the drawing field
     * @param minValue - the minimum value on the zoom axis
     * @param maxValue - the maximum value on the zoom axis
     * @param axisType - 0 = time axis or frequency axis, 1 = input voltage, 2 = output current, 3 = phase
     * @return the power-of-thousand divider used for the labels
     */
    public float drawScale(Canvas canvas, float left, float top, float right, float bottom, float minValue, float maxValue, int axisType)
    {
        int[] prefixInfo = new int[2];
        CircuitPart main = AppState.settingsElement.findByName("Main");
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFakeBoldText(false);
        textPaint.setColor(AppState.textColor);
        // The label size follows the top bound, so a larger margin gives larger text.
        textPaint.setTextSize(top / 3f);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        Rect labelRect = new Rect();
        // The height of the digits "100" is used to centre each label vertically on its tick.
        textPaint.getTextBounds("100", 0, 3, labelRect);
        float textHeight = labelRect.height();
        Paint scalePaint = new Paint();
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setColor(AppState.textColor);
        scalePaint.setStrokeWidth(AppState.ceilScaled(1f));

        // scale the values down by a power of thousand
        float divider = (float)AppState.thousandsPower(Math.max(Math.abs(minValue), Math.abs(maxValue)));
        float higherValue = maxValue / divider;
        float lowerValue = minValue / divider;
        float highDivisionValue;
        float offsetValue;
        float step;

        // A log axis is used only for a time/frequency axis of an AC part with the DEC or OCT
        // rule. Everything else falls to the linear branch.
        if (axisType == 0 && main.analysis.toString().equals("AC") && main.acType.toString().equals("DEC"))
        {   // scale for sweep analysis (logarithmic scale), values reduced to the range 1..1000

            // round the maximum down to a power of 10
            float decade = (float) AppState.thousandsPower(Math.abs(higherValue));

            float roundValue = Math.abs(higherValue) / decade, result;
            // The maximum is rounded down to 1, 10, 100 or 1000. With a decade of 1, a maximum of
            // 470 starts the labels at 100. Values outside 1..1000 are logged and kept as they
            // are.
            if (roundValue >= Math.pow(10, 0) && roundValue < Math.pow(10, 1)) {
                result = (float) Math.pow(10, 0);
            } // from 1 to 10 -> 1
            else if (roundValue >= Math.pow(10, 1) && roundValue < Math.pow(10, 2)) {
                result = (float) Math.pow(10, 1);
            } // from 10 to 100 -> 10
            else if (roundValue >= Math.pow(10, 2) && roundValue < Math.pow(10, 3)) {
                result = (float) Math.pow(10, 2);
            } // from 100 to 1000 -> 100
            else if (roundValue == Math.pow(10, 3)) {
                result = (float) Math.pow(10, 3);
            } // equal 1000 -> 1000
            else {AppState.circuitManager.writeLog("Glob", ("Error value in round10Down()"));
                result = roundValue;} // otherwise the value is kept
            offsetValue = result * decade;

            // get step for render on scale
            step = (float)Math.pow(10, Math.ceil((Math.floor(Math.log10(higherValue / lowerValue)) + 1) / 5));
        }
        else if (axisType == 0 && main.analysis.toString().equals("AC") && main.acType.toString().equals("OCT"))
        {   // scale for sweep analysis (logarithmic scale), values reduced to the range 1..1000
            // round the maximum down to a power of 2
            float decade = (float) AppState.thousandsPower(Math.abs(higherValue));
            float roundValue = Math.abs(higherValue) / decade, result;
            if (roundValue >= Math.pow(2, 0) && roundValue < Math.pow(2, 1)) {result = (float)Math.pow(2, 0);} // from 1 to 2
            else if (roundValue >= Math.pow(2, 1) && roundValue < Math.pow(2, 2)) {result = (float)Math.pow(2, 1);} // from 2 to 4
            else if (roundValue >= Math.pow(2, 2) && roundValue < Math.pow(2, 3)) {result = (float)Math.pow(2, 2);} // from 4 to 8
            else if (roundValue >= Math.pow(2, 3) && roundValue < Math.pow(2, 4)) {result = (float)Math.pow(2, 3);} // from 8 to 16
            else if (roundValue >= Math.pow(2, 4) && roundValue < Math.pow(2, 5)) {result = (float)Math.pow(2, 4);} // from 16 to 32
            else if (roundValue >= Math.pow(2, 5) && roundValue < Math.pow(2, 6)) {result = (float)Math.pow(2, 5);} // from 32 to 64
            else if (roundValue >= Math.pow(2, 6) && roundValue < Math.pow(2, 7)) {result = (float)Math.pow(2, 6);} // from 64 to 128
            else if (roundValue >= Math.pow(2, 7) && roundValue < Math.pow(2, 8)) {result = (float)Math.pow(2, 7);} // from 128 to 256
            else if (roundValue >= Math.pow(2, 8) && roundValue < Math.pow(2, 9)) {result = (float)Math.pow(2, 8);} // from 256 to 512
            else if (roundValue >= Math.pow(2, 9) && roundValue <= (float)Math.pow(10, 3)) {result = (float)Math.pow(2, 9);} // from 512 to 1000
            else {AppState.circuitManager.writeLog("Glob", ("Error value in round2Down()")); result = roundValue;}
            offsetValue = result * decade;
            // get step for render on scale
            step = (float)Math.pow(2, Math.ceil((Math.floor(Math.log10(higherValue / lowerValue) / Math.log10(2)) + 1) / 5));

        }
        else
        {   // linear scale: the range is rounded up to steps of 1, 2 or 5
            float difference = higherValue - lowerValue;
            float decade = (float)AppState.thousandsPower(Math.abs(difference));
            float roundValue = Math.abs(difference) / decade, result;
            if (roundValue <= -1 && roundValue > -2) {result = -1;} // from -1 to -2
            else if (roundValue <= -2 && roundValue > -5) {result = -2;} // from -2 to -5
            else if (roundValue <= -5 && roundValue > -10) {result = -5;} // from -5 to -10
            else if (roundValue <= -10 && roundValue > -20) {result = -10;} // from -10 to -20
            else if (roundValue <= -20 && roundValue > -50) {result = -20;} // from -20 to -50
            else if (roundValue <= -50 && roundValue > -100) {result = -50;} // from -50 to -100
            else if (roundValue <= -100 && roundValue > -200) {result = -100;} // from -100 to -200
            else if (roundValue <= -200 && roundValue > -500) {result = -200;} // from -200 to -500
            else if (roundValue <= -500 && roundValue > -1000) {result = -500;} // from -500 to -1000
            else if (roundValue == -1000) {result = -1000;} // equal -1000
            else if (roundValue == 1) {result = 1;} // equal 1
            else if (roundValue >1 && roundValue <= 2) {result = 2;} // from 1 to 2
            else if (roundValue >2 && roundValue <= 5) {result = 5;} // from 2 to 5
            else if (roundValue >5 && roundValue <= 10) {result = 10;} // from 5 to 10
            else if (roundValue >10 && roundValue <= 20) {result = 20;} // from 10 to 20
            else if (roundValue >20 && roundValue <= 50) {result = 50;} // from 20 to 50
            else if (roundValue >50 && roundValue <= 100) {result = 100;} // from 50 to 100
            else if (roundValue >100 && roundValue <= 200) {result = 200;} // from 100 to 200
            else if (roundValue >200 && roundValue <= 500) {result = 500;} // from 200 to 500
            else if (roundValue >500 && roundValue <= 1000) {result = 1000;} // from 500 to 1000
            else {AppState.circuitManager.writeLog("Glob", ("Error value in roundUp()")); result = roundValue;} // otherwise the value is kept
            highDivisionValue = result * decade;
            // get step for render on scale
            step = highDivisionValue / 5;
            // first label: the highest multiple of the step not above the maximum
            offsetValue = (float) (Math.floor(higherValue / step) * step);
        }

        String text;
        if (axisType == 1)
        {   // make axis for input voltage
            float tickPos;
            int i = 0;
            // The i < 10 cap limits every axis to ten ticks whatever the step is.
            while (offsetValue >= lowerValue && i < 10) {
                // This maps a value to y, with lowerValue at bottom and higherValue at top. For
                // the range -1.2..4.7 in a field 0..590 px high, the value 0 lands at 590 - 1.2 *
                // 100 = 470.
                tickPos = bottom - (offsetValue - lowerValue) * (bottom - top) / (higherValue - lowerValue);
                canvas.drawLine(left, tickPos, left + AppState.ceilScaled(4), tickPos, scalePaint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                // Accumulated float error from repeated subtraction is shown as 0 rather than as a
                // tiny number like -1.5E-8.
                if (offsetValue < 0.01 && offsetValue > -0.01) {offsetValue = 0;}
                text = AppState.toPlainRounded(offsetValue, 3);
                text = (String) TextUtils.ellipsize(text, textPaint, left - AppState.ceilScaled(5), TextUtils.TruncateAt.END);
                canvas.drawText(text, left - AppState.ceilScaled(5), tickPos + textHeight /2, textPaint);
                offsetValue -= step;
                i++;
            }
            text = String.format("(%sV)", AppState.unitPrefix(divider));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            text = (String) TextUtils.ellipsize(text, textPaint, left - AppState.ceilScaled(5), TextUtils.TruncateAt.END);
            canvas.drawText(text, left - AppState.ceilScaled(5), top - textPaint.descent() * 3, textPaint);
        }
        else if (axisType == 2)
        {   // make axis for output current
            float tickPos;
            int i = 0;
            while (offsetValue >= lowerValue && i < 10) {
                tickPos = bottom - (offsetValue - lowerValue) * (bottom - top) / (higherValue - lowerValue);
                canvas.drawLine(right - AppState.ceilScaled(4), tickPos, right, tickPos, scalePaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                if (offsetValue < 0.01 && offsetValue > -0.01) {offsetValue = 0;}
                text = AppState.toPlainRounded(offsetValue, 3);
                text = (String) TextUtils.ellipsize(text, textPaint, left - AppState.ceilScaled(5), TextUtils.TruncateAt.END);
                canvas.drawText(text, right + AppState.ceilScaled(5), tickPos + textHeight /2, textPaint);
                offsetValue -= step;
                i++;
            }
            text = String.format("(%sA)", AppState.unitPrefix(divider));
            textPaint.setTextAlign(Paint.Align.LEFT);
            text = (String) TextUtils.ellipsize(text, textPaint, left - AppState.ceilScaled(5), TextUtils.TruncateAt.END);
            canvas.drawText(text, right + AppState.ceilScaled(5), top - textPaint.descent() * 3, textPaint);
        }
        else if (axisType == 3)
        {   // make axis for phase in the middle of the field
            float tickPos;
            int i = 0;
            // The phase axis is drawn through the horizontal centre of the field, with the labels
            // to its right.
            float middle = (right - left) / 2 + left;
            while (offsetValue >= lowerValue && i < 10) {
                tickPos = bottom - (offsetValue - lowerValue) * (bottom - top) / (higherValue - lowerValue);
                canvas.drawLine(middle - AppState.ceilScaled(3), tickPos, middle + AppState.ceilScaled(3), tickPos, scalePaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                if (offsetValue < 0.01 && offsetValue > -0.01) {offsetValue = 0;}
                text = AppState.toPlainRounded(offsetValue, 3);
                canvas.drawText(text, middle + AppState.ceilScaled(5), tickPos + textHeight /2, textPaint);
                offsetValue -= step;
                i++;
            }
            text = String.format("(%s°)", AppState.unitPrefix(divider));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            middle = (right - left) / 2 + left;
            canvas.drawText(text, middle - AppState.ceilScaled(5), top + textHeight * 1.25f, textPaint);
            canvas.drawLine(middle, top, middle, bottom, scalePaint);
        }
        else if (axisType == 0 && (!AppState.iterative || !AppState.sweepEnabled))
        {   // make axis of frequencies for sweep and axis of time for DC
            float tickPos;
            int i;
            if (main.analysis.toString().equals("AC") && main.acType.toString().equals("DEC"))
            {   // make dec axis for sweep where tickPos is recalculated to logarithmic scale
                i = 0;
                while (offsetValue >= lowerValue && i < 10) {
                    // This is the log position across the width. With lowerValue at the left and
                    // higherValue at the right, a decade midpoint such as 10 within 1..100 lands
                    // halfway.
                    tickPos = (float)(Math.log10(offsetValue / lowerValue) * (right - left) / Math.log10(higherValue / lowerValue) + left);
                    canvas.drawLine(tickPos, bottom - AppState.ceilScaled(4), tickPos, bottom, scalePaint);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    // On a log axis, small values are real labels and are not snapped to zero.
                    // They are formatted by significant digits instead.
                    if (offsetValue < 0.01 && offsetValue > -0.01)
                        text = AppState.roundToSignificant(offsetValue, 3);
                    else {
                        text = AppState.toPlainRounded(offsetValue, 3);
                    }
                    text = (String) TextUtils.ellipsize(text, textPaint, (right - left) / 5, TextUtils.TruncateAt.END);
                    canvas.drawText(text, tickPos, bottom + textPaint.descent() * 2 + textHeight, textPaint);
                    offsetValue /= step;
                    i++;
                }
            }
            else if (main.analysis.toString().equals("AC") && main.acType.toString().equals("OCT"))
            {   // make oct axis for sweep where tickPos is recalculated to logarithmic scale
                i = 0;
                while (offsetValue >= lowerValue && i < 10) {
                    tickPos = (float)(Math.log10(offsetValue / lowerValue) * (right - left) / Math.log10(higherValue / lowerValue) + left);
                    canvas.drawLine(tickPos, bottom - AppState.ceilScaled(4), tickPos, bottom, scalePaint);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    if (offsetValue < 0.01 && offsetValue > -0.01)
                        text = AppState.roundToSignificant(offsetValue, 3);
                    else {
                        text = AppState.toPlainRounded(offsetValue, 3);
                    }
                    text = (String) TextUtils.ellipsize(text, textPaint, (right - left) / 5, TextUtils.TruncateAt.END);
                    canvas.drawText(text, tickPos, bottom + textPaint.descent() * 2 + textHeight, textPaint);
                    offsetValue /= step;
                    i++;
                }
            }
            else
            {   // make linear axis
                i = 0;
                while (offsetValue >= lowerValue && i < 10) {
                    tickPos = (right - left) * (offsetValue - lowerValue) / (higherValue - lowerValue) + left;
                    canvas.drawLine(tickPos, bottom - AppState.ceilScaled(4), tickPos, bottom, scalePaint);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    if (offsetValue < 0.01 && offsetValue > -0.01) {offsetValue = 0;}
                    text = AppState.toPlainRounded(offsetValue, 3);
                    text = (String) TextUtils.ellipsize(text, textPaint, (right - left) / 5, TextUtils.TruncateAt.END);
                    canvas.drawText(text, tickPos, bottom + textPaint.descent() * 2 + textHeight, textPaint);
                    offsetValue -= step;
                    i++;
                }
            }
        }
        else if (axisType == 0 && main.analysis.toString().equals("Transient") && AppState.iterative)
        {   // draw a single division marker with its time per division
            float period;
            // With the autoTime flag set to "yes" and a fixed time step in use, that step is the
            // period. Otherwise the period is the span between transStart and transStop.
            if (main.autoTime.toString().equals("yes") && AppState.startAtZero) {period = AppState.fixedStopTime;}
                else {period = AppState.parseFloatSafe(main.transStop.toString()) - AppState.parseFloatSafe((main.transStart.toString()));}
            // The field width is split into five divisions, so a period of 10 ms is labelled 2
            // ms/div.
            float resolutionVector = period / 5;
            float lowerResolutionVector = (right - left) / 5;

            scalePaint.setColor(AppState.textColor);
            scalePaint.setStrokeWidth(AppState.ceilScaled(1.5f));
            // make a scale 1 div
            canvas.drawLine(left, bottom + textPaint.descent() * 2 + textHeight / 2,
                    left + lowerResolutionVector, bottom + textPaint.descent() * 2 + textHeight / 2, scalePaint);
            canvas.drawLine(left, bottom + textPaint.descent() * 2 + textHeight,
                    left, bottom + textPaint.descent() * 2, scalePaint);
            canvas.drawLine(left + lowerResolutionVector, bottom + textPaint.descent() * 2 + textHeight,
                    left + lowerResolutionVector, bottom + textPaint.descent() * 2, scalePaint);
            text = new StringBuilder().append(AppState.formatValue(prefixInfo, resolutionVector, 4, false, true, true)).append("s/div").toString();
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, left + lowerResolutionVector + AppState.ceilScaled(5),
                    bottom + textPaint.descent() * 2 + textHeight, textPaint);
        }
        return divider;
    }

    /**
     * Unlike getRangeForType, equal min and max are returned unchanged here. A caller that maps
     * values to pixels must handle a zero span itself.
     */
    public final float[] getDisplayRange(CircuitPart part, SweepData data) {
        float[] range = new float[2];
        if (part.isPhase()) {
            range[0] = data.minPhase;
            range[1] = data.maxPhase;
        } else if (part.isInputType()) {
            range[0] = data.minCurrent;
            range[1] = data.maxCurrent;
        } else {
            range[0] = data.minVoltage;
            range[1] = data.maxVoltage;
        }
        return range;
    }

    public final float[] getRangeForType(String valueType, SweepData data) {
        float[] range = new float[2];
        if (valueType.equals("Phase")) {
            range[0] = data.minPhase;
            range[1] = data.maxPhase;
        } else if (valueType.equals("Current")) {
            range[0] = data.minCurrent;
            range[1] = data.maxCurrent;
        } else {
            range[0] = data.minVoltage;
            range[1] = data.maxVoltage;
        }
        // A zero span would make every value-to-pixel mapping divide by zero. Equal bounds are
        // therefore widened: 0 becomes -1..1, 3 becomes 1.5..4.5, and -4 becomes -6..-2.
        if (range[0] == range[1]) {
            if (range[0] == 0) {
                range[0] = -1f;
                range[1] = 1f;
            } else {
                range[0] = range[0] - Math.abs(range[0] / 2);
                range[1] = range[1] + Math.abs(range[1] / 2);
            }
        }
        return range;
    }

    public void writeLog(String tag, String message)
    {
        if (AppState.debugEnabled) {System.out.println(tag + ": " + message);}

        File log;
        // use the log subdirectory if it exists or can be created
        File logDir = new File(activity.getFilesDir(), AppState.logDirectory);
        boolean success = true;
        // If the log subdirectory cannot be made, the log goes to the root of the files directory.
        if (!logDir.exists()) {success = logDir.mkdirs();}
        if (success) {
            log = new File(logDir.getAbsolutePath(), "log.txt");
        }
        else {
            log = new File(activity.getFilesDir(), "log.txt");
            AppState.circuitManager.writeLog("Glob", "Cannot create internal subdirectory in newInternalFile()");
        }

        if (!log.exists()) {
            try {log.createNewFile();}
            catch (IOException e) {e.printStackTrace(System.out);}
        }
        else if (log.length() > 2 * 1000 * 1000){
            try {
                PrintWriter pw = new PrintWriter(log);
                pw.print("");
                pw.close();
            }
            catch (FileNotFoundException e) {e.printStackTrace(System.out);}
        }
        try
        {
            Calendar cal = Calendar.getInstance();
            // The kk pattern prints hours as 1 to 24.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/kk:mm:ss");
            String strDate = sdf.format(cal.getTime());
            // The file is opened in append mode on each call. IO errors are printed and never
            // thrown to the caller.
            BufferedWriter buf = new BufferedWriter(new FileWriter(log, true));
            buf.append(strDate).append(" ").append(tag).append(": ").append(message).append("\n");
            buf.newLine();
            buf.close();
        }
        catch (IOException e) {e.printStackTrace(System.out);}
    }

    /**
     * This returns a new array of the same length. A null original throws NullPointerException.
     */
    public float[] copyArray(float[] original)
    {
        float[] result = new float[original.length];
        System.arraycopy(original, 0, result, 0, original.length);
        return result;
    }

    public float[] copyArrayPart(float[] original, int length)
    {
        float[] result = new float[length];
        // When length is larger than the original, the extra tail stays zero because Java
        // zero-fills new arrays. A negative length throws NegativeArraySizeException.
        if (length <= original.length) {
            System.arraycopy(original, 0, result, 0, length);
        }
        else
        {
            writeLog("Circuit", "Error: length > data.length in copyArrayPart");
            System.arraycopy(original, 0, result, 0, original.length);
        }
        return result;
    }

    /**
     * The result is one element longer than data. Only sample[0] is appended, and an empty sample
     * throws ArrayIndexOutOfBoundsException.
     */
    public float[] appendSample(float[] sample, float[] data) {
        float[] result = new float[data.length + 1];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(sample, 0, result, data.length, 1);
        return result;
    }

    /**
     * Returns a new SweepData with dat.signalCount + n rows. The extra n rows hold V(a)-V(b) for
     * each Vdiff part, in component order. Sets each Vdiff, V and input part's signalIndex to its
     * row index. In transient mode, row 0 of realValues is read as the ascending time axis.
     */
    public SweepData addVoltageDifferences(SweepData dat) {

        int n = 0;
        for (CircuitPart e : components) {
            if (e.isVdiff()) {
                n++;
            }
        }

        SweepData s;
        CircuitPart main = AppState.settingsElement.findByName("Main");

        // Transient results come at simulator-chosen times. They are thinned to at most transSteps
        // samples, about one per nominal step.
        if (main.analysis.toString().equals("Transient")) {

            // keep the first sample after each transient time step
            float tstart = dat.realValues[0][0];
            float tstop = dat.realValues[0][dat.realValues[0].length - 1];
            int transSteps = AppState.parseIntSafe(main.transPointCount.toString());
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

            // firstPin and secondPin are used as 1-based pin indices into sheet.pins. The pin's
            // node is the simulator node number.
            int pin1 = elm.firstPin;
            int pin2 = elm.secondPin;

            // Locale.ROOT keeps ASCII digits, so the names match the simulator's signal names on
            // any device locale.
            String name1 = String.format(Locale.ROOT, "V(%d)", elm.sheet.pins[pin1 - 1].node);
            String name2 = String.format(Locale.ROOT, "V(%d)", elm.sheet.pins[pin2 - 1].node);

            int row1;
            // Only the original signals are searched. The difference rows start at
            // dat.signalCount.
            for (row1 = 0; row1 < dat.signalCount; row1++) {
                if (s.expressions[row1].equals(name1)) {
                    break;
                }
            }
            int row2;
            for (row2 = 0; row2 < dat.signalCount; row2++) {
                if (s.expressions[row2].equals(name2)) {
                    break;
                }
            }

            s.expressions[start] = String.format("%s-%s", name1, name2);
            // The difference row reuses the display name of a node's signal. A node that the
            // simulator does not list, the ground node, counts as 0 V.
            s.names[start] = s.names[row1 < dat.signalCount ? row1 : row2];
            for (int i = 0; i < s.pointCount; i++) {
                float real = (row1 < dat.signalCount ? s.realValues[row1][i] : 0) - (row2 < dat.signalCount ? s.realValues[row2][i] : 0);
                float imag = (row1 < dat.signalCount ? s.imagValues[row1][i] : 0) - (row2 < dat.signalCount ? s.imagValues[row2][i] : 0);
                s.realValues[start][i] = real;
                s.imagValues[start][i] = imag;
            }

            // Records where this part's difference row is, for later lookup.
            elm.signalIndex = start;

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

        // set node map to signalIndex
        for (CircuitPart elm : components) {

            // V parts point at their node voltage. Input parts point at the branch current of the
            // zero-volt pin source named in createSubcircuitNetlist, found through the branch
            // number stored in pin terminal. If no name matches, signalIndex keeps its previous
            // value.
            if (elm.isV() || elm.isInputType()) {
                String signalName;
                if (elm.isV()) {
                    signalName = String.format(Locale.ROOT, "V(%d)", elm.sheet.pins[elm.firstPin - 1].node);
                } else {
                    signalName = String.format(Locale.ROOT, "vpterm9%d#branch", elm.sheet.pins[elm.firstPin - 1].terminal);
                }
                for (int i = 0; i < dat.signalCount; i++) {
                    if (s.expressions[i].equals(signalName)) {
                        elm.signalIndex = i;
                        break;
                    }
                }
            }

        }

        if (AppState.dataType == AppState.REAL) {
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
    public String createSubcircuitNetlist(int nodeNumber, int branchNumber) {

        int terminalNumber = 1;
        StringBuffer netlist = new StringBuffer();

        for (CircuitElement elm : circuitElements) {

            CircuitPart main = elm.findElement("Main");
            if (main == null) {
                writeLog("Circuit", "Cannot read main subelement in createNetlist()");
                return null;
            }

            // Both a non-empty subckt and a Custom type route here. Custom takes its text from the
            // "subcircuit" part, not from a file.
            if (main.subckt != null && main.subckt.length() > 0 || elm.getType().startsWith("Custom")) {

                // add subcircuit elements
                StringBuffer subcircuit = new StringBuffer("\n");
                StringBuffer links = new StringBuffer("\n");
                // add pins
                StringBuffer pins = new StringBuffer("\n");

                // add pins
                for (int i = 0; i < elm.pinCount; i++) {

                    // Stored so the pin can be found again. internalNode is read when the pin is
                    // linked to the subcircuit port, and terminal is read by
                    // addVoltageDifferences for the "#branch" signal name.
                    elm.pins[i].terminal = branchNumber;
                    elm.pins[i].internalNode = nodeNumber;

                    StringBuffer line = new StringBuffer();

                    // A zero-volt source from the board node (pin node) to a fresh internal node.
                    // It exists so the pin current can be read as its branch current.
                    line.append("vpterm9");
                    line.append(String.format(Locale.ROOT, "%d", branchNumber));
                    line.append(String.format(Locale.ROOT, " %d %d 0\n", elm.pins[i].node, nodeNumber));

                    pins.append(line.toString());

                    // Each pin consumes one new node and one new branch number.
                    nodeNumber++;
                    branchNumber++;
                }

                links.append(StringHelper.newBuilder("\n").append(pins.toString()).toString());

                // add preloaded subcircuit
                String subcktText;

                if (elm.getType().startsWith("Custom")) {

                    CircuitPart subcircuitPart = elm.findElement("subcircuit");
                    if (subcircuitPart == null) {
                        writeLog("Circuit", "Error loading subcircuit in createNetlist()");
                        return null;
                    }
                    subcktText = subcircuitPart.value.toString();

                } else {

                    File file = new File(activity.getFilesDir(), main.subckt.toString());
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
                    subcktText = new String(bytes, Charset.defaultCharset());

                    // add parameters
                    for (CircuitPart param : elm.elements) {
                        if (param.isParamKind() && param.value != null && param.code != null && param.suffix != null) {
                            if (param.code.toString().endsWith("=")) {
                                // Code ending in "=" marks a key=value parameter. Only the token
                                // right after the key is replaced; the key itself is kept through
                                // group 1.
                                Matcher matcher = Pattern.compile(String.format("(%s)(\\S+)", param.code), Pattern.MULTILINE).matcher(subcktText);
                                // Worked example: unitOrder 4 gives exponent 4*3-15 = -3, so
                                // prefix 10 becomes "10E-3".
                                int unit = AppState.unitOrder(param.suffix.toString()) * 3 - 15;
                                String s = param.value + "E" + unit;
                                if (matcher.find()) {
                                    // For this one parameter every occurrence is replaced. All
                                    // others replace only the first.
                                    if (elm.getType().equals("Relay SPDT") &&
                                            param.name.toString().equals("Threshold voltage")) {
                                        subcktText = matcher.replaceAll(matcher.group(1) + s);
                                    } else {
                                        subcktText = matcher.replaceFirst(matcher.group(1) + s);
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
                                Matcher matcher = Pattern.compile(String.format("^(\\s*%s\\b.*\\s)(\\S+)(\\s*)$", param.code), Pattern.MULTILINE).matcher(subcktText);
                                int unit = AppState.unitOrder(param.suffix.toString()) * 3 - 15;
                                String s = param.value + "E" + unit;
                                if (matcher.find()) {
                                    subcktText = matcher.replaceFirst(matcher.group(1) + s + matcher.group(3));
                                } else {
                                    writeLog("Circuit", "No matching parameter in model file in createNetlist()");
                                }
                            }
                        }

                    }

                }
                // parse subcircuit start
                Pattern pattern = Pattern.compile("^(\\s*.SUBCKT\\s*)(\\S+)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(subcktText);
                String ports;
                if (matcher.find()) {
                    // Group 3 is everything after the subcircuit name: its port list. The header
                    // line itself is removed from the text.
                    ports = matcher.group(3);
                    subcircuit.append("\n" + matcher.replaceFirst("\n") + "\n");
                } else {
                    writeLog("Circuit", "Wrong start of subcircuit in createNetlist()");
                    return null;
                }

                ports = ports.trim();

                StringBuffer pterms = new StringBuffer("\n");

                String[] nodes = ports.split("\\s+");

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
                        line.append(String.format(Locale.ROOT, " %d %s 0\n", elm.pins[i].internalNode, node));

                        pterms.append(line.toString());
                        terminalNumber++;
                    }
                } else {
                    writeLog("Circuit", "Wrong start of subcircuit in createNetlist()");
                    return null;
                }

                links.append(StringHelper.newBuilder("\n").append(pterms.toString()).toString());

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
                    String[] subcktHeaders = new String[n];
                    for (int i = 0; i < n; i++) {
                        subcktTab[i] = "";
                    }
                    for (int i = 0; i < n; i++) {
                        subcktHeaders[i] = "";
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
                                    subcktHeaders[counter] = line;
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
                    int modelCount = 0;
                    while (scanner.hasNextLine()) {
                        line = scanner.nextLine();
                        line = line.trim();
                        line = line.toLowerCase(Locale.ROOT);
                        if (line.startsWith(".model")) {
                            modelCount++;
                        }
                    }
                    scanner.close();
                    // modelCount equal 0 means no model statement inside subcircuit was found
                    // 'modelCount' models as strings
                    String[] modelNames = null;
                    if (modelCount > 0) {
                        modelNames = new String[modelCount];
                        for (int i = 0; i < modelCount; i++) {
                            modelNames[i] = "";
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
                                if (counter < modelCount) {
                                    matcher = pattern.matcher(line);
                                    if (matcher.find()) {
                                        modelNames[counter] = matcher.group(2).trim();
                                    } else {
                                        modelNames[counter] = "";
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
                                    matcher = pattern.matcher(subcktHeaders[i]);
                                    if (matcher.find()) {
                                        String headerName = matcher.group(2).toLowerCase(Locale.ROOT).trim();
                                        subCircuit = subCircuit.toLowerCase(Locale.ROOT);
                                        headerNodes = matcher.group(3).toLowerCase(Locale.ROOT).trim();
                                        if (headerName.equals(subCircuit)) {
                                            // subcircuit name matches
                                            found = true;
                                            m = i;
                                            break;
                                        }
                                    }
                                }

                                String[] headerNodeList = headerNodes.split("\\s+");

                                // An unknown subcircuit name or a node count mismatch fails the
                                // whole netlist.
                                if (found == true && headerNodeList != null && subNodeList != null && headerNodeList.length == subNodeList.length) { // links subcircuits nodes

                                    // number of nodes matches

                                    // add connections
                                    StringBuffer connections = new StringBuffer("\n");
                                    for (int i = 0; i < headerNodeList.length; i++) {
                                        String portNode = headerNodeList[i].trim();
                                        String callNode = subNodeList[i].trim();
                                        if (!portNode.equals("0")) {
                                            // The inner port name carries both suffixes:
                                            // subName+"pterm9", used for the inner conversion, and
                                            // "xpterm9"+name+label, used for the outer one. The
                                            // call node gets only the outer suffix.
                                            portNode = portNode + subName + "pterm9xpterm9" + elm.getName() + elm.getLabel();
                                        }
                                        if (!callNode.equals("0")) {
                                            callNode = StringHelper.newStringBuilderPair(callNode, "xpterm9").append(elm.getName()).append(elm.getLabel()).toString();
                                        }
                                        // One zero-volt source per port joins the call node to the
                                        // inner port. Instance name, port index, element name and
                                        // label keep each source name unique.
                                        connections.append("vpterm9pterm9pterm9" + subName + i + elm.getName() + elm.getLabel());
                                        String format = String.format(Locale.ROOT, " %s %s 0\n", callNode, portNode);
                                        connections.append(format);
                                    }
                                    links.append(StringHelper.newBuilder("\n").append(connections.toString()).toString());

                                    // deal with nested subcircuits
                                    String innerNetlist = convertNetlist(subcktTab[m], StringHelper.concatPair(subName, "pterm9"), true, modelNames);
                                    if (innerNetlist != null) {
                                        // Lines here were lowercased, while the no-nesting path
                                        // keeps the file's case.
                                        body = StringHelper.concatTriple(body, "\n", innerNetlist);
                                    } else {
                                        Bundle bundle = StringHelper.bundleOf(FirebaseAnalytics.Param.ITEM_ID, "1000");
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, m < n ? StringHelper.newBuilder("Error of subckt: ").append(subcktHeaders[m]).toString() : StringHelper.concatPair("Error of subckt: ", subName));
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
                    subcktText = matcher.replaceFirst("\n");
                } else {
                    subcktText = subcircuit.toString();
                }

                // rename subcircuit elements
                String renamedSubcircuit = convertNetlist(StringHelper.concatPair(subcktText, "\n"), StringHelper.newBuilder("xpterm9").append(elm.getName()).append(elm.getLabel()).toString(), false, null);
                if (renamedSubcircuit != null) {
                    netlist.append("\n" + renamedSubcircuit + "\n");
                } else {
                    Bundle bundle = StringHelper.bundleOf(FirebaseAnalytics.Param.ITEM_ID, "1000");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, StringHelper.newBuilder("Error of subckt: ").append(elm.getType()).toString());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Error of subckt");
                    if (analytics != null) analytics.logEvent("view_item", bundle);
                    writeLog("Circuit", "Wrong subcircuit in createNetlist()");
                    return null;
                }

                // add main subcircuit calls
                netlist.append("\n" + links.toString() + "\n");

            }

        }

        return netlist.toString();

    }

    /**
     *
     * @param netlist netlist text to convert
     * @param prefix prefix to put behind the element, node and model names
     * @param toLibrary true if netlist is to be converted for use as a block in the library
     * @param modelList model names that are known outside of this netlist
     * @return the converted netlist, or null if a line could not be converted
     */
    public String convertNetlist(String netlist,String prefix, boolean toLibrary,String[] modelList){
        // The netlist is scanned three times. Two passes collect the names of locally defined
        // models, and the third converts each line. Model names must be known before the first
        // element line is converted, because a model may be defined after the elements that use
        // it.
        String[] modelsInNetlist = null;
        int modelCounter = 0;
        Scanner lines = new Scanner(netlist);
        while (lines.hasNextLine()){
            // Lowercasing with Locale.ROOT keeps case mapping the same on every device locale. All
            // later prefix tests and name comparisons rely on this lowercase form, and the output
            // is lowercase too.
            String line = lines.nextLine().trim().toLowerCase(Locale.ROOT);
            if (line.startsWith(".model")){
                modelCounter++;
            }
        }
        lines.close();
        // With no ".model" lines the array stays null, and every model lookup below skips the
        // local check.
        if(modelCounter > 0) {
            modelsInNetlist = new String[modelCounter];
            for (int i = 0; i < modelCounter; i++) {
                modelsInNetlist[i] = "";
            }
            // The line is already trimmed and lowercased, so group 2 is the model name plus the
            // spaces after it. For ".model d1 d(is=1e-9)" the stored name is "d1". A line with no
            // name after ".model" leaves an empty entry.
            Pattern modelPattern = Pattern.compile("^(\\s*.model\\s*)(\\S+\\s+)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Scanner modelLines = new Scanner(netlist);
            int counter = 0;
            while (modelLines.hasNextLine()) {
                String line = modelLines.nextLine().trim().toLowerCase(Locale.ROOT);
                if (line.startsWith(".model")) {
                    // Both passes select lines by the same startsWith test, so the counter cannot
                    // exceed the array size. The check still keeps the index in bounds.
                    if (counter < modelCounter) {
                        Matcher match = modelPattern.matcher(line);
                        if (match.find()) {
                            modelsInNetlist[counter] = match.group(2).trim();
                        } else {
                            modelsInNetlist[counter] = "";
                        }
                        counter++;
                    }
                }
            }
            modelLines.close();
        }
        // Output starts with a newline, so the result can be appended directly after other text.
        StringBuffer converted = new StringBuffer("\n");
        Scanner netlistLines = new Scanner(netlist);
        while(netlistLines.hasNextLine()) {
            String line = netlistLines.nextLine().trim().toLowerCase(Locale.ROOT);
            if (line.startsWith("r")) {
                String[] subElements = line.split("\\s+");
                // Resistors, capacitors and independent sources need at least the name and two
                // nodes. The value token is not checked.
                if (subElements.length <= 2) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0], new StringBuilder(), prefix);
                    // Node "0" is the global ground and is never prefixed. That way every
                    // converted block stays tied to the same ground.
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1], new StringBuilder(), prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2], new StringBuilder(), prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("l")) {
                String[] subElements = line.split("\\s+");
                // Inductors and coupling lines need at least four tokens.
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0], new StringBuilder(), prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1], new StringBuilder(), prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2], new StringBuilder(), prefix);
                    }
                    String subCircPrefix = "1";
                    String probeNode = StringHelper.appendTrimmed(subElements[0],StringHelper.newBuilder(subCircPrefix), "pterm9pterm9");
                    converted.append(StringHelper.newBuilder("vpterm91").append(subElements[0].trim()).append(String.format(Locale.ROOT," %s %s 0\n",subElements[1].trim(),probeNode)).toString());
                    subElements[1] = probeNode;
                    String inductorEntry = "";
                    String ic = "";
                    // Initial currents are carried over only when converting for the circuit, not
                    // for the library, and only when sweep data exists.
                    if(!toLibrary && subElements.length > 2 && AppState.lastSweep != null){
                        int signalCount = AppState.lastSweep.signalCount;
                        String branchName = String.format(Locale.ROOT,"vpterm9%s#branch",StringHelper.newBuilder(subCircPrefix).append(subElements[0].trim()).toString());
                        for(int i = 0; i<signalCount;i++){
                            // Both sides are lowercased with Locale.ROOT, so the match ignores
                            // case. The first matching expression wins.
                            if(AppState.lastSweep.expressions[i].toLowerCase(Locale.ROOT).equals(branchName.toLowerCase(Locale.ROOT))){
                                // Takes the last sample of the matching signal, so the inductor
                                // starts from the current it had at the end of the previous sweep.
                                // The column index comes from the length of row 0 and is used for
                                // every row, so all rows are expected to have the same length.
                                ic = String.valueOf(AppState.lastSweep.realValues[i][AppState.lastSweep.realValues[0].length-1]);
                                break;
                            }
                        }
                    }
                    for (int i = 0; i < subElements.length; i++) {
                        if(subElements[i].trim().startsWith("ic=") && AppState.lastSweep != null){
                            //do nothing;
                        }else{
                            inductorEntry = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(inductorEntry)," ");
                        }
                    }
                    // The initial current is written only when the last sweep holds this inductor's
                    // branch current.
                    if(!ic.isEmpty()){
                        inductorEntry = inductorEntry + "ic=" + ic + " ";
                    }
                    StringHelper.appendConcatenated(inductorEntry,"\n",converted);
                }
            } else if (line.startsWith("k")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    // Tokens 1 and 2 of a coupling line name inductors, not nodes. They are always
                    // prefixed so they keep matching the inductor names, which are themselves
                    // prefixed at token 0.
                    subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("c")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 2) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0], new StringBuilder(), prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1], new StringBuilder(), prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2], new StringBuilder(), prefix);
                    }
                    String capacEntry = "";
                    for(int i = 0;i<subElements.length;i++){
                        if(subElements[i].trim().startsWith("ic=") && AppState.lastSweep != null){
                            //do nothing
                        }else{
                            capacEntry = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(capacEntry)," ");
                        }
                    }
                    StringHelper.appendConcatenated(capacEntry,"\n",converted);
                }
            } else if (line.startsWith("s")) {
                String[] subElements = line.split("\\s+");
                // Needs the name, four nodes and the model name at token 5.
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[5].trim())) {
                                    subElements[5] = StringHelper.newBuilder(prefix).append(subElements[5].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    // In library mode every model must be either local or listed in modelList.
                    // Otherwise the whole conversion returns null. In circuit mode an unknown
                    // model name passes through unchanged.
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    // The line was lowercased, so modelList entries must be
                                    // lowercase to match.
                                    if (modelList[i].equals(subElements[5].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("w")) {
                String[] subElements = line.split("\\s+");
                // Needs the name, two nodes, the controlling element and the model at token 4.
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    // Token 3 names the controlling element rather than a node, so it is prefixed
                    // with no ground check.
                    subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("v")) {
                // Sources with these time functions are refused and the whole conversion returns
                // null. Any line containing one of these substrings is caught, wherever the
                // substring occurs.
                if (line.contains("pulse(") || line.contains("sin(") || line.contains("exp(") || line.contains("pwl(") || line.contains("sffm(")) {
                    StringHelper.sendConcatenated("Unsupported time-dependent source: ", line, this, "Circuit");
                    return null;
                }
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 2) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("i")) {
                if (line.contains("pulse(") || line.contains("sin(") || line.contains("exp(") || line.contains("pwl(") || line.contains("sffm(")) {
                    StringHelper.sendConcatenated("Unsupported time-dependent source: ", line, this, "Circuit");
                    return null;
                }
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 2) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("b")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    // append the prefix to the nodes and elements referenced in v(...) and i(...) of the expression
                    subElements[3] = subElements[3].replaceAll("v[(]([^\\s,]+?)[)]", "v($1" + prefix + ")");
                    // Names inside i(...) are element names, so they get the same suffix as
                    // element names do at token 0. For prefix "x", "i(v1)" becomes "i(v1x)".
                    subElements[3] = subElements[3].replaceAll("i[(](\\S+?)[)]", "i($1" + prefix + ")");
                    // This rewrites both nodes of a differential reference. For prefix "x",
                    // "v(a,b)" becomes "v(ax,bx)".
                    subElements[3] = subElements[3].replaceAll("v[(](\\S+?)[,](\\S+?)[)]", "v($1" + prefix + ",$2" + prefix + ")");
                    // The ground node 0 takes its name back, so "v(0)", "v(a,0)" and "v(0,a)" stay on the
                    // global ground.
                    subElements[3] = subElements[3].replace("v(0" + prefix + ")", "v(0)").replace("v(0" + prefix + ",", "v(0,")
                            .replace(",0" + prefix + ")", ",0)");
                    subElements[3] = subElements[3].trim();
                }
                String tempLine = "";
                for (int i = 0; i < subElements.length; i++) {
                    tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                }
                StringHelper.appendConcatenated(tempLine,"\n",converted);
            } else if (line.startsWith("g")) {
                String[] subElements = line.split("\\s+");
                // Needs the name and four nodes. Anything after them is passed through unchanged.
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("e")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("f")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    // Token 3 names the controlling voltage source, so it is prefixed like an
                    // element name even if it reads "0".
                    subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("h")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    // Token 3 names the controlling voltage source, so it is prefixed like an
                    // element name even if it reads "0".
                    subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("d")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[3].trim())) {
                                    subElements[3] = StringHelper.newBuilder(prefix).append(subElements[3].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[3].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        if(subElements[i].trim().startsWith("ic=") && AppState.lastSweep != null){
                            //do nothing
                        }else {
                            tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                        }
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("q")) {
                String[] subElements = line.split("\\s+");
                // Needs the name, three nodes and either a model or a substrate node at token 4.
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // In library mode a model name from modelList counts as valid. Such names
                        // are left unprefixed because they are defined outside this netlist.
                        isModel = validModel;
                    }
                    // Token 4 was not a known model, so it is treated as a substrate node and
                    // prefixed like one. Token 5 is then checked as the model name.
                    if(!isModel){
                        if (!subElements[4].trim().equals("0")) {
                            subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                        }
                        // index 4 is a substrate node, so the model name is at index 5
                        if(subElements.length > 5) {
                            if (modelsInNetlist != null) {
                                for (int i = 0; i < modelsInNetlist.length; i++) {
                                    if (modelsInNetlist[i] != null) {
                                        if (modelsInNetlist[i].equals(subElements[5].trim())) {
                                            subElements[5] = StringHelper.newBuilder(prefix).append(subElements[5].trim()).toString();
                                            isModel = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (toLibrary && !isModel) {
                                boolean validModel = false;
                                if (modelList != null) {
                                    for (int i = 0; i < modelList.length; i++) {
                                        if (modelList[i] != null) {
                                            if (modelList[i].equals(subElements[5].trim())) {
                                                validModel = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                isModel = validModel;
                            }
                        }
                    }
                    // Unlike the other element types, a bipolar transistor is rejected in both
                    // modes when neither token 4 nor token 5 is recognised as a model. In circuit
                    // mode only models defined in this netlist count here.
                    if (!isModel) {
                        StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                        return null;
                    } else {
                        String tempLine = "";
                        if(AppState.lastSweep != null){
                            for(int i = 0;i<subElements.length;i++){
                                if(subElements[i].trim().startsWith("ic=")){
                                    // Tokens are emptied rather than removed so the indices stay
                                    // valid while the loop runs. The "ic=" token and the one after
                                    // it are cleared.
                                    subElements[i] = "";
                                    if(i + 1 < subElements.length){
                                        subElements[i + 1] = "";
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < subElements.length; i++) {
                            tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                        }
                        StringHelper.appendConcatenated(tempLine,"\n",converted);
                    }
                }
            } else if (line.startsWith("j")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    if(AppState.lastSweep != null){
                        for(int i = 0;i<subElements.length;i++){
                            if(subElements[i].trim().startsWith("ic=")){
                                subElements[i] = "";
                                if(i + 1 < subElements.length){
                                    subElements[i + 1] = "";
                                }
                            }
                        }
                    }
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("m")) {
                String[] subElements = line.split("\\s+");
                // Needs the name, four nodes and the model at token 5.
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[5].trim())) {
                                    subElements[5] = StringHelper.newBuilder(prefix).append(subElements[5].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[5].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    if(AppState.lastSweep != null){
                        for(int i = 0;i<subElements.length;i++){
                            if(subElements[i].trim().startsWith("ic=")){
                                subElements[i] = "";
                                if(i + 1 < subElements.length){
                                    // For this element the "ic=" token and the two tokens after it
                                    // are cleared.
                                    subElements[i + 1] = "";
                                }
                                if(i + 2 < subElements.length){
                                    subElements[i + 2] = "";
                                }
                            }
                        }
                    }
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("z")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    if(AppState.lastSweep != null){
                        for(int i = 0;i<subElements.length;i++){
                            if(subElements[i].trim().startsWith("ic=")){
                                subElements[i] = "";
                                if(i + 1 < subElements.length){
                                    subElements[i + 1] = "";
                                }
                            }
                        }
                    }
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("t")) {
                String[] subElements = line.split("\\s+");
                // Needs the name and four nodes. The tokens after them are kept apart from any
                // "ic=" group.
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    if(AppState.lastSweep != null){
                        for(int i = 0;i<subElements.length;i++){
                            if(subElements[i].trim().startsWith("ic=")){
                                // For this element the "ic=" token and the three tokens after it
                                // are cleared.
                                subElements[i] = "";
                                if(i + 1 < subElements.length){
                                    subElements[i + 1] = "";
                                }
                                if(i + 2 < subElements.length){
                                    subElements[i + 2] = "";
                                }
                                if(i + 3 < subElements.length){
                                    subElements[i + 3] = "";
                                }
                            }
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("o")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[5].trim())) {
                                    subElements[5] = StringHelper.newBuilder(prefix).append(subElements[5].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[5].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("u")) {
                String[] subElements = line.split("\\s+");
                // Tokens 1 to 3 are nodes and token 4 is the model. Later tokens are passed
                // through unchanged.
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith(".model")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 1) {
                    StringHelper.sendConcatenated("Wrong model line: ",line,this,"Circuit");
                    return null;
                } else {
                    // Only the model name is renamed, with the prefix in front to match the
                    // element references. The type and parameters are kept as written.
                    subElements[1] = StringHelper.newBuilder(prefix).append(subElements[1].trim()).toString();
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("+")) {
                // Continuation lines are copied unchanged, so names on them get no prefix.
                StringHelper.appendConcatenated(line,"\n",converted);
            } else if(!line.startsWith("*")){
                // Empty or one-character lines are dropped silently. Any other unrecognised line,
                // including dot commands other than ".model", ends the conversion with null.
                if(line.length() > 1) {
                    StringHelper.sendConcatenated("Unsupported line in Preserve Voltages mode: ", line, this, "Circuit");
                    return null;
                }
            }
        }
        netlistLines.close();
        return converted.toString();
    }

    public void drawRect(Canvas c, Paint p, float left, float top, float right, float bottom) {
        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.lineTo(left, top);
        path.close();
        c.drawPath(path, p);
        path.reset();
    }

    public class BoardLayout extends RelativeLayout {

        public BoardLayout(MainActivity context) {
            super(context);
            // Children may draw outside their own bounds and over the padding.
            setClipChildren(false);
            setClipToPadding(false);
        }

        /**
         * Returning false means this layout never takes a touch gesture away from its children.
         */
        @Override public boolean onInterceptTouchEvent(final MotionEvent event) {
            return false;
        }

        @Override public void dispatchDraw(final Canvas c) {
            c.save();

            int mHeight = getHeight();
            int mWidth = getWidth();
            c.drawColor(AppState.gridColor);

            // Cells are centered on multiples of gridSpacing with half-width size. With spacing 40
            // the first cell spans 20..60, so a 20-pixel strip along the left and top edges keeps
            // gridColor. Each loop stops once a cell's left or top edge reaches the view size.
            int x = 0;
            int y = 0;
            int spacing = AppState.gridSpacing;
            int size = spacing / 2;

            // Checkerboard of grid cells, alternating between two paints
            for (int i = 1; (x = i * spacing) - size < mWidth; i += 2) {
                for (int v = 1; (y = v * spacing) - size < mHeight; v += 2) {
                    if (activity.lighterBackground) drawRect(c, lightCellPaint, x - size, y - size, x + size, y + size);
                    else drawRect(c, cellPaint, x - size, y - size, x + size, y + size);
                }
                for (int v = 2; (y = v * spacing) - size < mHeight; v += 2) {
                    if (activity.lighterBackground) drawRect(c, lightAltCellPaint, x - size, y - size, x + size, y + size);
                    else drawRect(c, altCellPaint, x - size, y - size, x + size, y + size);
                }
            }

            for (int i = 2; (x = i * spacing) - size < mWidth; i += 2) {
                for (int v = 1; (y = v * spacing) - size < mHeight; v += 2) {
                    if (activity.lighterBackground) drawRect(c, lightAltCellPaint, x - size, y - size, x + size, y + size);
                    else drawRect(c, altCellPaint, x - size, y - size, x + size, y + size);
                }
                for (int v = 2; (y = v * spacing) - size < mHeight; v += 2) {
                    if (activity.lighterBackground) drawRect(c, lightCellPaint, x - size, y - size, x + size, y + size);
                    else drawRect(c, cellPaint, x - size, y - size, x + size, y + size);
                }
            }

            if (AppState.modeName.equals("Normal") && AppState.variantEnabled) {
                // Lines fall on multiples of gridSpacing, which run through cell centers rather
                // than along cell edges.
                for (int i = 1; (x = i * spacing) < mWidth; i++) {
                    c.drawLine(x, 0f, x, mHeight, gridLinePaint);
                }

                for (int v = 1; (y = v * spacing) < mHeight; v++) {
                    c.drawLine(0f, y, mWidth, y, gridLinePaint);
                }
            }

            // Children are drawn over the background, and the crosshair is drawn over the
            // children.
            super.dispatchDraw(c);
            // Crosshair marker at (crosshairX, crosshairY)
            if (crosshairVisible) {
                // Dividing by AppState.scale offsets the scale applied to this view below, so the
                // on-screen size does not change with zoom.
                int len = Math.round(AppState.ceilScaled(20.0F) / AppState.scale);
                crosshairPaint.setStrokeWidth(Math.round(AppState.ceilScaled(6.0F) / AppState.scale));
                crosshairPaint.setColor(AppState.accentColor);
                c.drawLine(crosshairX - len, crosshairY, crosshairX + len, crosshairY, crosshairPaint);
                c.drawLine(crosshairX, crosshairY - len, crosshairX, crosshairY + len, crosshairPaint);
            }
            // Pivot at the origin makes scaling grow from the top-left corner, so the translation
            // values line up with the scaled content.
            setPivotX(0f);
            setPivotY(0f);
            setScaleX(AppState.scale);
            setScaleY(AppState.scale);
            setTranslationX(AppState.scrollX);
            setTranslationY(AppState.scrollY);
            AppState.needsRedraw = false;

            c.restore();
        }
    }
}
