package app.circuit;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CircuitManager {

    /**
     * Draws one circle in the accent color centred on the view's top-left corner. r starts at 0,
     * so nothing shows until r is set and the view is redrawn.
     */
    public class CanvasView extends View {
        public float r;

        public Paint p;

        public CanvasView(Context context) {
            super(context);
            p = new Paint();
            p.setColor(AppState.accentColor);
            r = 0.0f;
            invalidate();
        }

        @Override
        public void onDraw (Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(0, 0, r, p);
        }
    }

    //  necessary properties holding layout, components, in/outputs, global settings
    public BoardLayout          layout;
    public HashMap<GridPoint, BoardView> pinViews;
    public ElementView background;
    public List<CircuitElement> circuitElements;
    public List<CircuitElement> wires;
    public List<CircuitElement> wires2;

    //  internal references
    public List<CircuitElement> elements;
    public List<ComponentView> components;
    public List<CircuitElement> deletedElements;

    //  paints, modes
    public Paint wirePaint;
    public Paint wirePaint2;
    public Paint gridPaint;
    public Paint linePaint;
    public Paint fillPaint;
    public StringBuffer textBuffer;
    public PageState mode;
    public ComponentView firstComponent;
    public ComponentView alternateSettings;

    //  reference to activity
    public MainActivity activity;

    //  enumeration type for navigation
    public enum Destination {
        TO_LIBRARY,
        TO_CIRCUIT
    }

    public boolean drawPlot2() {
        int[] temp = new int[2];
        Rect r = new Rect();

        // Without sweep data the method returns false without setting an error message.
        if (AppState.sweepData == null)
            return false;

        ComponentView cv = AppState.library.findComponent("Main");

        // While a simulation runs, nothing is redrawn. The result only reports whether results are
        // ready.
        if (AppState.simulationRunning) {
            if (!(AppState.resultsReady)) {
                AppState.errorMessage = activity.getResources().getString(R.string.Simulation_needs_to_restart);
                return false;
            }
            else
                return true;
        }

        // Both the trace loop and the label loop walk this copy of components.
        List<ComponentView> cList1 = new ArrayList<>(components);
        boolean currentType = false;
        boolean voltageType = false;
        boolean phaseType = false;

        // Only traces whose pattern reads "yes" count. A phase trace sets only phaseType, even if
        // it is also an input type.
        for (ComponentView cv2 : cList1) {
            if (cv2.pattern != null) {
                if (cv2.pattern.toString().equals("yes")) {
                    if (cv2.isPhase())
                        phaseType = true;
                    else {
                        if (cv2.isInputType())
                            currentType = true;
                        else
                            voltageType = true;
                    }
                }
            }
        }

        //  unit of the x axis
        String analysisType;
        // X-axis unit: "V" for a DC sweep, "Hz" for AC, seconds for anything else.
        if (cv.version.toString().equals("DC"))
            analysisType = "V";
        else
        if (cv.version.toString().equals("AC"))
            analysisType = "Hz";
        else
            analysisType = "s";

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

        // The size is read from the plotBitmap already stored in AppState, not from the bitmap
        // created above. The new bitmap replaces it only at the end of this method.
        float width = (float)AppState.plotBitmap.getWidth();
        float height = (float)AppState.plotBitmap.getHeight();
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

        for (ComponentView cv1 : cList1) {
            int type = cv1.scale;

            float[] currentBuffer = getValues(cv1, AppState.sweepData, type);

            float[] minMax = getRange(cv1, AppState.sweepData);
            float currentMin = minMax[0];
            float currentMax = minMax[1];

            // pinIndex is used as the trace color. The label loop reuses it so each label matches
            // its trace.
            linePaint.setColor(cv1.pinIndex);

            if (cv1.pattern != null && cv1.pattern.toString().equals("yes")) {   // draw only selected traces
                // pointCount points make pointCount - 1 segments, so i + 1 stays in range.
                for (int i = 0; i < AppState.sweepData.pointCount - 1; i++) {

                    float x0, x1;
                    if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("DEC"))) {
                        // Decade axis: the pixel fraction is log10(v / min) / log10(max / min).
                        // Example: min = 10, max = 1000, v = 100 gives 0.5, halfway across. A zero
                        // or negative min or v gives NaN or infinity, and the range check below
                        // drops that segment.
                        x0 = (float)(Math.log10(AppState.sweepData.realValues[0][i] / minimumValue) / Math.log10(maximumValue / minimumValue) * plotWidth + xStart);
                        x1 = (float)(Math.log10(AppState.sweepData.realValues[0][i + 1] / minimumValue) / Math.log10(maximumValue / minimumValue) * plotWidth + xStart);
                    }
                    else
                    if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("OCT"))) {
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
        if (firstComponent != null && firstComponent.pattern.toString().equals("yes")) {
            // Cursors are drawn only while neither isPlotBusy nor resultsReady is set.
            if (!AppState.isPlotBusy && !AppState.resultsReady) {
                // When both cursors are shown, each label gets half the width so C1 (left-aligned)
                // and C2 (right-aligned) share the top line.
                float cursorMaxX = alternateSettings != null && alternateSettings.pattern.toString().equals("yes") ? width / 2 - AppState.ceilScaled(5) : width - AppState.ceilScaled(5);
                int decimalPlaces = AppState.significantDigits + 1;

                int type = firstComponent.scale;
                float[] currentBuffer = getValues(firstComponent, AppState.sweepData, type);

                float[] minMax = getRange(firstComponent, AppState.sweepData);
                float currentMin = minMax[0];
                float currentMax = minMax[1];

                //  draw horizontal and vertical cursor lines
                if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("DEC")))
                    cursorX = (float) (Math.pow(10, Math.log10(maximumValue / minimumValue) * AppState.cursor1 / plotWidth + Math.log10(minimumValue)));
                else
                if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("OCT")))
                    cursorX = (float) (Math.pow(2.0, Math.log(maximumValue / minimumValue) * (AppState.cursor1 / plotWidth) / Math.log(2.0) + (Math.log(minimumValue) / Math.log(2.0))));
                else
                    cursorX = AppState.cursor1 * (maximumValue - minimumValue) / plotWidth + minimumValue;

                // This maps the cursor value back to pixels. For every axis kind the result equals
                // cursor1 + xStart, so cursor1 is a pixel offset from the plot's left edge.
                // Example: plotWidth = 400, cursor1 = 200, DEC axis from 10 to 1000 gives cursorX
                // = 100, drawn at xStart + 200.
                if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("DEC")))
                    x = (float) (Math.log10(cursorX / minimumValue) * plotWidth / Math.log10(maximumValue / minimumValue) + xStart);
                else
                if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("OCT")))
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
                String m = (firstComponent.isPhase() ? "\u00b0" : (firstComponent.isInputType() ? "A" : "V"));
                String newXString = AppState.formatValue(temp, cursorX, decimalPlaces, false, true, true) + analysisType;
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
        if (alternateSettings != null && alternateSettings.pattern.toString().equals("yes")) {
            if (!AppState.isPlotBusy && !AppState.resultsReady) {   // handle second cursor
                // Mirrors the first cursor's width rule.
                float cursorMaxX = firstComponent != null && firstComponent.pattern.toString().equals("yes") ? width / 2 - AppState.ceilScaled(5) : width - AppState.ceilScaled(5);
                int decimalPlaces = AppState.significantDigits + 1;

                int type = alternateSettings.scale;
                float[] currentBuffer = getValues(alternateSettings, AppState.sweepData, type);

                float[] minMax = getRange(alternateSettings, AppState.sweepData);
                float currentMin = minMax[0];
                float currentMax = minMax[1];

                if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("DEC")))
                    cursorX = (float) (Math.pow(10, Math.log10(maximumValue / minimumValue) * AppState.cursor2 / plotWidth + Math.log10(minimumValue)));
                else
                if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("OCT")))
                    cursorX = (float) (Math.pow(2.0, Math.log(maximumValue / minimumValue) * (AppState.cursor2 / plotWidth) / Math.log(2.0) + (Math.log(minimumValue) / Math.log(2.0))));
                else
                    cursorX = AppState.cursor2 * (maximumValue - minimumValue) / plotWidth + minimumValue;

                if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("DEC")))
                    x = (float) (Math.log10(cursorX / minimumValue) * plotWidth / Math.log10(maximumValue / minimumValue) + xStart);
                else
                if ((cv.version.toString().equals("AC") && cv.ruleName.toString().equals("OCT")))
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

                String m = (alternateSettings.isPhase() ? "\u00b0" : (alternateSettings.isInputType() ? "A" : "V"));
                String newXString = AppState.formatValue(temp, cursorX, decimalPlaces, false, true, true) + analysisType;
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
        if (firstComponent != null && firstComponent.pattern.toString().equals("yes")) {
            if (alternateSettings != null && alternateSettings.pattern.toString().equals("yes")) {
                if (!AppState.isPlotBusy && !AppState.resultsReady) {
                    // The difference is shown only when both cursors measure the same kind of
                    // quantity: both currents, both voltages, or both phases.
                    if ((firstComponent.isInputType() && alternateSettings.isInputType() && !firstComponent.isPhase() && !alternateSettings.isPhase())
                            || (firstComponent.isVOrVdiff() && alternateSettings.isVOrVdiff() && !firstComponent.isPhase() && !alternateSettings.isPhase())
                            || (firstComponent.isPhase() && alternateSettings.isPhase())) {

                        String m = (firstComponent.isPhase() ? "\u00b0" : (firstComponent.isInputType() ? "A" : "V"));
                        // Differences are always C1 minus C2.
                        String newXString = AppState.formatValue(temp, cursorX1 - cursorX2, AppState.significantDigits + 1, false, true, true) + analysisType;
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
        xString = unitPrefix(drawScale(canvas, xStart, yStart, xEnd, yEnd, minimumValue, maximumValue, 0));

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
        String analysisLabel = String.format("%s analysis:  ", cv.version);
        textPaint.getTextBounds(analysisLabel, 0, analysisLabel.length(), r);
        // stringLength is the running x offset for the next trace label, starting after the
        // analysis label plus a 5 px gap.
        int stringLength =  r.width() + 5;
        canvas.drawText(analysisLabel, AppState.ceilScaled(5) + xStart, yStart - textPaint.descent() * 3, textPaint);
        for (ComponentView cv1 : cList1) {
            int corner = cv1.scale;
            if (cv1.pattern != null && cv1.pattern.toString().equals("yes")) {   // label only selected traces

                String resultString;
                String st = "";
                // "-real" is appended only in realMode. The other suffixes are appended in every
                // mode.
                if (cv1.phase.toString().equals("Real") && AppState.displayMode == AppState.realMode)
                    st = "-real";
                else if (cv1.phase.toString().equals("Imag"))
                    st = "-imag";
                else if (cv1.phase.toString().equals("Mag"))
                    st = "-magn";
                else if (cv1.phase.toString().equals("Phase"))
                    st = "-phase";

                // A current trace is labelled with the index of the last cell in sheet2, at
                // position unitWidth - 1.
                if (cv1.isInputType())
                    resultString = String.format(Locale.ROOT, "I(%d)%s ", cv1.sheet2.cells[cv1.unitWidth - 1].index, st);
                else
                    resultString = String.format("%s%s ", AppState.sweepData.expressions[corner], st);

                textPaint.setColor(cv1.pinIndex);  // set color for this trace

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
        for (Map.Entry<GridPoint, BoardView> entry : pinViews.entrySet()) {
            BoardView pv = entry.getValue();
            pv.view.bringToFront();
        }
    }

    public void loadFile(String filename, boolean readComponentLabel) {   // sets the title from the file name or the main component's label
        // ".elst" is 5 characters, so the substring removes exactly the extension. A null filename
        // is passed through unchanged.
        if (!readComponentLabel)   // use the file name without the ".elst" extension
            setTitle2(filename != null && filename.endsWith(".elst") ? filename.substring(0, filename.length() - 5) : filename);
        else {
            // Assumes the library holds a component named "Main"; its label becomes the title.
            ComponentView cv = AppState.library.findComponent("Main");
            String projectTitle = cv.label.toString();
            setTitle2(projectTitle);
        }
    }

}
