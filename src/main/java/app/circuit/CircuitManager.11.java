package app.circuit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.sellemex.electricpuzzles.MainActivity;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CircuitManager {

    public CircuitPart firstComponent, alternateSettings;
    public MainActivity context;
    public List<CircuitElement> circuitElement;
    public List<CircuitElement> wires;
    public List<CircuitElement> wires2;
    public List<CircuitElement> deletedCircuitElement;
    public float offsetX, offsetY;
    public Paint primaryPaint, secondaryPaint;
    public BoardLayout layout;


    public enum Destination { TO_LIBRARY, TO_CIRCUIT }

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
        CircuitPart circuitPart = Glob.partLibrary.get("Main");
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFakeBoldText(false);
        textPaint.setColor(Glob.axisColor);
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
        scalePaint.setColor(Glob.axisColor);
        scalePaint.setStrokeWidth(Glob.ceilScaled(1f));

        // scale the values down by a power of thousand
        float divider = (float)Glob.thousandsPower(Math.max(Math.abs(minValue), Math.abs(maxValue)));
        float higherValue = maxValue / divider;
        float lowerValue = minValue / divider;
        float highDivisionValue;
        float offsetValue;
        float step;

        // A log axis is used only for a time/frequency axis of an AC part with the DEC or OCT
        // rule. Everything else falls to the linear branch.
        if (axisType == 0 && circuitPart.version.toString().equals("AC") && circuitPart.ruleName.toString().equals("DEC"))
        {   // scale for sweep analysis (logarithmic scale), values reduced to the range 1..1000

            // round the maximum down to a power of 10
            float decade = (float) Glob.thousandsPower(Math.abs(higherValue));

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
            else {Glob.logger.log("Glob", ("Error value in round10Down()"));
                result = roundValue;} // otherwise the value is kept
            offsetValue = result * decade;

            // get step for render on scale
            step = (float)Math.pow(10, Math.ceil((Math.floor(Math.log10(higherValue / lowerValue)) + 1) / 5));
        }
        else if (axisType == 0 && circuitPart.version.toString().equals("AC") && circuitPart.ruleName.toString().equals("OCT"))
        {   // scale for sweep analysis (logarithmic scale), values reduced to the range 1..1000
            // round the maximum down to a power of 2
            float decade = (float) Glob.thousandsPower(Math.abs(higherValue));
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
            else {Glob.logger.log("Glob", ("Error value in round2Down()")); result = roundValue;}
            offsetValue = result * decade;
            // get step for render on scale
            step = (float)Math.pow(2, Math.ceil((Math.floor(Math.log10(higherValue / lowerValue) / Math.log10(2)) + 1) / 5));

        }
        else
        {   // linear scale: the range is rounded up to steps of 1, 2 or 5
            float difference = higherValue - lowerValue;
            float decade = (float)Glob.thousandsPower(Math.abs(difference));
            float roundValue = Math.abs(difference) / decade, result;
            if (roundValue <= -1 && roundValue > -2) {result = -1;} // from -1 to -2
            else if (roundValue <= -2 && roundValue > -5) {result = -2;} // from -2 to -5
            else if (roundValue <= -5 && roundValue > -10) {result = -5;} // from -5 to -10
            else if (roundValue <= -10 && roundValue > -20) {result = -10;} // from -10 to -20
            else if (roundValue <= -20 && roundValue > -50) {result = -20;} // from -20 to -50
            else if (roundValue <= -50 && roundValue > -100) {result = -50;} // from -50 to -100
            else if (roundValue <= -100 && roundValue > -200) {result = -100;} // from -100 to -200
            else if (roundValue <= -200 && roundValue > -500) {result = -200;} // from -200 to -500
            else if (roundValue <= -500 && roundValue > (float) -1000) {result = -500;} // from -500 to -1000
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
            else {Glob.logger.log("Glob", ("Error value in roundUp()")); result = roundValue;} // otherwise the value is kept
            highDivisionValue = result * decade;
            // get step for render on scale
            step = highDivisionValue / 5;
            // first label: the highest multiple of the step not above the maximum
            offsetValue = (float) (Math.floor(higherValue / step) * step);
        }

        String text;
        if (axisType == 1)
        {   // make axis for input voltage
            float trash;
            int i = 0;
            // The i < 10 cap limits every axis to ten ticks whatever the step is.
            while (offsetValue >= lowerValue && i < 10) {
                // This maps a value to y, with lowerValue at bottom and higherValue at top. For
                // the range -1.2..4.7 in a field 0..590 px high, the value 0 lands at 590 - 1.2 *
                // 100 = 470.
                trash = bottom - (offsetValue - lowerValue) * (bottom - top) / (higherValue - lowerValue);
                canvas.drawLine(left, trash, left + Glob.ceilScaled(4), trash, scalePaint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                // Accumulated float error from repeated subtraction is shown as 0 rather than as a
                // tiny number like -1.5E-8.
                if (offsetValue < 0.01 && offsetValue > -0.01) {offsetValue = 0;}
                text = Glob.toPlainRounded(offsetValue, 3);
                text = (String) TextUtils.ellipsize(text, textPaint, left - Glob.ceilScaled(5), TextUtils.TruncateAt.END);
                canvas.drawText(text, left - Glob.ceilScaled(5), trash + textHeight /2, textPaint);
                offsetValue -= step;
                i++;
            }
            text = String.format("(%sV)", Glob.unitPrefix(divider));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            text = (String) TextUtils.ellipsize(text, textPaint, left - Glob.ceilScaled(5), TextUtils.TruncateAt.END);
            canvas.drawText(text, left - Glob.ceilScaled(5), top - textPaint.descent() * 3, textPaint);
        }
        else if (axisType == 2)
        {   // make axis for output current
            float trash;
            int i = 0;
            while (offsetValue >= lowerValue && i < 10) {
                trash = bottom - (offsetValue - lowerValue) * (bottom - top) / (higherValue - lowerValue);
                canvas.drawLine(right - Glob.ceilScaled(4), trash, right, trash, scalePaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                if (offsetValue < 0.01 && offsetValue > -0.01) {offsetValue = 0;}
                text = Glob.toPlainRounded(offsetValue, 3);
                text = (String) TextUtils.ellipsize(text, textPaint, left - Glob.ceilScaled(5), TextUtils.TruncateAt.END);
                canvas.drawText(text, right + Glob.ceilScaled(5), trash + textHeight /2, textPaint);
                offsetValue -= step;
                i++;
            }
            text = String.format("(%sA)", Glob.unitPrefix(divider));
            textPaint.setTextAlign(Paint.Align.LEFT);
            text = (String) TextUtils.ellipsize(text, textPaint, left - Glob.ceilScaled(5), TextUtils.TruncateAt.END);
            canvas.drawText(text, right + Glob.ceilScaled(5), top - textPaint.descent() * 3, textPaint);
        }
        else if (axisType == 3)
        {   // make axis for phase in the middle of the field
            float trash;
            int i = 0;
            // The phase axis is drawn through the horizontal centre of the field, with the labels
            // to its right.
            float middle = (right - left) / 2 + left;
            while (offsetValue >= lowerValue && i < 10) {
                trash = bottom - (offsetValue - lowerValue) * (bottom - top) / (higherValue - lowerValue);
                canvas.drawLine(middle - Glob.ceilScaled(3), trash, middle + Glob.ceilScaled(3), trash, scalePaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                if (offsetValue < 0.01 && offsetValue > -0.01) {offsetValue = 0;}
                text = Glob.toPlainRounded(offsetValue, 3);
                canvas.drawText(text, middle + Glob.ceilScaled(5), trash + textHeight /2, textPaint);
                offsetValue -= step;
                i++;
            }
            text = String.format("(%s°)", Glob.unitPrefix(divider));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            middle = (right - left) / 2 + left;
            canvas.drawText(text, middle - Glob.ceilScaled(5), top + textHeight * 1.25f, textPaint);
            canvas.drawLine(middle, top, middle, bottom, scalePaint);
        }
        else if (axisType == 0 && (!Glob.transientEnabled || !Glob.sweepEnabled))
        {   // make axis of frequencies for sweep and axis of time for DC
            float trash;
            int i;
            if (circuitPart.version.toString().equals("AC") && circuitPart.ruleName.toString().equals("DEC"))
            {   // make dec axis for sweep where trash is recalculated to logarithmic scale
                i = 0;
                while (offsetValue >= lowerValue && i < 10) {
                    // This is the log position across the width. With lowerValue at the left and
                    // higherValue at the right, a decade midpoint such as 10 within 1..100 lands
                    // halfway.
                    trash = (float)(Math.log10(offsetValue / lowerValue) * (right - left) / Math.log10(higherValue / lowerValue) + left);
                    canvas.drawLine(trash, bottom - Glob.ceilScaled(4), trash, bottom, scalePaint);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    // On a log axis, small values are real labels and are not snapped to zero.
                    // They are formatted by significant digits instead.
                    if (offsetValue < 0.01 && offsetValue > -0.01)
                        text = Glob.roundToSignificant((double) offsetValue, 3);
                    else {
                        text = Glob.toPlainRounded((double) offsetValue, 3);
                    }
                    text = (String) TextUtils.ellipsize(text, textPaint, (right - left) / 5, TextUtils.TruncateAt.END);
                    canvas.drawText(text, trash, bottom + textPaint.descent() * 2 + textHeight, textPaint);
                    offsetValue /= step;
                    i++;
                }
            }
            else if (circuitPart.version.toString().equals("AC") && circuitPart.ruleName.toString().equals("OCT"))
            {   // make oct axis for sweep where trash is recalculated to logarithmic scale
                i = 0;
                while (offsetValue >= lowerValue && i < 10) {
                    trash = (float)(Math.log10(offsetValue / lowerValue) * (right - left) / Math.log10(higherValue / lowerValue) + left);
                    canvas.drawLine(trash, bottom - Glob.ceilScaled(4), trash, bottom, scalePaint);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    if (offsetValue < 0.01 && offsetValue > -0.01)
                        text = Glob.roundToSignificant((double) offsetValue, 3);
                    else {
                        text = Glob.toPlainRounded((double) offsetValue, 3);
                    }
                    text = (String) TextUtils.ellipsize(text, textPaint, (right - left) / 5, TextUtils.TruncateAt.END);
                    canvas.drawText(text, trash, bottom + textPaint.descent() * 2 + textHeight, textPaint);
                    offsetValue /= step;
                    i++;
                }
            }
            else
            {   // make linear axis
                i = 0;
                while (offsetValue >= lowerValue && i < 10) {
                    trash = (right - left) * (offsetValue - lowerValue) / (higherValue - lowerValue) + left;
                    canvas.drawLine(trash, bottom - Glob.ceilScaled(4), trash, bottom, scalePaint);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    if (offsetValue < 0.01 && offsetValue > -0.01) {offsetValue = 0;}
                    text = Glob.toPlainRounded(offsetValue, 3);
                    text = (String) TextUtils.ellipsize(text, textPaint, (right - left) / 5, TextUtils.TruncateAt.END);
                    canvas.drawText(text, trash, bottom + textPaint.descent() * 2 + textHeight, textPaint);
                    offsetValue -= step;
                    i++;
                }
            }
        }
        else if (axisType == 0 && circuitPart.version.toString().equals("Transient") && Glob.transientEnabled)
        {   // draw a single division marker with its time per division
            float period;
            // With the tail flag set to "yes" and a fixed time step in use, that step is the
            // period. Otherwise the period is the span between origin and scope.
            if (circuitPart.tail.toString().equals("yes") && Glob.useFixedTimeStep) {period = Glob.fixedTimeStep;}
                else {period = Glob.parseFloatSafe(circuitPart.scope.toString()) - Glob.parseFloatSafe((circuitPart.origin.toString()));}
            // The field width is split into five divisions, so a period of 10 ms is labelled 2
            // ms/div.
            float resolutionVector = period / 5;
            float lowerResolutionVector = (right - left) / 5;

            scalePaint.setColor(Glob.axisColor);
            scalePaint.setStrokeWidth(Glob.ceilScaled(1.5f));
            // make a scale 1 div
            canvas.drawLine(left, bottom + textPaint.descent() * 2 + textHeight / 2,
                    left + lowerResolutionVector, bottom + textPaint.descent() * 2 + textHeight / 2, scalePaint);
            canvas.drawLine(left, bottom + textPaint.descent() * 2 + textHeight,
                    left, bottom + textPaint.descent() * 2, scalePaint);
            canvas.drawLine(left + lowerResolutionVector, bottom + textPaint.descent() * 2 + textHeight,
                    left + lowerResolutionVector, bottom + textPaint.descent() * 2, scalePaint);
            text = new StringBuilder().append(Glob.formatValue(prefixInfo, resolutionVector, 4, false, true, true)).append("s/div").toString();
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, left + lowerResolutionVector + Glob.ceilScaled(5),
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
        if (Glob.debugLog) {System.out.println(tag + ": " + message);}

        File log;
        // use the log subdirectory if it exists or can be created
        String directory = Glob.logDirectory;
        File filesDir = new File(context.getFilesDir(), directory);
        boolean success = true;
        // If the log subdirectory cannot be made, the log goes to the root of the files directory.
        if (!filesDir.exists()) {success = filesDir.mkdirs();}
        if (success) {
            log = new File(filesDir.getAbsolutePath(), "log.txt");
        }
        else {
            log = new File(context.getFilesDir(), "log.txt");
            Glob.logger.log("Glob", "Cannot create internal subdirectory in newInternalFile()");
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
}
