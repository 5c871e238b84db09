package app.circuit;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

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

/**
 * Owns the circuit canvas state (paints, element lists, views, zoom and scroll offset) and writes
 * that state out as a zipped XML circuit file.
 */
public class CircuitManager {
    
    public Paint wirePaint, linePaint, wirePaint2, gridPaint, fillPaint, selectPaint;
    public PageState mode;
    public List<CircuitElement> elements;
    public List<CircuitElement> wires2;
    public HashMap<Point, CanvasView> pinViews;
    public CircleView overlay;
    public ElementView background;
    public CircuitLayout circuitLayout;
    public List<CircuitElement> circuitElements;    // Elements currently displayed on the circuit canvas
    public List<CircuitElement> deletedElements;
    public boolean dirty;
    public MainActivity activity;
    public float offsetY, zoom;
    public int currentSlot, gridHeight;
    public StringBuffer fileName, directoryPath;
    public CircuitPart clipboardElement;
    public CircuitPart firstComponent, alternateSettings;
    public String circuitName;
    public FirebaseAnalytics analytics;
    public StringBuffer textBuffer;


    public enum Destination {TO_LIBRARY, TO_CIRCUIT};

    // Subclass ElementView
    public class ElementView extends View {
       /**
        * This is an inner class, so every ElementView holds a reference to its enclosing
        * CircuitManager.
        */
       public Paint paint;


