package app.circuit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class CircuitManager
{
    // Variables
    public MainActivity activity;
    public BoardLayout layout;
    public CanvasView canvasView;
    public List<CircuitElement> circuitElements, deletedElements, wires, wires2;
    public Paint linePaint, fillPaint;

    //--------------------------------------------------------------------------
    // Locate and return the range of the data being displayed in a graph
    //--------------------------------------------------------------------------
    public final float[] getPosition(CircuitPart cp, SweepData sd)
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
        int widthPx = AppState.activity.getWidth();
        int heightPx = AppState.activity.getHeight();

        // Establish size of the circuit
        GridPoint gp1 = new GridPoint();
        GridPoint gp2 = new GridPoint();
        int gridWidth = 0;
        int gridHeight = 0;
        for (CircuitElement ce : circuitElements)
        {
            ce.getBounds(gp1, gp2);
            if (gp2.gridX > gridWidth) { gridWidth = gp2.gridX; }
            if (gp2.gridY > gridHeight) { gridHeight = gp2.gridY; }
        }

        // Pass this size back into gp2
        gp2.gridX = gridWidth;
        gp2.gridY = gridHeight;
        // With no circuit, these constants will be set
        gridWidth = Math.max(gridWidth, 100);
        gridHeight = Math.max(gridHeight, 100);

        // Modify 'width' and 'height' according to mode
        if (AppState.productMode.equals("Normal"))
        {
            if (!activity.currentCategory.equals("Logic gates")) { gridWidth -= 50; }
            // Normal mode makes the grid square. For example, 100 less 50 for non-logic categories
            // gives 50 by 50.
            gridHeight = gridWidth;
        }
        else
        if (AppState.productMode.equals("Calc") || !AppState.productMode.equals("Restricted"))
        {
            // Both sizes get 50 units of margin, so the grid is at least 150 by 150 here.
            gridWidth += 50;
            gridHeight += 50;
        }
        else
        if (AppState.productMode.equals("Restricted"))
        {
            if (!activity.currentCategory.equals("Logic gates")) { gridWidth -= 50; }
            gridHeight = gridWidth;
        }

        // In Normal mode target at least the minimum size, otherwise the circuit size
        if (AppState.productMode.equals("Normal"))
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
            float maxWidth = AppState.activity.getWidth() / (float) gridWidth;
            float maxHeight = AppState.activity.getHeight() / (float) gridHeight;
            if (maxWidth < AppState.minScale) { AppState.scale = AppState.minScale; }
            else
            if (maxWidth > AppState.maxScale) { AppState.scale = AppState.maxScale; }
            else
            AppState.scale = maxWidth;
        }

        // If 'noOffset' is false, reset the offset to 50,50 units from top left
        if (!noOffset)
        {
            // The offset is 50 grid units turned into pixels, so the scale has to be set first. At
            // scale 2 this is -100.
            AppState.offsetX = -50.0f * AppState.scale;
            AppState.offsetY = -50.0f * AppState.scale;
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
        // A null phase, or any other name, falls through to the real values. The trace must be a
        // valid index into the chosen array.
        if (cp.phase != null && cp.phase.toString().equals("Imag")) data = sd.imagValues[trace];
        else
        if (cp.phase != null && cp.phase.toString().equals("Mag")) data = sd.magValues[trace];
        else
        if (cp.phase != null && cp.phase.toString().equals("Phase")) data = sd.phaseValues[trace];
        else
        data = sd.realValues[trace];
        return data;
    }

    //--------------------------------------------------------------------------
    // Draw canvas
    //--------------------------------------------------------------------------
    public class ElementView extends View
    {
        public Paint ePaint;

        public ElementView(Context context)
        {
            // Call Views constructor with a Context
            super(context);

            // Initialise the Paint object
            ePaint = new Paint();
            ePaint.setColor(AppState.elementColor);
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            canvas.drawRect(0,0,0,0,ePaint);
        }
    }

    //--------------------------------------------------------------------------
    // Direction of a transfer between library and circuit
    //--------------------------------------------------------------------------
    public enum TransferDirection
    {
        TO_LIBRARY,
        TO_CIRCUIT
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
}
