package app.circuit;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CircuitManager {

    public String directoryPath;

    public float zoom;
    public float offsetX,offsetY;

    public ComponentView firstComponent,alternateSettings;

    public PageState mode;

    public MainActivity activity;

    public List<ComponentView> components;

    // lists of elements in a circuit
    public List<CircuitElement> elements,circuitElements,wires,wires2,deletedElements;

    public HashMap<GridPoint, BoardView> pinViews;
    public ComponentView clipboardElement;
    public StringBuffer textBuffer,fileName,circuitName;
    public int gridHeight;
    public int currentSlot;
    public boolean dirty;
    public float offsetXUnused;

    public Paint gridPaint,linePaint,fillPaint,wirePaint,wirePaint2,selectPaint;

    public BoardLayout board;
    public ElementView view0;
    public CircleView circleView;
    public CanvasView canvasView;
    public FirebaseAnalytics firebaseAnalytics;


    public class CircleView extends View
    {
        public Paint p;
        public float r;

        public CircleView(Context con)
        {
            super(con);
            p = new Paint();
            p.setColor(Globals.drawColor);
            r = 0;
            invalidate();

        }
        @Override
        public void onDraw(Canvas c)
        {
            super.onDraw(c);
            float x=0;
            float y=0;
            c.drawCircle(x, y, r, p);

        }
    }

    public class ElementView extends View
    {
        public Paint p;

            public ElementView(Context con)
            {
                super(con);
                p = new Paint();
                p.setColor(Globals.drawColor);
            }
            @Override
            public void onDraw(Canvas c)
            {
                super.onDraw(c);
                c.drawRect(0, 0, 0, 0, p);
            }
        }


    public enum Destination {TO_LIBRARY,TO_CIRCUIT};

    // Reads element and symbol definitions from XML into the library or into the current circuit.
    public boolean loadElements2(InputStream stream,Destination destination)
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
                            ComponentView sub = new ComponentView(activity);
                            NodeList subNodes = partNodes.item(j).getChildNodes();
                            for (int k = 0;k<subNodes.getLength();k++)
                            {String value = subNodes.item(k).getTextContent();
                                String name = subNodes.item(k).getNodeName();

                                // The XML tag names and the setter names do not match one to one.
                                // Each tag is routed to the setter shown, and that mapping must
                                // stay in step with whatever reads these fields back. Repeated
                                // tags overwrite earlier values.
                                if (name.equals("name")) sub.setType(value);
                                else if (name.equals("title")) sub.setLabel(value);
                                else if (name.equals("description")) sub.setDescription(value);
                                else if (name.equals("type")) sub.setSource2(value);
                                else if (name.equals("editable")) sub.setUnitText(value);
                                else if (name.equals("constant")) sub.setBaseName(value);
                                else if (name.equals("string")) sub.setCode(value);
                                else if (name.equals("font")) sub.setCaption(value);
                                else if (name.equals("foregroundColor")) sub.setAnnotation(value);
                                else if (name.equals("backgroundColor")) sub.setTooltip(value);
                                else if (name.equals("plotColor")) sub.setSymbolId(value);
                                else if (name.equals("showGraph")) sub.setEnabledFlag(value);
                                else if (name.equals("showText")) sub.setStyle(value);
                                else if (name.equals("showIndicator")) sub.setShape(value);
                                else if (name.equals("showPlot")) sub.setPattern(value);
                                else if (name.equals("showBox")) sub.setNote(value);
                                else if (name.equals("shift")) sub.setTarget(value);
                                else if (name.equals("scale")) sub.setInput(value);
                                else if (name.equals("rotation")) sub.setOutput(value);
                                else if (name.equals("numType")) sub.setPhase(value);
                                else if (name.equals("cursor1")) sub.setRole(value);
                                else if (name.equals("cursor2")) sub.setCategory(value);
                                else if (name.equals("points")) sub.setOwner(value);
                                else if (name.equals("value")) sub.setPrefix(value);
                                else if (name.equals("unit")) sub.setSuffix(value);
                                else if (name.equals("minValue")) sub.setFormat(value);
                                else if (name.equals("maxValue")) sub.setMode(value);
                                else if (name.equals("denotation")) sub.setDetail(value);
                                else if (name.equals("designation")) sub.setColorName(value);
                                else if (name.equals("modelType")) sub.setGroup(value);
                                else if (name.equals("subckt")) sub.setSource(value);
                                else if (name.equals("transStart")) sub.setOrigin(value);
                                else if (name.equals("transStop")) sub.setScope2(value);
                                else if (name.equals("transPointCount")) sub.setScope(value);
                                else if (name.equals("transInitCond")) sub.setReference(value);
                                else if (name.equals("dcStart")) sub.setIdentifier(value);
                                else if (name.equals("dcStop")) sub.setDcStop(value);
                                else if (name.equals("dcStep")) sub.setHint(value);
                                else if (name.equals("dcSrc")) sub.setSignal(value);
                                else if (name.equals("acStart")) sub.setSummary(value);
                                else if (name.equals("acStop")) sub.setPath(value);
                                else if (name.equals("acPointCount")) sub.setAlias(value);
                                else if (name.equals("acType")) sub.setRuleName(value);
                                else if (name.equals("analysis")) sub.setVersion(value);
                                else if (name.equals("showGrid")) sub.setShowGrid(value);
                                else if (name.equals("canvasBackgroundColor")) sub.setLegend(value);
                                else if (name.equals("canvasTextColor")) sub.setMarker(value);
                                else if (name.equals("lineWidth")) sub.setFillColorName(value);
                                else if (name.equals("date")) sub.setStrokeName(value);
                                else if (name.equals("minSize")) sub.setDisplayName(value);
                                else if (name.equals("maxSize")) sub.setHighlightColorName(value);
                                else if (name.equals("roundedBox")) sub.setVisibleFlag(value);
                                else if (name.equals("gridColor")) sub.setWireName(value);
                                else if (name.equals("boxMargins")) sub.setLane(value);
                                else if (name.equals("textboxMargins")) sub.setTag(value);
                                else if (name.equals("showPins")) sub.setSizeText(value);
                                else if (name.equals("iecSymbols")) sub.setLevelText(value);
                                else if (name.equals("version")) sub.setIdText(value);
                                else if (name.equals("alignment")) sub.setNameText(value);
                                else if (name.equals("precision")) sub.setColorSpec(value);
                                else if (name.equals("autoTime")) sub.setTail(value);
                                else if (name.equals("lineColor")) sub.setRuleText(value);
                                else if (name.equals("plotForegroundColor")) sub.setPlotForegroundColor(value);
                                else if (name.equals("plotBackgroundColor")) sub.setSuffix2(value);
                                else if (name.equals("boxBorderColor")) sub.setRating(value);
                                else if (name.equals("controlColor")) sub.setFlagText(value);
                                else if (name.equals("graphLineWidth")) sub.setExtra(value);
                                else if (name.equals("forcePreserve")) sub.setHintText(value);
                                else if (name.equals("forceGear")) sub.setLabelText(value);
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
                    // In library mode, part definitions go only into partLibrary. Nothing is
                    // placed on the board.
                    if (destination==Destination.TO_LIBRARY)
                    {
                        String name2 = part.getName().toString();
                        // HashMap.put replaces an existing entry, so when two definitions share a
                        // name, the later one in the file wins.
                        Globals.partLibrary.put(name2,part);
                    }
                    else
                    { // settings element
                        // The part named "Settings" never becomes a board element. Each one read
                        // replaces the global settings element, so the last one in the file wins.
                        if (part.getName().toString().equals("Settings"))
                        {
                            if (Globals.settingsElement!=null)
                            {
                                Globals.settingsElement =null;
                            }
                            Globals.settingsElement = new CircuitElement(activity,"Settings");
                            Globals.settingsElement.setPartType(part,true);
                        }
                        else
                        {
                            // part type missing from the library: flag it and report failure
                            if (Globals.partLibrary.get(part.getName().toString())==null)
                            { Globals.libraryMismatch =true;
                               // A part missing from the library makes the whole load return
                               // false, but the element is still built and inserted below.
                               ret = false;
                            }
                            // Keep this order. Wire points are parsed before pins are created. The
                            // element is inserted, positioned and added to pending before its pins
                            // are registered. Rotation and flip come after registration.
                            CircuitElement element = new CircuitElement(activity,part.getName().toString());
                            element.setPartType(part,true);
                            if (element.isWireMode()) element.parseWirePoints();
                            element.createPins();
                            element.insertElement(null,false,true,true);
                            element.setPosition(part.getPosition());
                            element.addToPending();
                            element.registerPins();
                            element.setRotation(part.getRotation(),false);
                            String fla = part.getDescription().toString();
                            // Only the exact text "true" flips. Any other value, including "True"
                            // or an empty string, leaves the element unflipped.
                            if (fla.equals("true")) element.flip(false);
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
                            symbol.setPosition3(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("rotation"))
                            symbol.setRotation2(partNodes.item(j).getTextContent());
                        else if (partNodes.item(j).getNodeName().equals("anchor"))
                            symbol.setAnchor2(partNodes.item(j).getTextContent());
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
                            symbol.setIndicator2(partNodes.item(j).getTextContent());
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
                        String name2 = symbol.getText().toString();
                        // As with parts, a later symbol of the same name replaces an earlier one.
                        Globals.symbolLibrary.put(name2,symbol); // symbol library keyed by symbol name
                    }
                }
            }
            // true only if every non-settings part was found in partLibrary.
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
            Globals.circuit.board.removeView(element.layout);
            element.layout=null;
        }
        else
        {
            Globals.circuit.board.removeView(element.view);
            element.view = null;
        }
        if (element.isWireMode()) // delete edit views if they exist
        {
            Globals.circuit.board.removeView(element.advancedTextView);
            Globals.circuit.board.removeView(element.bottomView);
            element.advancedTextView = null;
            element.bottomView = null;
        }
        if (element.getType().equals("Picture") || element.getType().startsWith("Custom"))
        {
            // picture, or custom element with embedded picture
            ComponentView temp=null;
            if (element.getType().startsWith("Custom"))
                temp = element.findByName("Picture"); // used for picture file name
            else
                temp = element.findByName("File"); // used for picture file name
            String t = "";
            if (temp!=null) t = temp.prefix.toString();;
            // Only a name ending in "/" leads to deletion. The slash is stripped first, so
            // "photo.png/" deletes "photo.png". An empty or missing name deletes nothing.
            if (t.endsWith("/"))
            {
                // The folder path is built from app-private storage plus the global base and sub
                // folders. The name from the element is appended after one "/".
                t = t.substring(0, t.length() - 1);
                String pictureFolder = activity.getFilesDir().getPath() + Globals.baseFolder + Globals.subFolder;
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
        // and the clipboard, first and alternate references
        for (ComponentView v:element.elements)
        {
            board.removeView(v.canvasView);

            // delete from components
            if (components.contains(v)) components.remove(components.indexOf(v));

            // free the slot used by this subelement
            if ((v.symbolId!=null) && Globals.isIntegerString(v.symbolId.toString()))
            {
                // Only an all-integer symbolId frees a slot. Other text is skipped by the check
                // above, so parseInt is not expected to throw here.
                int c = Integer.parseInt(v.symbolId.toString());
                // usedSlots is indexed 0..19. A value outside that range frees nothing rather than
                // overrunning the array.
                if ((c>=0) && (c<20)) Globals.usedSlots[c] = 0;
            }

            // A selected subelement clears the whole clipboard, because the clipboard may hold
            // this subelement.
            if (v.selected)
            {
                clipboardElement = null;
            }
            // Clearing these shared references keeps them from pointing at a subelement that is no
            // longer on the board.
            if (firstComponent==v) firstComponent=null;
            if (alternateSettings==v) alternateSettings=null;
        }


        // disconnect from wire lists
        if (wires.contains(element)) wires.remove(wires.indexOf(element));
        // Each list is checked separately, because an element may be in wires, in wires2, in both
        // or in neither. Only the first occurrence is removed from each.
        if (wires2.contains(element)) wires2.remove(wires2.indexOf(element));

        // disconnect from pins
        element.removePinsFromJunctions2();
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

}
