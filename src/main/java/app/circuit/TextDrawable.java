/*
 * Draws one line of text at textX, textY with its own Paint, keeping the text in a reusable
 * StringBuffer. setFont maps twelve fixed names to a family and style, and alpha and colour filter
 * settings go straight to the Paint, so they affect the next draw.
 */
package app.circuit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable
{
    public float textX,textY;
    public Paint paint;
	public StringBuffer text;
	public TextDrawable()
	{
		super();
		text = new StringBuffer();

		// With CENTER alignment textX is the horizontal centre of the text and textY its baseline;
		// defaults are blue fill at text size 25.
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setColor(Color.BLUE);
		paint.setTextSize(25);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
        textX=0;
        textY=0;
	}
	public void setFont(String fontName)
	{
		// Names must match exactly, case included; a null fontName throws here.
		if(fontName.equals("Sans Normal"))		
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		else if(fontName.equals("Serif Normal"))
			paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		else if(fontName.equals("Monospace Normal"))
			paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
		else if(fontName.equals("Sans Bold"))
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		else if(fontName.equals("Serif Bold"))
			paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		else if(fontName.equals("Monospace Bold"))
			paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		else if(fontName.equals("Sans Italic"))
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
		else if(fontName.equals("Serif Italic"))
			paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
		else if(fontName.equals("Monospace Italic"))
			paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
		else if(fontName.equals("Sans Bold Italic"))
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
		else if(fontName.equals("Serif Bold Italic"))
			paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
		else if(fontName.equals("Monospace Bold Italic"))
			paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC));
		else 
		{
			// An unknown name gets the same typeface as Sans Normal and also writes a log entry
			// through the shared circuit manager.
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			AppState.circuitManager.writeLog("TextDrawable","Wrong font of text item");
		}
		
	}
	public void setText(String txt){
		// The buffer is cleared and refilled in place; a null txt appends the text null, as
		// StringBuffer does.
		text.delete(0, text.length());
        text.append(txt);
    }
    @Override
    public void draw(Canvas canvas)
    {
    	canvas.drawText(text.toString(), textX, textY, paint);
    }
	@Override
	public int getOpacity()
	{
    	// Reported as translucent whatever the paint's alpha is.
    	return PixelFormat.TRANSLUCENT;
	}
	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}
	@Override
	public void setColorFilter(ColorFilter cf)
	{
		paint.setColorFilter(cf);
	}
	public String getText()
	{
		// Returns a new String, so later setText calls do not change a value already returned.
		return text.toString();
	}
}
