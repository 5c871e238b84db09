package app.circuit.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sellemex.electricpuzzles.MainActivity;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CircuitElement {
    public boolean active;
    public RelativeLayout container;
    public int pinCount;
    public Pin[] pins;
    public Pin[] boundPins;
    public int[] offsetsX;
    public int[] offsetsY;
    public boolean selected;
    public boolean moving;
    public boolean resizing;
    public MainActivity activity;
    public Paint paint;
    public Paint auxPaint;
    public Paint textPaint;
    public Path path;
    public List<ComponentView> elements;
    public Point anchor;
    public Point start;
    public Point end;
    public StringBuffer type;
    public StringBuffer category;
    public StringBuffer baseLabel;
    public StringBuffer label;
    public int orderIndex;
    public int counter;
    public int[][] boundaryPoints;
    public boolean visible;
    public boolean locked;
    public boolean expanded;
    public boolean dirty;
    public int[] pinStates;
    public Point center;
    public Point origin;
    public Point target;
    public RectF bounds;
    public float scale;
    public float posX;
    public float posY;
    public WebView webView;
    public Bitmap bitmap;
    public GestureDetector gestureDetector;
    public RelativeLayout rootLayout;
    public View contentView;
    public View overlayView;
    public View handleView;

    // Fills this element from a library page and checks the settings of each of its parts.
    public void loadPageData(LibraryElement page, boolean fastAddFlag) {
        //Settings Page
        this.type.delete(0,type.length());
        this.type.append(page.name.toString());
        this.category.delete(0, category.length());
        this.category.append(page.label.toString());
        this.counter=page.index;
        // A Settings page only has its values checked and does not create any parts.
        if (page.name.toString().equals("Settings")) {
            validateSettings(page.children);
        }
        else
        {
        //Elements
        for (ComponentView partTemp : page.children)
        {
                // Every page child is copied field by field into a new view, so later edits to the
                // element never touch the library page.
                ComponentView parseView = new ComponentView(activity);
                parseView.setType(partTemp.key.toString());
                parseView.setKind(partTemp.kind.toString());
                parseView.setBaseName(partTemp.baseName.toString());
                String stringValueTemp = partTemp.unitText.toString();
                parseView.unitText.delete(0, parseView.unitText.length());
                parseView.unitText.append(stringValueTemp);
                stringValueTemp = partTemp.code.toString();
                parseView.code.delete(0, parseView.code.length());
                parseView.code.append(stringValueTemp);
                stringValueTemp = partTemp.caption.toString();
                parseView.caption.delete(0, parseView.caption.length());
                parseView.caption.append(stringValueTemp);
                parseView.setPrefix(partTemp.prefix.toString());
                parseView.setSuffix(partTemp.suffix.toString());
                parseView.setFormat(partTemp.format.toString());
                parseView.setMode(partTemp.mode.toString());
                stringValueTemp = partTemp.status.toString();
                parseView.status.delete(0, parseView.status.length());
                parseView.status.append(stringValueTemp);
                parseView.setColorName(partTemp.colorName.toString());

                stringValueTemp = partTemp.group.toString();
                parseView.group.delete(0, parseView.group.length());
                parseView.group.append(stringValueTemp);
                stringValueTemp = partTemp.source.toString();
                parseView.source.delete(0, parseView.source.length());
                parseView.source.append(stringValueTemp);
                parseView.setTarget(partTemp.target.toString());
                parseView.setInput(partTemp.input.toString());

                parseView.setOutput(partTemp.output.toString());
                parseView.setEnabledFlag(partTemp.enabledFlag.toString());
                parseView.setStyle(partTemp.style.toString());
                stringValueTemp = partTemp.shape.toString();
                parseView.shape.delete(0, parseView.shape.length());
                parseView.shape.append(stringValueTemp);

                String stringValue = partTemp.pattern.toString();
                parseView.pattern.delete(0, parseView.pattern.length());
                parseView.pattern.append(stringValue);

                stringValue = partTemp.note.toString();
                parseView.note.delete(0, parseView.note.length());
                parseView.note.append(stringValue);

                stringValue = partTemp.phase.toString();
                parseView.phase.delete(0, parseView.phase.length());
                parseView.phase.append(stringValue);

                parseView.setRole(partTemp.role.toString());
                parseView.setCategory(partTemp.category.toString());
                parseView.setOwner(partTemp.owner.toString());
                parseView.setSymbolId(partTemp.symbolId.toString());
                parseView.setAnnotation(partTemp.annotation.toString());
                parseView.setTooltip(partTemp.tooltip.toString());
                stringValue = partTemp.visibleFlag.toString();
                parseView.visibleFlag.delete(0, parseView.visibleFlag.length());
                parseView.visibleFlag.append(stringValue);
                parseView.setNameText(partTemp.nameText.toString());

                // Each new part is inserted at the front, so parts end up in the reverse of their
                // page order.
                elements.add(0, parseView);
        }
        ComponentView mainView = Glob.partLibrary.findPart("Main");

        // This pass covers every entry in elements, not only the parts created above.
        for (ComponentView partTemp : elements)
        {
            partTemp.section= this;
            partTemp.selected = false;
            partTemp.index=0;
            Glob.circuit.layout.addView(partTemp.drawable);

            // Parts of kind "label" or "label-param" are marked filled, and only filled parts go
            // through the label checks further down.
            if ((partTemp.kind!=null) && (partTemp.kind.toString().equals("label")||partTemp.kind.toString().equals("label-param"))) {partTemp.filled = true;}

            //Main

            if ((partTemp.key!=null) && partTemp.key.toString().equals("Refdes"))
            {
                // The Refdes part is highlighted and marks the element as dirty, whether or not a
                // new number is chosen.
                partTemp.highlighted = true;       //Refdes
                this.dirty = true;
                // On a fast add the part keeps the colorName it came with, and no new number is
                // searched for.
                if(!fastAddFlag)
                {
                    // marks the reference numbers already used by elements of the same kind
                    int[] usedNumbers = new int[300];
                    for (int index = 0; index < 300; index++) usedNumbers[index] = 0;

                    for (CircuitElement scan : Glob.circuit.circuitElements)
                    {
                        if (scan.getName().toLowerCase(Locale.ROOT).equals(partTemp.status.toString().toLowerCase(Locale.ROOT)) &&
                                Glob.isIntegerString(scan.getLabel()))
                        {
                            int rawValue = Integer.parseInt(scan.getLabel());
                            if ((rawValue >= 1) && (rawValue <= 299)) usedNumbers[rawValue] = 1;
                        }
                    }
                    String refdesName = "";
                    for (int index = 1; index < 300; index++)
                    {
                        if (usedNumbers[index] == 0)
                        {
                            refdesName = String.format(Locale.ROOT, "%d", index);
                            break;
                        }
                    }
                    // When all 299 numbers are taken, 299 is reused, so two elements can end up
                    // with the same reference.
                    if (refdesName.isEmpty())
                    {
                        refdesName = String.format(Locale.ROOT, "%d", 299);   // overflow
                    }
                    partTemp.setColorName(refdesName);   //refdes
                }

                // The base name comes from status and the reference number from colorName, and
                // together they become this element's baseLabel and label.
                String name2String = partTemp.status.toString();  //base

                this.baseLabel.delete(0, this.baseLabel.length());
                this.baseLabel.append(name2String);

                String name3String = partTemp.colorName.toString();  //refdes
                this.label.delete(0, this.label.length());
                this.label.append(name3String);
            }

            //Range
            if(partTemp.isParamKind())
            {
                double valueDouble, factorDouble;
                // The prefix must parse as a float and also contain only digits, minus signs and
                // dots. A string such as "1e3" passes the first test but fails the second, so it
                // is reset to "0".
                if(partTemp.prefix==null || !Glob.isFloatString(partTemp.prefix.toString()) || !partTemp.prefix.toString().matches( "[-0-9.]*"))
                {
                    partTemp.setPrefix("0");
                    Glob.circuit.writeLog("Elem","Wrong value of a parameter in subsSettingAfterStringsLoading()");
                }
                //unit
                boolean unitFlag = false;
                // Order 5 stays in effect when the unit is rejected, which means the prefix is
                // taken unscaled.
                int unitInt = 5;
                if(partTemp.suffix!=null)
                {
                    String rawString = partTemp.suffix.toString();
                    if(rawString!=null && rawString.length()>0)
                    {
                        unitFlag = true;
                        // The first character of the suffix is skipped and only the rest is
                        // checked against the known units. A one-character suffix leaves "" here,
                        // which is accepted.
                        String unitRaw = rawString.substring(1);
                        if (unitRaw.equals("V")) {}
                        else if (unitRaw.equals("V<sup><small>-1</small></sup>")) {}
                        else if (unitRaw.equals("A/A")) {}
                        else if (unitRaw.equals("A/V")) {}
                        else if (unitRaw.equals("A/V\u00B2")) {}
                        else if (unitRaw.equals("V/V")) {}
                        else if (unitRaw.equals("%")) {}
                        else if (unitRaw.equals("m\u00B2")) {}
                        else if (unitRaw.equals("Wh")) {}
                        else if (unitRaw.equals("VAr")) {}
                        else if (unitRaw.equals("VA")) {}
                        else if (unitRaw.equals("Ah")) {}
                        else if (unitRaw.equals("C")) {}
                        else if (unitRaw.equals("F")) {}
                        else if (unitRaw.equals("H")) {}
                        else if (unitRaw.equals("W")) {}
                        else if (unitRaw.equals("A")) {}
                        else if (unitRaw.equals("m")) {}
                        else if (unitRaw.equals("\u00B0C")) {}
                        else if (unitRaw.equals(""))   {}
                        else if (unitRaw.equals("s")) {}
                        else if (unitRaw.equals("\u03A9")) {}
                        else if (unitRaw.equals("Hz")) {}
                        else if (unitRaw.equals("\u00B0")) {}
                        else if (unitRaw.equals("Nm/A")) {}
                        else if (unitRaw.equals("Nm/rad/s\u00B2")) {}
                        else if (unitRaw.equals("Nm/rad/s")) {}
                        else if (unitRaw.equals("V/rad/s")) {}
                        else if (unitRaw.equals("h")) {}
                        else
                        {
                            Glob.circuit.writeLog("Glob","Wrong unit in Glob.checkUnit()");
                            unitFlag = false;
                        }
                    }
                }
                if (unitFlag)
                {
                    unitInt = Glob.unitOrder(partTemp.suffix.toString());
                }
                else
                {
                    partTemp.setSuffix(" ");
                    Glob.circuit.writeLog("Elem","Wrong unit of a parameter in subsSettingAfterStringsLoading()");
                }
                // The parameter is scaled to base units in steps of a thousand, with order 5
                // meaning no scaling. For example, unitInt 5 gives 10^15 * 10^-15 = 1, unitInt 4
                // gives 0.001, and unitInt 6 gives 1000, so prefix "2.5" at order 6 becomes 2500.
                factorDouble = Math.pow(10.0, unitInt * 3) * Math.pow(10.0, -15.0);
                valueDouble = Float.parseFloat(partTemp.prefix.toString());
                float value2Float = (float)(factorDouble*valueDouble);
                float minValue;
                // A missing or unparsable minimum is replaced by the global default and written
                // back into format, so the stored text matches the value used.
                if(partTemp.format!=null && Glob.isFloatString(partTemp.format.toString()))
                {
                    minValue = Float.parseFloat(partTemp.format.toString());
                }
                else
                {
                    Glob.circuit.writeLog("Elem","Wrong minimum value of a parameter in subsSettingAfterStringsLoading()");
                    minValue = Glob.defaultMinValue;
                    partTemp.setFormat(String.format(Locale.ROOT, "%f", minValue));
                }
                float maxValue;
                // The maximum is handled the same way and written back into mode.
                if(partTemp.mode!=null && Glob.isFloatString(partTemp.mode.toString()))
                {
                    maxValue = Float.parseFloat(partTemp.mode.toString());
                }
                else
                {
                    Glob.circuit.writeLog("Elem","Wrong maximum value of a parameter in subsSettingAfterStringsLoading()");
                    maxValue = Glob.defaultMaxValue;
                    partTemp.setMode(String.format(Locale.ROOT, "%f", maxValue));
                }
                // The comparison uses the scaled value in base units, so min and max are also
                // base-unit numbers. An out-of-range value resets both the unit and the prefix
                // below.
                if((value2Float<minValue)||(value2Float>maxValue))
                {
                    Glob.circuit.writeLog("Elem","The value of " + partTemp.key.toString()+ "is outside of the range in subsSettingAfterStringsLoading()");
                    String[] unitValues;
                    String rawString = partTemp.suffix.toString();
                    String unitRaw;
                    if(rawString!=null && rawString.length()>0)
                    {
                        unitRaw = rawString.substring(1);
                    }
                    else
                    {
                        unitRaw = "error";
                    }
                    if (unitRaw.equals("V")) unitValues = Glob.unitsVolt;
                    else if (unitRaw.equals("V<sup><small>-1</small></sup>")) unitValues = Glob.unitsVoltPowerMinus1;
                    else if (unitRaw.equals("A/A")) unitValues = Glob.unitsAmpPerAmp;
                    else if (unitRaw.equals("A/V")) unitValues = Glob.unitsAmpPerVolt;
                    else if (unitRaw.equals("A/V\u00B2")) unitValues = Glob.unitsAmpPerVoltSq;
                    else if (unitRaw.equals("V/V")) unitValues = Glob.unitsVoltPerVolt;
                    else if (unitRaw.equals("%")) unitValues = Glob.unitsPercent;

                    else if (unitRaw.equals("Wh")) unitValues = Glob.unitsWh;
                    else if (unitRaw.equals("m\u00B2")) unitValues = Glob.unitsSqMeter;
                    else if (unitRaw.equals("VAr")) unitValues = Glob.unitsVAr;        //reactive power
                    else if (unitRaw.equals("VA")) unitValues = Glob.unitsVA;          //apparent power
                    else if (unitRaw.equals("Ah")) unitValues = Glob.unitsAh;
                    else if (unitRaw.equals("C")) unitValues = Glob.unitsCoulomb;
                    else if (unitRaw.equals("H")) unitValues = Glob.unitsHenry;
                    else if (unitRaw.equals("F")) unitValues = Glob.unitsFarad;
                    else if (unitRaw.equals("W")) unitValues = Glob.unitsWatt;
                    else if (unitRaw.equals("A")) unitValues = Glob.unitsAmp;
                    else if (unitRaw.equals("m")) unitValues = Glob.unitsMeter;
                    else if (unitRaw.equals("\u00B0C")) unitValues = Glob.unitsCelsius;
                    else if (unitRaw.equals("")) unitValues = Glob.unitsNone;

                    else if (unitRaw.equals("s")) unitValues = Glob.unitsSecond;
                    else if (unitRaw.equals("\u03A9")) unitValues = Glob.unitsOhm;
                    else if (unitRaw.equals("Hz")) unitValues = Glob.unitsHertz;
                    else if (unitRaw.equals("\u00B0")) unitValues = Glob.unitsDegree;
                    else if (unitRaw.equals("Nm/A")) unitValues = Glob.unitsNmPerAmp;
                    else if (unitRaw.equals("Nm/rad/s\u00B2")) unitValues = Glob.unitsNmPerRadSqS;
                    else if (unitRaw.equals("Nm/rad/s")) unitValues = Glob.unitsNmPerRadS;
                    else if (unitRaw.equals("V/rad/s")) unitValues = Glob.unitsVPerRadS;
                    else if (unitRaw.equals("h")) unitValues = Glob.unitsHour;
                    else
                    {
                        Glob.circuit.writeLog("Glob","Wrong unit " + rawString + " in Glob.getUnitArrayFomUnit()");
                        unitValues = Glob.unitsNone;
                    }
                    // Index 5 is the order whose factor is 1, so after this the prefix is read as
                    // a plain base-unit number, which matches the min and max it is checked
                    // against.
                    partTemp.setSuffix(unitValues[5]);
                    // Zero is preferred when the range allows it; otherwise the value is set to
                    // the minimum, which %f writes with six decimals, so 0.5 becomes "0.500000".
                    if((0.f >= minValue) && (0.f <= maxValue))
                    {
                        partTemp.setPrefix("0");
                    }
                    else
                    {
                        partTemp.setPrefix(String.format(Locale.ROOT, "%f", minValue));
                    }
                }
            }

            //Element
            if(partTemp.isRelevantType()&& Glob.circuit.components.indexOf(partTemp)==-1) Glob.circuit.components.add(0,partTemp);

            if(partTemp.isRelevantType())
            {
                if(partTemp.isVdiff())
                {
                    // Keys of this kind look like "pin-W-H-name". For example, "pin-2-3-out" gives
                    // width 2 and height 3, and a 0 is raised to 1. A key that does not match
                    // leaves the sizes as they were.
                    Pattern pattern = Pattern.compile("pin-(\\d+)-(\\d+)-\\S+");
                    Matcher matcher = pattern.matcher(partTemp.key.toString());
                    if (matcher.matches())
                    {
                        partTemp.unitWidth = Math.max(Glob.parseIntSafe(matcher.group(1)), 1);
                        partTemp.unitHeight = Math.max(Glob.parseIntSafe(matcher.group(2)), 1);
                    }
                    else
                    {
                        Glob.circuit.writeLog("Elem","Wrong measuring label name in subsSettingAfterStringsLoading()");
                    }
                }
                else
                {
                    // Keys of this kind look like "pin-W-name", e.g. "pin-4-in" gives width 4, and
                    // a 0 is raised to 1.
                    Pattern pattern = Pattern.compile("pin-(\\d+)-\\S+");
                    Matcher matcher = pattern.matcher(partTemp.key.toString());
                    if (matcher.matches())
                    {
                        partTemp.unitWidth = Math.max(Glob.parseIntSafe(matcher.group(1)), 1);
                    }
                    else
                    {
                        Glob.circuit.writeLog("Elem","Wrong measuring label name in subsSettingAfterStringsLoading()");
                    }
                }
            }
            ////colorIndex////
            if(partTemp.isRelevantType())
            {
                if ((partTemp.symbolId != null) && partTemp.symbolId.length() > 0 && Glob.isIntegerString(partTemp.symbolId.toString()))
                {
                    int symbolIdInt = Integer.parseInt(partTemp.symbolId.toString());
                    // Only symbol ids 1 to 20 are taken as a plot colour index, so usedPlotColors
                    // and plotColors must have at least 21 entries.
                    if ((symbolIdInt >= 1) && (symbolIdInt <= 20))
                    {
                        partTemp.colorIndex = symbolIdInt;
                        if (Glob.circuit.components.indexOf(partTemp) == -1) Glob.circuit.components.add(0, partTemp);
                        Glob.usedPlotColors[symbolIdInt] = 1;
                    } else if (getType().equals("7-segment display") &&
                            (partTemp.pattern.toString().equals("yes") || partTemp.enabledFlag.toString().equals("yes")||
                                    partTemp.style.toString().equals("yes") || partTemp.shape.toString().equals("yes")))
                    {
                        partTemp.colorIndex = 19;
                        partTemp.setSymbolId("19");
                        if (Glob.circuit.components.indexOf(partTemp) == -1) Glob.circuit.components.add(0, partTemp);
                        Glob.usedPlotColors[19] = 1;
                    }
                    else if ((getType().equals("Ohmmeter") || getType().equals("Voltmeter") || getType().equals("Ammeter")) &&
                            partTemp.style.toString().equals("yes"))
                    {
                        partTemp.colorIndex = 19;
                        partTemp.setSymbolId("19");
                        if (Glob.circuit.components.indexOf(partTemp) == -1) Glob.circuit.components.add(0, partTemp);
                        Glob.usedPlotColors[19] = 1;
                    }
                    else
                    {
                        partTemp.setSymbolId("0");
                    }
                }
                else
                {
                    if (getType().equals("7-segment display") &&
                            (partTemp.pattern.toString().equals("yes") || partTemp.enabledFlag.toString().equals("yes")||
                                    partTemp.style.toString().equals("yes") || partTemp.shape.toString().equals("yes")))
                    {
                        partTemp.colorIndex = 19;
                        partTemp.setSymbolId("19");
                        if (Glob.circuit.components.indexOf(partTemp) == -1) Glob.circuit.components.add(0, partTemp);
                        Glob.usedPlotColors[19] = 1;
                    }
                    else if ((getType().equals("Ohmmeter") || getType().equals("Voltmeter") || getType().equals("Ammeter")) &&
                            partTemp.style.toString().equals("yes"))
                    {
                        partTemp.colorIndex = 19;
                        partTemp.setSymbolId("19");
                        if (Glob.circuit.components.indexOf(partTemp) == -1) Glob.circuit.components.add(0, partTemp);
                        Glob.usedPlotColors[19] = 1;
                    }
                    else
                    {
                        partTemp.setSymbolId("0");
                    }
                }
            }

            //Role
            if(partTemp.isRelevantType())
            {
                if ((partTemp.role!=null) && partTemp.role.toString().equals("yes"))
                {
                    // Only one part in the whole circuit may hold role "yes". The previous holder
                    // is switched to "no", redrawn and re-boxed before this part takes its place.
                    if (Glob.circuit.roleComponent != null)
                    {
                        Glob.circuit.roleComponent.setRole("no");
                        ComponentView previousRole = Glob.circuit.roleComponent;
                        previousRole.section.redrawLabels(previousRole, false,true,true,true);
                        Glob.circuit.roleComponent.section.createBoundingAndSelectBox();
                    }
                    Glob.circuit.roleComponent = partTemp;
                }
                if ((partTemp.category!=null) && partTemp.category.toString().equals("yes"))
                {
                    // The category flag follows the same one-holder rule as role.
                    if (Glob.circuit.categoryComponent != null)
                    {
                        Glob.circuit.categoryComponent.setCategory("no");
                        ComponentView previousCategory = Glob.circuit.categoryComponent;
                        previousCategory.section.redrawLabels(previousCategory, false,true,true,true);
                        Glob.circuit.categoryComponent.section.createBoundingAndSelectBox();
                    }
                    Glob.circuit.categoryComponent = partTemp;
                }
            }

            if (partTemp.isFilled())     //primary label
            {
                Pattern pattern;
                Matcher matcher;
                // shift of the label
                if ((partTemp.target!=null) && (partTemp.target.length() > 0))
                {
                    // The shift must be written as "(x y)" with one space and optional minus
                    // signs, e.g. "(-12 30)". Anything else is reset to "(0 0)".
                    pattern = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]");
                    matcher = pattern.matcher(partTemp.target);
                    if (matcher.matches())
                    {
                        partTemp.dragX = Glob.parseIntSafe(matcher.group(1));
                        partTemp.dragY = Glob.parseIntSafe(matcher.group(2));
                    }
                    else
                    {
                        partTemp.setTarget("(0 0)");
                        partTemp.dragX = 0;
                        partTemp.dragY = 0;
                        Glob.circuit.writeLog("Elem","Wrong value of shift in subsSettingAfterStringsLoading()");
                    }
                }
                else
                {
                    partTemp.setTarget("(0 0)");
                    partTemp.dragX = 0;
                    partTemp.dragY = 0;
                }

                float value2Float = 1.f;
                boolean correctFlag;
                if ((partTemp.input!=null) && (partTemp.input.length() > 0))
                {
                    float scaleValue;
                    if (Glob.isFloatString(partTemp.input.toString()))
                    {
                        scaleValue = Float.parseFloat(partTemp.input.toString());
                        // The scale is accepted only within 0.1 to 10. Out-of-range or unparsable
                        // text is rewritten as "1" and leaves scaleFactor at 1.
                        if ((scaleValue < 0.1) || (scaleValue > 10.f)) correctFlag = true;
                        else correctFlag = false;
                    }
                    else
                    {
                        scaleValue = 1.f;
                        correctFlag = true;
                    }

                    if(correctFlag)
                    {
                        partTemp.setInput("1");
                        Glob.circuit.writeLog("Elem","Wrong value of scale in subsSettingAfterStringsLoading()");
                    }
                    else
                    {
                        value2Float = scaleValue;
                    }
                    partTemp.scaleFactor = value2Float;
                }
                else
                {
                    partTemp.setInput("1");
                    partTemp.scaleFactor = 1.f;
                }
                int shiftInt;
                if ((partTemp.output!=null) && (partTemp.output.length() > 0))
                {
                    if(Glob.isIntegerString(partTemp.output.toString()))
                    {
                        shiftInt = Integer.parseInt(partTemp.output.toString());
                        // Rotation is limited to 0, 90, 180 or 270. Any other value, or text that
                        // is not an integer, is reset to 0.
                        if((shiftInt==0)||(shiftInt==90)||(shiftInt==180)||(shiftInt==270)) correctFlag = false;
                        else correctFlag = true;
                    }
                    else
                    {
                        shiftInt = 0;
                        correctFlag = true;
                    }
                    if(correctFlag)
                    {
                        partTemp.setOutput("0");
                        Glob.circuit.writeLog("Elem","Wrong value of rotation in subsSettingAfterStringsLoading()");
                        shiftInt = 0;
                    }
                    partTemp.tint = shiftInt;
                }
                else
                {
                    partTemp.setOutput("0");
                    partTemp.tint = 0;
                }

                //background color
                int color = 0;
                boolean colorCorrect = false;
                if ((partTemp.tooltip!=null) && (partTemp.tooltip.length() > 0))
                {
                    if (Glob.isColorString(partTemp.tooltip.toString()))
                    {
                        color = Color.parseColor(partTemp.tooltip.toString());
                        colorCorrect = true;
                    }
                    else Glob.circuit.writeLog("Elem","Wrong background color in subsSettingAfterStringsLoading()");
                }
                else Glob.circuit.writeLog("Elem","Wrong background color in subsSettingAfterStringsLoading()");
                // This fallback colour is used whenever the tooltip text is missing or is not a
                // valid colour string.
                if (!colorCorrect) color = Color.parseColor("#ffdddddd");
                partTemp.fillColor = color;

                //Foreground color
                colorCorrect = false;
                if((partTemp.isRelevantType()))
                {
                    // The foreground colour comes from the plot palette at this part's colorIndex.
                    // If the part is not a relevant type, or the palette entry fails the check,
                    // the fallbacks below are used.
                    if(Glob.isColorString(Glob.plotColors[partTemp.colorIndex]))
                    {
                        color = Color.parseColor(Glob.plotColors[partTemp.colorIndex]);
                        colorCorrect = true;
                    }
                    else Glob.circuit.writeLog("Elem","Wrong plotColorNumber in subsSettingAfterStringsLoading()");
                }
                if(!colorCorrect)
                {
                    // A normal add takes the colour from the "Main" library part and records it in
                    // annotation. A fast add reuses the annotation the part already carries.
                    if (!fastAddFlag)
                    {
                        if (Glob.isColorString(mainView.marker.toString()))
                        {
                            color = Color.parseColor(mainView.marker.toString());
                            partTemp.setAnnotation(mainView.marker.toString());
                            colorCorrect = true;
                        } else
                            Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                    }
                    else
                    {
                        if ((partTemp.annotation!=null) && partTemp.annotation.length() > 0)
                        {
                            if (Glob.isColorString(partTemp.annotation.toString()))
                            {
                                color = Color.parseColor(partTemp.annotation.toString());
                                colorCorrect = true;
                            } else
                                Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                        } else
                            Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                    }

                    // This last fallback applies when neither source gives a valid colour string.
                    if (!colorCorrect) color = Color.parseColor("#ff000000");
                }

                // The foreground colour is kept in pinIndex.
                partTemp.pinIndex = color;

                //alignment
                boolean textCorrect = false;
                // Alignment must be one of the four listed names. Anything else, including null,
                // becomes "Default".
                if ((partTemp.nameText!=null) && (partTemp.nameText.toString().equals("Default") || partTemp.nameText.toString().equals("Center") ||
                        partTemp.nameText.toString().equals("Right") || partTemp.nameText.toString().equals("Left")))
                    {}
                else textCorrect = true;
                if(textCorrect)
                {
                    partTemp.setNameText("Default");
                    Glob.circuit.writeLog("Elem","Wrong alignment in subsSettingAfterStringsLoading()");
                }

                //Font
                String fontString = Glob.defaultLabel;
                // An empty caption falls back to Glob.defaultLabel as the font.
                if((partTemp.caption!=null) && (partTemp.caption.length()>0))
                {
                    fontString = partTemp.caption.toString();
                }
                partTemp.labelDrawable.setFont(fontString);
            }
        }
        }

        //picture
        if(page.name.toString().equals("Picture") || page.name.toString().startsWith("Custom"))
        {
            loadPictureBitmap();
        }
        else if(page.name.toString().equals("Advanced text"))
        {
            configureWebView();
        }
    }
}