       /**
        * The paint colour is read from Glob.elementColor once, at construction, so later changes
        * to that value do not reach views that already exist.
        */
       public ElementView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Glob.elementColor);
       }

        @Override
        public void onDraw(Canvas c) {
            super.onDraw(c);

            c.drawRect(0, 0, 0, 0, paint);


        }


    }// ElementView

    /**
     * Writes the current circuit as XML and zips the whole working directory into f. With
     * libraryExport false, the working directory is the internal circuit directory. With
     * libraryExport true, it is a freshly rebuilt export directory that also holds copies of the
     * pictures. Returns false and logs on any directory, copy, transform or parser failure.
     * Otherwise it returns true once zipDirectory has been called.
     */
    public boolean saveFile2(File f, boolean libraryExport) {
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
            if (!Glob.isInternalDirWritable(activity, Glob.circuitDirName)) {
                writeLog("Circuit", "Error creating internal directory in saveFile()");
                return false;
            } // if
            File circuitDir = new File(activity.getFilesDir(), Glob.circuitDirName);
            // Existing files are removed first because the whole directory is zipped at the end.
            // Leftovers from an earlier save would otherwise end up in the new archive.
            if (!Glob.clearDirFiles(circuitDir)) {
                writeLog("Circuit", "Error deleting internal directory in saveFile()");
                return false;
            } // if
            // Paths are joined with a literal "/", which matches the Android file system
            // separator.
            fileName = circuitDir.toString() + "/" + Glob.circuitFileName;
            file = new File(fileName);
        } // if

        // Saving to the internal export directory
        else {
            // In the export path the directory is checked, deleted completely, then recreated.
            // After this only the new circuit file and the copied pictures are in it.
            if (!Glob.isInternalDirWritable(activity, Glob.exportDirName)) {
                writeLog("Circuit", "Error creating internal directory in saveFile()");
                return false;
            } // if
            File exportDir = new File(activity.getFilesDir(), Glob.exportDirName);
            // Deletion has to come before mkdirs. File.mkdirs returns false when the directory
            // already exists, and that result would be treated as a failure.
            if (! Glob.deleteRecursively(exportDir)) {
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
            File circuitTempDir = new File(activity.getFilesDir(), Glob.circuitDirName + Glob.tempDirSuffix);
            // Expects the temporary circuit directory to exist, because listFiles is iterated
            // directly. Only plain files are copied; subdirectories are skipped and not descended
            // into.
            for (File pictureFile: circuitTempDir.listFiles()) {

                // Copy picture files
                if (! pictureFile.isDirectory()) {
                    // A single failed copy ends the export with false. Any pictures already copied
                    // stay in the export directory until the next export clears it.
                    if (! Glob.copyFile2(pictureFile, new File(picturesDir, pictureFile.getName()))) return false;
                } // if
            } // for

            fileName = exportDir.toString() + "/" + Glob.circuitFileName;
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
            CircuitPart component = Glob.rootElement.findByName("Main");
            // The save timestamp is kept in the stroke-name field and the version in the id-text
            // field. Both are changed in memory even if writing or zipping later fails.
            component.setStrokeName(s);

            // Store application version in the main component
            component.setIdText(activity.getString(R.string.version));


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
            outList.add(0, Glob.rootElement);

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
                nodeName.appendChild(doc.createTextNode(element.getName()));   // Create a node "name" and store the name of the element
                elementNode.appendChild(nodeName);

                // Store description field
                Element nodeDescription = doc.createElement("description");
                nodeDescription.appendChild(doc.createTextNode(element.getDescription()));
                elementNode.appendChild(nodeDescription);

                // Store position field
                Element nodePosition = doc.createElement("position");
                // Locale.ROOT keeps the digits ASCII and the minus sign plain whatever the device
                // locale is. Position (12, -3) is written as "(12 -3)", with a single space and
                // the parentheses.
                nodePosition.appendChild(doc.createTextNode(String.format(Locale.ROOT, "(%d %d)", element.getPositionX(), element.getPositionY())));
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
                nodeActiveSub.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%d", element.getActiveSub())));
                elementNode.appendChild(nodeActiveSub);

                // Store all subelements of the element
                List<CircuitPart> subelements = element.getSubelements();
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
                    if (subelement.getTitle() != null && subelement.getTitle().length() > 0) {
                        Element node = doc.createElement("title");
                        node.appendChild(doc.createTextNode(subelement.getTitle().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Description
                    if (subelement.getDescription() != null && subelement.getDescription().length() > 0) {
                        Element node = doc.createElement("description");
                        node.appendChild(doc.createTextNode(subelement.getDescription().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Type
                    if (subelement.getType() != null && subelement.getType().length() > 0) {
                        Element node = doc.createElement("type");
                        node.appendChild(doc.createTextNode(subelement.getType().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Editable
                    if (subelement.getEditable() != null && subelement.getEditable().length() > 0) {
                        Element node = doc.createElement("editable");
                        node.appendChild(doc.createTextNode(subelement.getEditable().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // Constant
                    if (subelement.getConstant() != null && subelement.getConstant().length() > 0) {
                        Element node = doc.createElement("constant");
                        node.appendChild(doc.createTextNode(subelement.getConstant().toString()));
                        nodeSub.appendChild(node);
                    } // if

                    // String
                    if (subelement.getString() != null && subelement.getString().length() > 0) {
                        Element node = doc.createElement("string");
                        node.appendChild(doc.createTextNode(subelement.getString().toString()));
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
                    if (subelement.getUnit() != null && subelement.getUnit().length() > 0) {
                        Element node = doc.createElement("unit");
                        node.appendChild(doc.createTextNode(subelement.getUnit().toString()));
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
                    if (subelement.getRotation() != null && subelement.getRotation().length() > 0) {
                        // The subelement rotation is written as stored text, unlike the element
                        // rotation above, which is formatted from an integer.
                        Element node = doc.createElement("rotation");
                        node.appendChild(doc.createTextNode(subelement.getRotation().toString()));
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
                    if (subelement.getDate() != null && subelement.getDate().length() > 0) {
                        Element node = doc.createElement("date");
                        node.appendChild(doc.createTextNode(subelement.getDate().toString()));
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
                    if (subelement.getRoundedBox() != null && subelement.getRoundedBox().length() > 0) {
                        Element node = doc.createElement("roundedBox");
                        node.appendChild(doc.createTextNode(subelement.getRoundedBox().toString()));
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
                zipDirectory(new File(activity.getFilesDir(), Glob.exportDirName).toString(), f.getPath());
                return true;
            } //  if

            // Circuit zipping
            else {

                // Only the internal circuit directory is zipped here. Pictures are not copied in
                // this path.
                zipDirectory(new File(activity.getFilesDir(), Glob.circuitDirName).toString(), f.getPath());
                return true;
            } // else
        } // try
        catch (ParserConfigurationException pcex) {
            // The date and version fields of "Main" may already have been changed when the method
            // returns here.
            writeLog("Circuit", "Error trying to instantiate DocumentBuilder in saveFile()");
            return false;
        } // catch

    } // saveFile2
    
} // CircuitManager
