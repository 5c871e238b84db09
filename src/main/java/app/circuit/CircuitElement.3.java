package app.circuit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sellemex.electricpuzzles.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CircuitElement
{
    public View view;
    public RelativeLayout layout;
    public RelativeLayout parentLayout;
    public WebView webView;
    public View advancedTextView;

    public MainActivity activity;
    public boolean dirty;
    public boolean isVisible;
    public Point center;
    public Point offset;
    public Point anchor;
    public float posX;
    public float posY;
    public float offsetX;
    public float offsetY;

    public boolean isWire;
    public int wireCount;
    public int[] altCoords;

    public Component[] pins;
    public Component[] columnConnectors;
    public int[] pinIndices;
    public int[] pinPosY;
    public int pinCount;

    public StringBuffer category;
    public StringBuffer type;
    public StringBuffer label;
    public StringBuffer name;
    public int count;
    public boolean flipped;
    public int rotation;
    public int[][] boundingBox;

    public List<CircuitPart> elements;
    public Paint paint;
    public Paint strokePaint;
    public Paint fillPaint;
    public Path path;

    public Bitmap bitmap;
    public GestureDetector gestureDetector;


    /**
     * Returns true when no bitmap was loaded and false only after a successful decode; "exception"
     * is never changed, so every early return reports failure.
     */
    public boolean loadPictureBitmap()
    {
        String assetDir = "";
        String picturePath = "";
        boolean exception = true;

        if (getType().startsWith("Custom"))
        {
            // Get the picture property
            CircuitPart picture = findElement("picture");
            if (picture != null)
                assetDir = picture.prefix.toString();
        }
        else
        {
            for (CircuitPart cp: elements)
                if (cp.kind != null && cp.prefix != null)
                    if (cp.kind.toString().equals("file"))
                        assetDir = cp.prefix.toString();
        }

        // If there is not picture path, there is nothing
        // to draw.

        if (assetDir.equals(""))
            return exception;

        // Next, the picture path has to exist.

        if (assetDir.endsWith("/"))
        {
            // A trailing slash marks a path under the app's files directory and is dropped before
            // joining. A leading slash marks a path under Glob.assetsDir. A value in neither form
            // leaves no path, and the method returns at the existence check below.
            assetDir = assetDir.substring(0, assetDir.length() - 1);
            picturePath = activity.getFilesDir().getPath() + Glob.dirPrefix + Glob.dirSuffix + "/" + assetDir;
        }
        else if (assetDir.startsWith("/"))
        {
            picturePath = Glob.assetsDir.toString() + "/" + assetDir.substring(1);
        }

        // If picture does not exist, then return.
        // Draw no picture.

        if (!(new File(picturePath)).exists())
        {
            Glob.circuitManager.writeLog("Elem", "File does not exist in createPictureBitmap()");
            return exception;
        }

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Set inJustDecodeBounds to true when finding image size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, options); // Find width and height.

            int width = options.outWidth;
            int height = options.outHeight;
            int inSampleSize = 1;

            // Only images wider or taller than 501 are sampled. Example: 2000x1500 gives halves
            // 1000x750; 1000/1 and 750/1 are both at least 501, so inSampleSize becomes 2; 750/2 =
            // 375 stops the loop. The result is decoded at about 1000x750.
            if (height > 501 || width > 501)
            {
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                // Calculate the largest inSampleSize value (it must be power of 2) that keeps both
                // half height and half width at least 501.

                while (halfHeight / inSampleSize >= 501 &&
                        halfWidth / inSampleSize >= 501)
                {
                    // The sample size must stay a power of two, so it only ever doubles.
                    inSampleSize *= 2;
                }
            }

            // Decode the image, but keep it from overloading
            // memory. If there is not sufficient memory, do not load it.
            options.inSampleSize = inSampleSize;
            // inJustDecodeBounds is still true, so this pass only reports the size after sampling
            // and allocates no pixels.
            BitmapFactory.decodeFile(picturePath, options);
            float embeddedHeight = options.outHeight;
            float embeddedWidth  = options.outWidth;
            // Assumes 4 bytes per pixel. Example: 1000x750 gives 1000*750*4/1024 = about 2930 KB.
            float embeddedSizeKb = (embeddedHeight * embeddedWidth * 4.0f) / 1024;
            int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // The picture may use less than a quarter of the maximum heap. For a 256 MB heap that
            // is 65536 KB.
            int freeMemoryKb = maxMemoryKb / 4;
            if (embeddedSizeKb >= freeMemoryKb)
            {
                Glob.circuitManager.writeLog("Elem", "Not enough memory in createPictureBitmap()");
                return exception;
            }

            // This must be cleared, or the next decode returns only bounds and no bitmap.
            options.inJustDecodeBounds = false;
            // On failure the previous bitmap field is kept.
            Bitmap bi = BitmapFactory.decodeFile(picturePath, options);
            if (bi != null)
                bitmap = bi;
            else
            {
                Glob.circuitManager.writeLog("Elem", "Bitmap is null in createPictureBitmap()");
                return exception;
            }
        }
        catch (IllegalArgumentException e)
        {
            Glob.circuitManager.writeLog("Elem", "IllegalArgumentException" + " in createPictureBitmap()");
            return exception;
        }

        return !exception;
    }

    public void drawPins(Canvas c, int flag)
    {
        // Draw a circle at the start of each pin and,
        // when the Main element asks for it, the pin number
        // at the end of the pin.

        CircuitPart main = Glob.mainElement.findByName("Main");
        // Paired with the restore at the end, so the flip does not leak to later drawing.
        c.save();

        if (flipped)
            c.scale(-1, 1);

        for (int i = 0; i < pinCount; i++)
        {
            // For a wire, skip the second pin in mode 1.

            if (isWireMode() && flag == 1)
                if (wireCount == 2 || wireCount == 3)
                    if (i == 1)
                        continue;

            // For a wire, skip the first pin in modes 2 and 3.

            if (isWireMode() && (flag == 2 || flag == 3))
                if (i == 0)
                    continue;

            // Draw the pin itself.

            Component pin = columnConnectors[i];

            float x1 = pin.start.x;
            float x2 = pin.end.x;

            float y1 = pin.start.y;
            float y2 = pin.end.y;

            // The x coordinates are negated while the canvas is mirrored by scale(-1, 1) above.
            if (flipped)
            {
                x1 = -x1;
                x2 = -x2;
            }

            // The style and color are reset on each pin, because the number text below leaves the
            // paint in FILL style with the number color.
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setStrokeWidth(6);
            strokePaint.setColor(Glob.pinColor);
            c.drawCircle(x1, y1, Glob.pinRadius, strokePaint);

            // Draw the connection number over
            // the end of the pin.

            if (main.sizeText != null)
            {
                if (main.sizeText.toString().equals("yes"))
                {
                    String s = String.format(Locale.ROOT, "%d", i + 1); // 1-based

                    strokePaint.setColor(Glob.pinNumberColor);
                    strokePaint.setStyle(Paint.Style.FILL);
                    strokePaint.setTextAlign(Paint.Align.CENTER);
                    strokePaint.setTextSize(40);
                    strokePaint.setAntiAlias(true);
                    strokePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    Rect r = new Rect();
                    strokePaint.getTextBounds(s, 0, s.length(), r);

                    // Counter the element's rotation so
                    // the number stays upright.

                    c.save();
                    // Rotates about the pin's end point, so the number turns in place rather than
                    // moving.
                    c.rotate(-rotation, x2, y2);
                    // Adds half the text height so the number is centred vertically on the end
                    // point instead of sitting on its baseline.
                    c.drawText(s, x2, y2 + (r.height() / 2.0f), strokePaint);
                    c.restore();
                }
            }
        }
        c.restore();
    }

    public void createPins()
    {
        Pin pin = null;
        ArrayList<Pin> pinCollection = new ArrayList<Pin>();

        if (isWireMode())
        {
            // Create the start and end
            // pins for a wire.

            pin = new Pin();
            Pin secondPin = new Pin();

            // Calculate the start pin.

            if (altCoords[0] == altCoords[2]) // Vertical line
            {
                // delta becomes the sign of the difference, +1 or -1, and stays 1 when the points
                // are equal. Example: 100 and 60 give 40/40 = 1; 60 and 100 give 40/-40 = -1.
                int delta = 1;
                if (altCoords[1] != altCoords[3])
                {
                    delta = Math.abs(altCoords[1] - altCoords[3]);
                    delta /= (altCoords[1] - altCoords[3]);
                }
                // The pin runs 40 units from the wire's first point along delta. The last argument
                // is false for vertical and true for horizontal.
                pin.setCoordinates(altCoords[0], altCoords[1],
                        altCoords[0] + (delta * 40), altCoords[1] + (delta * 40),
                        false);
            }
            else // Horizontal line
            {
                int delta = 1;
                if (altCoords[0] != altCoords[2])
                {
                    delta = Math.abs(altCoords[0] - altCoords[2]);
                    delta /= (altCoords[0] - altCoords[2]);
                }
                pin.setCoordinates(altCoords[0], altCoords[1],
                        altCoords[0] + (delta * 40), altCoords[1] + (delta * 40),
                        true);
            }

            // Calculate the end pin. The segment used
            // depends on the wire count.

            int offset = (wireCount == 1) ? 0 : (wireCount == 2) ? 2 : 4;

            if (altCoords[offset] == altCoords[offset + 2]) // Vertical line
            {
                int delta = 1;
                if (altCoords[offset + 3] != altCoords[offset + 1])
                {
                    delta = Math.abs(altCoords[offset + 3] - altCoords[offset + 1]);
                    delta /= (altCoords[offset + 3] - altCoords[offset + 1]);
                }
                // The end pin is anchored at the segment's second point.
                secondPin.setCoordinates(altCoords[offset + 2], altCoords[offset + 3],
                        altCoords[offset + 2] + (delta * 40), altCoords[offset + 3] + (delta * 40),
                        false);
            }
            else // Horizontal line
            {
                int delta = 1;
                if (altCoords[offset + 2] != altCoords[offset])
                {
                    delta = Math.abs(altCoords[offset + 2] - altCoords[offset]);
                    delta /= (altCoords[offset + 2] - altCoords[offset]);
                }
                secondPin.setCoordinates(altCoords[offset + 2], altCoords[offset + 3],
                        altCoords[offset + 2] + (delta * 40), altCoords[offset + 3] + (delta * 40),
                        true);
            }

            // Add both pins to the collection.

            pinCollection.add(0, secondPin);
            // Inserting at the front after secondPin leaves the start pin at index 0 and the end
            // pin at index 1, the order drawPins relies on.
            pinCollection.add(0, pin);
        }
        else // Else not wire mode...
        {
            // Take the pins from the symbol of the Main element.
            CircuitPart main = findElement("Main");
            if (main != null)
            {
                SymbolDef symbol = main.findSymbol();
                if (symbol != null)
                {
                    // Inserting at the front stores the symbol's pins in reverse order.
                    for (Pin aPin : symbol.pins)
                        pinCollection.add(0, aPin);
                }
            }
        }

        // With no pins, the earlier arrays and pinCount are kept unchanged.
        if (pinCollection.size() == 0)
            return;

        // There is at least one pin in the pin collection.
        // Reserve known amount of space for pins.
        // Clear out any prior pins.

        pinCount = pinCollection.size();
        pins = null;
        columnConnectors = null;
        // pins and columnConnectors get separate Component objects with the same coordinates, so
        // changing one does not change the other.
        pins = new Component[pinCount];
        columnConnectors = new Component[pinCount];
        // Freshly allocated, so every index starts at zero.
        pinIndices = new int[pinCount];
        pinPosY = new int[pinCount];

        int index = 0; // Hold current pin
        for (Pin aPinCollection : pinCollection)
        {
            // Create both components for the pin
            // and point them to this element.

            pin = aPinCollection;
            pins[index] = new Component();
            columnConnectors[index] = new Component();

            pins[index].width = 0;
            columnConnectors[index].width = 0;

            pins[index].height = 0;
            columnConnectors[index].height = 0;

            pins[index].start.x = pin.x1;
            columnConnectors[index].start.x = pin.x1;

            pins[index].start.y = pin.y1;
            columnConnectors[index].start.y = pin.y1;

            pins[index].end.x = pin.x2;
            columnConnectors[index].end.x = pin.x2;

            pins[index].end.y = pin.y2;
            columnConnectors[index].end.y = pin.y2;

            pins[index].selected = pin.flipped;
            columnConnectors[index].selected = pin.flipped;

            pins[index].holder = this;
            columnConnectors[index].holder = this;

            index++;
        }

        updatePointPositions();
    }

    public boolean isFlipped()
    {
        return flipped;
    }

    public float getOffsetX()
    {
        return offsetX;
    }

    public float getOffsetY()
    {
        return offsetY;
    }

    public boolean isLocked()
    {
        return dirty;
    }

    public int getVariant()
    {
        return count;
    }

    public float getPosX()
    {
        return posX;
    }

    public float getPosY()
    {
        return posY;
    }

    public String getCategory()
    {
        return category.toString();
    }

    public String getName()
    {
        return name.toString();
    }

    public String getType()
    {
        return type.toString();
    }

    public String getLabel()
    {
        return label.toString();
    }

    public int getOriginX()
    {
        return this.offset.x;
    }

    public int getOriginY()
    {
        return this.offset.y;
    }

    public Component[] getStartPins()
    {
        return pins;
    }

    public int getPinCount()
    {
        return pinCount;
    }

    public int getRotation()
    {
        return rotation;
    }

    public List<CircuitPart> getProperties()
    {
        return elements;
    }

    public void setOffsetX(float offsetX)
    {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY)
    {
        this.offsetY = offsetY;
    }

    public boolean isWireMode()
    {
        return isWire ? true : false;
    }

    public void configureWebView()
    {
        if (webView == null)
            return;

        webView.setPadding(0, 0, 0, 0);

        // Get the background color.

        int color = Color.WHITE;
        // Only strings that pass Glob.isColorString reach Color.parseColor, which throws
        // IllegalArgumentException on text it cannot parse. Anything else keeps white.
        CircuitPart cp = this.findByName("Background color");
        if (cp != null && cp.prefix != null)
            if (Glob.isColorString(cp.prefix.toString()))
                color = Color.parseColor(cp.prefix.toString());
        webView.setBackgroundColor(color);

        // Set other display properties.

        webView.setInitialScale(100);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Software rendering
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Get font size to display: the value scaled
        // by the power of ten of its unit.

        int size = 42;
        CircuitPart find = findByName("Font size");
        if (find != null && find.prefix != null && find.suffix != null)
        {
            // The value is scaled by 10^(3*unitOrder - 15). Example: a unit order of 5 gives a
            // factor of 1, so "12" becomes size 12. Without both prefix and suffix the size stays
            // 42.
            double v = Math.pow(10, 3 * Glob.unitOrder(find.suffix.toString()) - 15);
            double value = Glob.parseFloatSafe(find.prefix.toString());
            size = (int) Math.round((v * value));
        }

        WebSettings settings = webView.getSettings();
        settings.setDefaultFontSize(size);
        settings.setDefaultFixedFontSize(size);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);

        settings.setBlockNetworkImage(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(false);
        settings.setNeedInitialFocus(false);
        settings.setSaveFormData(false);

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        // Get the main text.

        String s = "Text";
        cp = this.findByName("Text");
        if (cp != null && cp.prefix != null)
            s = cp.prefix.toString();

        // Paint the text view and scroll to the upper left corner.

        webView.loadData(s, "text/html; charset=utf-8", "utf-8");
        // Returns to the upper left corner after the new content is loaded.
        webView.scrollTo(0, 0);
    }

    public boolean removePinsFromJunctions()
    {
        // **************************************************** //
        // For a pin's x-y grid coordinate, look up the
        // junction in which this pin exists and remove the
        // pin from the junction's list of items at that spot.
        // **************************************************** //

        Point p = new Point();
        Junction junction;

        for (int i = 0; i < pinCount; i++)
        {
            p.x = pinIndices[i];
            p.y = pinPosY[i];
            junction = Glob.circuitManager.pinViews.get(p);
            if (junction == null)
            {
                Glob.circuitManager.writeLog("Elem", "Pin is not in Glob.circuit's junction list" + " in removePinsFromJunctions()");
                // Stops at the first pin with no junction; pins handled before it stay removed.
                return false;
            }

            junction.items.remove(pins[i]);
            // count is kept in step with items by hand; a junction whose count reaches zero is
            // dropped from pinViews and from the layout.
            junction.count--;

            // If there is nothing else in a junction,
            // take it out of the circuit as well.

            if (junction.count == 0)
            {
                Glob.circuitManager.pinViews.remove(p);
                Glob.circuitManager.layout.removeView(junction.view);
                Glob.circuitManager.layout.invalidate();
                junction.view = null;
            }
        }
        return true;
    }

    public final void invalidateLayout()
    {
        // The parent is looked up once and cached. "Advanced text" elements use the parent of
        // layout, all others the parent of view, and that parent must be a RelativeLayout.
        if (parentLayout == null)
        {
            if (getType().equals("Advanced text"))
                parentLayout = (RelativeLayout) layout.getParent();
            else
                parentLayout = (RelativeLayout) view.getParent();
        }
        parentLayout.invalidate();
    }

}
