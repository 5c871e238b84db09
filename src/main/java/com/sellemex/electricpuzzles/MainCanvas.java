/*
 * Draws one circuit element as an Android view and turns finger gestures on it into selection,
 * dragging, sliding and tap actions. onDraw renders the shapes of the element's "Main" part, adds
 * yellow glow overlays for powered parts, and then sizes, rotates and places the view from the
 * element's box and position. onTouchEvent reads and writes the global AppState and circuitManager
 * mode and selection, and moves elements either directly or through animateTo. The animators drive
 * the "horizontal" and "vertical" properties, so every animation frame goes through setHorizontal
 * and setVertical, which shift part bounds and refresh the model. The model's animating flag and
 * AppState.positionAnimating are set when an animation starts, and touch handling ignores input
 * while either is set.
 */
package com.sellemex.electricpuzzles;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import app.circuit.AppState;

public class MainCanvas extends View {

	/**
	 * Element this view renders and reports touches for; onDraw and the setters read and change
	 * its box, position, paints and lit flags.
	 */
	public final ElementModel model;
	public final ElementModel owner;
	/**
	 * Replaced by each slideTo call, so it always refers to the most recently started slide.
	 */
	public AnimatorSet slideAnimator; // Animator for slides

	/**
	 * Replaced by each animateTo call; it holds both axis animators of the latest position change.
	 */
	public AnimatorSet positionAnimator;	// Animator for smooth position change

	public MainCanvas(ElementModel el, Context c, ElementModel o) {
		super(c);
		model = el; // ElementModel that holds this MainCanvas
		owner = o;
	}
	
	/**
	 * Animates the element from its current position to (topX, topY) over 400 ms, while endX, endY
	 * and fromBeginning are passed unchanged to the SlideAnimEnd listener.
	 */
	public final void slideTo(boolean fromBeginning, int endX, int endY, final int topX, final int topY) { // Animated slide to the selected position
		model.animating = true;
		ObjectAnimator animX=null,animY=null;
		// ObjectAnimator finds setHorizontal and setVertical by property name, so each frame calls
		// those setters with an interpolated float.
		animX = ObjectAnimator.ofFloat(MainCanvas.this, "horizontal",new float[]{(float)model.position.a,(float)topX});
		animY = ObjectAnimator.ofFloat(MainCanvas.this, "vertical",new float[]{(float)model.position.b,(float)topY});
		animX.setDuration(400);
		animY.setDuration(400);
		// Both axes share one duration and start together, so a listener on the Y animator alone
		// fires when the whole slide ends.
		animY.addListener(new SlideAnimEnd(MainCanvas.this,fromBeginning,endX,endY));
		slideAnimator = new AnimatorSet();
		slideAnimator.playTogether(animX,animY);
		slideAnimator.start();
	}


	/**
	 * Animates the element to (destX, destY) in duration ms and hands the start point, the
	 * destination and finish to PositionAnimEnd when the animation ends.
	 */
	public final void animateTo(int destX, int destY,boolean finish,long duration) { // Animated actual position change

		model.animating = true;
		// The global flag makes onTouchEvent on every element ignore down, up and move while any
		// position animation runs, not only touches on this element.
		AppState.positionAnimating = true;
		int startX = model.position.a;
		int startY = model.position.b;
		final ObjectAnimator animX,animY;
		// Start values are read before any frame runs, because setHorizontal and setVertical
		// overwrite model.position during the animation.
		animX = ObjectAnimator.ofFloat(MainCanvas.this, "horizontal",new float[]{(float)startX,(float)destX});
		animY = ObjectAnimator.ofFloat(MainCanvas.this, "vertical",new float[]{(float)model.position.b,(float)destY});
		// Set same durations for both axes
		animX.setDuration(duration);
		animY.setDuration(duration);
		// finish is passed through to the listener; the tap-slide in onTouchEvent passes true and
		// the drag-slide passes false.
		animY.addListener(new PositionAnimEnd(MainCanvas.this,startX,startY,destX,destY,finish));
		positionAnimator = new AnimatorSet();
		positionAnimator.playTogether(animX,animY);
		positionAnimator.start();
	}



	/**
	 * Draws the element in coordinates local to its box, boxes[0] = {left, top, right, bottom},
	 * and then sizes and places the view so the element origin lands at model.position. For
	 * example, with box {-50,-20,50,20} and position (300,400) it translates the canvas by
	 * (50,20), sets the layout to 100 by 40, pivots at (50,20) and translates the view to
	 * (250,380).
	 */
	@Override
	public final void onDraw(Canvas canvas) { // Called when regular redraw is required
		super.onDraw(canvas);
		// A box with zero width and height collapses the view to 0 by 0 and draws nothing, so an
		// empty element takes no space and gets no touches.
		if (model.boxes[0][2] == model.boxes[0][0] && model.boxes[0][3] == model.boxes[0][1]) {
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) this.getLayoutParams();
			rp.width = 0;
			rp.height = 0;
			this.setLayoutParams(rp);
			return;
		}
		canvas.save();
		
		// When mirrored, translating by right and then scaling x by -1 maps local x to right - x,
		// so the right edge falls at view x 0 and the left edge at the full width.
		if (model.mirrored) {
			canvas.translate(model.boxes[0][2], -model.boxes[0][1]);
			canvas.scale(-1f, 1f);
		}
		else canvas.translate(-model.boxes[0][0], -model.boxes[0][1]);
		// Outline paint defaults; the branches below only pick its color and stroke width.
		model.paint.setStyle(Paint.Style.STROKE);
		model.paint.setStrokeCap(Paint.Cap.BUTT);
		// Custom and Gnd elements that have a non-empty picture name skip the selection stroke and
		// get the focus frame near the end of onDraw instead.
		boolean hasPicture = false;
		if (model.type.toString().startsWith("Custom") || model.type.toString().startsWith("Gnd")) {
			CircuitPart p = model.findPart("Picture");
			if (p != null && p.pictureName != null && !p.pictureName.toString().equals("")) hasPicture = true;
		}
		// Color order is selection highlight first, then pin highlight for powered elements, then
		// custom wire, custom pin or normal color.
		if (!AppState.suppressHighlight && model.selected && !hasPicture && AppState.modeName.equals("Normal")) {
			model.paint.setColor(AppState.selectionColor);
			model.paint.setStrokeWidth(8f);
		}
		else if (AppState.pinHighlight && model.isPowered()){
			// A pin-highlight element with any of its four wire flags set to "yes" is drawn in
			// that part's own highlightColor at 8 px.
			CircuitPart p = model.findPart("pin-1-W-V");
			if (p.wireFlagA.toString().equals("yes") || p.wireFlagB.toString().equals("yes") || p.wireFlagC.toString().equals("yes") || p.wireFlagD.toString().equals("yes")) {
				model.paint.setColor(p.highlightColor);
				model.paint.setStrokeWidth(8f);
			}
			else {
				if (AppState.customWireColorEnabled) model.paint.setColor(AppState.customWireColor);
				else model.paint.setColor(AppState.normalColor);
				model.paint.setStrokeWidth(AppState.lineStroke);
			}
		}
		else {
			// When the element is unpowered, or custom wire color is off, the custom pin color is
			// used if enabled and the normal color otherwise.
			if (model.isPowered() && AppState.customWireColorEnabled) model.paint.setColor(AppState.customWireColor);
			else if (AppState.customPinColorEnabled) model.paint.setColor(AppState.customPinColor);
			else model.paint.setColor(AppState.normalColor);
			model.paint.setStrokeWidth(AppState.lineStroke);
		}

		// Only the "Main" part's shapes are drawn; with no Main part or no shape group, only the
		// overlays below are drawn.
		CircuitPart mn = model.getPart("Main");
		if (mn != null) {
			ShapeGroup shapes = mn.shapeGroup();
			if (shapes != null) {
				for (Shape shape : shapes.shapes) {
					// The kind's index picks the drawing call; an index with no case here, such as
					// 4 or 5, draws nothing.
					switch (ShapeKinds.KindIndex.indexOf(shape.kind)) {
						case 0 :
							// Draw line segments
							if (model.type.toString().equals("7-segment display") && !model.selected) {
								// On an unselected 7-segment display, a four-value shape (one
								// segment) whose first x lies within 150 of the origin is painted
								// light gray, and the other line shapes get the pin or normal
								// color.
								if (shape.points.length == 4 && Math.abs(shape.points[0]) < 150) model.paint.setColor(Color.argb(255, 230, 230, 230)); // Light segment
								else {
									if (AppState.customPinColorEnabled) model.paint.setColor(AppState.customPinColor);
									else model.paint.setColor(AppState.normalColor);
								}
								canvas.drawLines(shape.points, model.paint);
							}
							else canvas.drawLines(shape.points, model.paint); 
							break;
						// This kind ignores its own shape data and draws model.lineBox, and only
						// while the element is powered.
						case 1 : 
							// Draw line
							if (model.isPowered()) canvas.drawLine(model.lineBox[0], model.lineBox[1], model.lineBox[2], model.lineBox[3], model.paint); 							
							break;
						case 3 : // Draw circle
							canvas.drawCircle(shape.circle[0], shape.circle[1], shape.circle[2], model.paint); 
							break;
							
						case 2 : // Draw arc
							// arc holds the oval bounds in 0 to 3, the start and sweep angles in 4
							// and 5, and in 6 a flag where any non-zero value closes the arc
							// through the center.
							model.arcRect.set(shape.arc[0], shape.arc[1], shape.arc[2], shape.arc[3]);
							boolean useCenter = false;
							if (shape.arc[6] != 0f) useCenter = true;
							canvas.drawArc(model.arcRect, shape.arc[4], shape.arc[5], useCenter, model.paint);
							break;
						// Ordinary elements draw their bitmap at the box's top-left corner, while
						// Custom and Gnd elements center it on the origin and draw it only when a
						// picture name is set.
						case 6 : // Bitmap
							boolean isCustomPart = false;
							if (model.type.toString().startsWith("Custom") || model.type.toString().startsWith("Gnd")) isCustomPart = true;
							if (!isCustomPart) canvas.drawBitmap(model.bitmap, model.boxes[0][0], model.boxes[0][1], model.bitmapPaint);
							else {
								CircuitPart p = model.findPart("Picture");
								if (p!= null && p.pictureName != null && !p.pictureName.toString().equals("")) canvas.drawBitmap(model.bitmap, -model.bitmap.getWidth()/2f, -model.bitmap.getHeight()/2f, model.bitmapPaint);
							}
						}
					}
				}
			}


		// Add special effects for specific elements
		CircuitPart mainPart = AppState.settingsElement.findPart("Main");
		// The glow overlays are skipped while the settings element's main source type is "AC".
		if (mainPart == null || mainPart.sourceType == null || !mainPart.sourceType.toString().equals("AC")) {
			// In a file whose name ends with "-finished.elst", only the Switched source still gets
			// its overlay.
			if (AppState.circuitManager == null || !AppState.circuitManager.fileName.toString().endsWith("-finished.elst") || model.type.toString().equals("Switched source")) {
				// Every overlay branch below follows the same rule: when pendingCheck is set it
				// turns each pin's voltage into a lit flag, clears the flag, and reuses the cached
				// lit flags on later redraws until pendingCheck is set again.
				if (model.type.toString().equals("Custom bulb")) {
					CircuitPart p = model.findPart("pin-1-lamp-I");
					// Any absolute voltage above 0.00001 counts as lit; a missing pin part leaves
					// the previous lit1 unchanged.
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 0.00001) model.lit1 = true;
							else model.lit1 = false;
						}
						model.pendingCheck = false;
					}
					// The gradient is solid yellow out to 40 percent of the radius and then fades
					// to fully transparent at the rim, giving a soft glow.
					int yellow = Color.parseColor("#ffffff00"), transparent = 0x00000000;
					int[] colors = {yellow,yellow,transparent};
					float[] positions = {0.0f,0.4f,1.0f};
					model.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					model.fillPaint.setStrokeCap(Paint.Cap.SQUARE);
					model.fillPaint.setColor(yellow);
					model.fillPaint.setStrokeWidth(2f);
					// The gradient is centered at (0,12) with radius 45, the same circle drawn
					// below, so the fade ends exactly at the circle's edge.
					model.fillPaint.setShader(new RadialGradient(0, 12,45, colors, positions, Shader.TileMode.MIRROR));
					if (model.lit1) {
						canvas.save();
						canvas.drawCircle(0,12,45,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Custom wire straight") || model.type.toString().equals("Custom wire straight low") || model.type.toString().equals("Custom wire straight block") || model.type.toString().equals("Custom diode")) {
					// Straight wires, their low and block forms and the diode all read one pin and
					// light one 100 by 18 bar across the origin.
					CircuitPart p = model.findPart("pin-1-wirestraight-I");
					// Do wire highlighting
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 0.00001) model.lit1 = true;
							else model.lit1 = false;
						}
						model.pendingCheck = false;
					}
					model.fillPaint.setStyle(Paint.Style.FILL);
					int yellow = Color.parseColor("#ffffff00");
					model.fillPaint.setColor(yellow);
					if (model.lit1) {
						canvas.save();
						canvas.drawRect(-50,-9,50,9,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Custom wire el") || model.type.toString().equals("Custom wire el low") || model.type.toString().equals("Custom wire el block")) {
					CircuitPart p = model.findPart("pin-1-wireel-I");
					// Do wire highlighting
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 0.00001) model.lit1 = true;
							else model.lit1 = false;
						}
						model.pendingCheck = false;
					}
					model.fillPaint.setStyle(Paint.Style.FILL);
					int yellow = Color.parseColor("#ffffff00");
					model.fillPaint.setColor(yellow);
					if (model.lit1) {
						canvas.save();
						// An elbow wire lights two bars that meet in the 18 by 18 square at the
						// origin, one reaching left and one reaching down.
						canvas.drawRect(-50,-9,9,9,model.fillPaint);
						canvas.drawRect(-9,-9,9,50,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Custom wire te") || model.type.toString().equals("Custom wire te low") || model.type.toString().equals("Custom resistor 1") || model.type.toString().equals("Custom resistor 2") || model.type.toString().equals("Custom resistor 3")) {
					// Each of the three pins lights its own arm: pin 1 the left arm, pin 2 the arm
					// toward positive y, pin 3 the right arm.
					CircuitPart p = model.findPart("pin-1-wirete-I");
					CircuitPart p2 = model.findPart("pin-2-wirete-I");
					CircuitPart p3 = model.findPart("pin-3-wirete-I");
					// Do wire highlighting
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 0.00001) model.lit1 = true;
							else model.lit1 = false;
						}
						if (p2 != null) {
							if (Math.abs(p2.voltage) > 0.00001) model.lit2 = true;
							else model.lit2 = false;
						}
						if (p3 != null) {
							if (Math.abs(p3.voltage) > 0.00001) model.lit3 = true;
							else model.lit3 = false;
						}
						model.pendingCheck = false;
					}
					model.fillPaint.setStyle(Paint.Style.FILL);
					int yellow = Color.parseColor("#ffffff00");
					model.fillPaint.setColor(yellow);
					// Each arm runs from the far end to the far side of the center square, so lit
					// arms overlap at the origin without leaving a gap.
					if (model.lit1) {
						canvas.save();
						canvas.drawRect(-50,-9,9,9,model.fillPaint);
						canvas.restore();
					}
					if (model.lit2) {
						canvas.save();
						canvas.drawRect(-9,-9,9,50,model.fillPaint);
						canvas.restore();
					}
					if (model.lit3) {
						canvas.save();
						canvas.drawRect(-9,-9,50,9,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Custom wire tt")) {
					// The four-way part reuses the three pin names of the three-way part and adds
					// a fourth pin that lights the arm toward negative y.
					CircuitPart p = model.findPart("pin-1-wirete-I");
					CircuitPart p2 = model.findPart("pin-2-wirete-I");
					CircuitPart p3 = model.findPart("pin-3-wirete-I");
					CircuitPart p4 = model.findPart("pin-4-wirett-I");
					// Do wire highlighting
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 0.00001) model.lit1 = true;
							else model.lit1 = false;
						}
						if (p2 != null) {
							if (Math.abs(p2.voltage) > 0.00001) model.lit2 = true;
							else model.lit2 = false;
						}
						if (p3 != null) {
							if (Math.abs(p3.voltage) > 0.00001) model.lit3 = true;
							else model.lit3 = false;
						}
						if (p4 != null) {
							if (Math.abs(p4.voltage) > 0.00001) model.lit4 = true;
							else model.lit4 = false;
						}
						model.pendingCheck = false;
					}
					model.fillPaint.setStyle(Paint.Style.FILL);
					int yellow = Color.parseColor("#ffffff00");
					model.fillPaint.setColor(yellow);
					if (model.lit1) {
						canvas.save();
						canvas.drawRect(-50,-9,9,9,model.fillPaint);
						canvas.restore();
					}
					if (model.lit2) {
						canvas.save();
						canvas.drawRect(-9,-9,9,50,model.fillPaint);
						canvas.restore();
					}
					if (model.lit3) {
						canvas.save();
						canvas.drawRect(-9,-9,50,9,model.fillPaint);
						canvas.restore();
					}
					if (model.lit4) {
						canvas.save();
						canvas.drawRect(-9,-50,9,9,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Custom wire 100")) {
					// The 100 and 200 wires and the Switched source use a higher threshold, an
					// absolute voltage above 2.5, before they count as lit.
					CircuitPart p = model.findPart("pin-1-wire-V");
					model.fillPaint.setStyle(Paint.Style.FILL);
					int yellow = Color.parseColor("#ffffff00");
					model.fillPaint.setColor(yellow);
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 2.5) model.lit1 = true;
							else model.lit1 = false;
						}
						model.pendingCheck = false;
					}
					if (model.lit1) {
						canvas.save();
						canvas.drawRect(-16,-16,116,16,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Custom wire 200")) {
					CircuitPart p = model.findPart("pin-1-wire-V");
					model.fillPaint.setStyle(Paint.Style.FILL);
					int yellow = Color.parseColor("#ffffff00");
					model.fillPaint.setColor(yellow);
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 2.5) model.lit1 = true;
							else model.lit1 = false;
						}
						model.pendingCheck = false;
					}
					if (model.lit1) {
						canvas.save();
						canvas.drawRect(-116,-16,116,16,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Custom bulb large")) {
					CircuitPart p = model.findPart("pin-1-lamplarge-I");
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 0.00001) model.lit1 = true;
							else model.lit1 = false;
						}
						model.pendingCheck = false;
					}
					int yellow = Color.parseColor("#ffffff00"), transparent = 0x00000000;
					int[] colors = {yellow,yellow,transparent};
					float[] positions = {0.0f,0.4f,1.0f};
					model.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					model.fillPaint.setStrokeCap(Paint.Cap.SQUARE);
					model.fillPaint.setColor(yellow);
					model.fillPaint.setStrokeWidth(2f);
					model.fillPaint.setShader(new RadialGradient(0, 20,100, colors, positions, Shader.TileMode.MIRROR));
					if (model.lit1) {
						canvas.save();
						canvas.drawCircle(0,20,100,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Switched source")) {
					// The Switched source always draws its left pin, circle and label: yellow with
					// a blue "1" when lit, gray with a gray "0" otherwise.
					CircuitPart p = model.findPart("pin-1-switched-V");
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 2.5) model.lit1 = true;
							else model.lit1 = false;
						}
						model.pendingCheck = false;
					}
					if (model.lit1) {
						// left pin
						canvas.save();
						model.fillPaint.setStyle(Paint.Style.FILL);
						model.fillPaint.setColor(Color.parseColor("#ffffff00"));
						canvas.drawRect(-40,-16,0,16,model.fillPaint);
						// Left pin circle
						model.fillPaint.setStyle(Paint.Style.FILL);
						model.fillPaint.setColor(Color.parseColor("#ffffff00"));
						model.fillPaint.setAntiAlias(true);
						canvas.drawCircle(-71,0,50,model.fillPaint);
						// Text
						model.fillPaint.setStyle(Paint.Style.FILL);
						model.fillPaint.setTextAlign(Paint.Align.CENTER);
						model.fillPaint.setTextSize(90f);
						model.fillPaint.setAntiAlias(true);
						model.fillPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
						model.fillPaint.setColor(Color.parseColor("#ff0000ff")); // Blue text
						// Text is centered on x = -71, the circle's center, and y = 32 is its
						// baseline, which lowers the 90 px glyph toward the circle's middle.
						canvas.drawText("1",-71,32,model.fillPaint);
						canvas.restore();
					}
					else {
						// left pin
						canvas.save();
						model.fillPaint.setStyle(Paint.Style.FILL);
						model.fillPaint.setColor(Color.parseColor("#ff525252"));
						canvas.drawRect(-40,-16,0,16,model.fillPaint);
						// Left pin circle
						model.fillPaint.setStyle(Paint.Style.FILL);
						model.fillPaint.setColor(Color.parseColor("#ff525252"));
						model.fillPaint.setAntiAlias(true);
						canvas.drawCircle(-71,0,50,model.fillPaint);
						// Text
						model.fillPaint.setStyle(Paint.Style.FILL);
						model.fillPaint.setTextAlign(Paint.Align.CENTER);
						model.fillPaint.setTextSize(90f);
						model.fillPaint.setAntiAlias(true);
						model.fillPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
						model.fillPaint.setColor(Color.parseColor("#ffa1a1a1")); // Gray text
						canvas.drawText("0",-71,32,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Switch SPST")) {
					// A conducting single-throw switch lights its bar and both contact circles at
					// x = -25 and x = 25.
					CircuitPart p = model.findPart("pin-1-switch-I");
					model.fillPaint.setStyle(Paint.Style.FILL);
					model.fillPaint.setColor(Color.parseColor("#ffffff00"));
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 0.00001) model.lit1 = true;
							else model.lit1 = false;
						}
						model.pendingCheck = false;
					}
					if (model.lit1) {
						canvas.save();
						canvas.drawRect(-50,-9,50,9,model.fillPaint);
						canvas.drawCircle(-25,0,16,model.fillPaint);
						canvas.drawCircle(25,0,16,model.fillPaint);
						canvas.restore();
					}
				}
				else if (model.type.toString().equals("Switch SPDT")) {
					// Each of the two throw pins lights its own diagonal blade from the common
					// contact at (-35,0), up to (0,-35) for lit1 and down to (0,35) for lit2.
					CircuitPart p = model.findPart("pin-2-switch2-I");
					CircuitPart p3 = model.findPart("pin-3-switch2-I");
					model.fillPaint.setColor(Color.parseColor("#ffffff00"));
					if (model.pendingCheck) {
						if (p != null) {
							if (Math.abs(p.voltage) > 0.00001) model.lit1 = true;
							else model.lit1 = false;
						}
						if (p3 != null) {
							if (Math.abs(p3.voltage) > 0.00001) model.lit2 = true;
							else model.lit2 = false;
						}
						model.pendingCheck = false;
					}
					if (model.lit1) {
						canvas.save();
						model.fillPaint.setStyle(Paint.Style.STROKE);
						model.fillPaint.setStrokeCap(Paint.Cap.BUTT);
						model.fillPaint.setStrokeWidth(18f);
						canvas.drawLine(-30,-5,-5,-30,model.fillPaint);
						model.fillPaint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(-35,0,16,model.fillPaint);
						canvas.drawCircle(0,-35,16,model.fillPaint);
						canvas.restore();
					}
					if (model.lit2) {
						canvas.save();
						model.fillPaint.setStyle(Paint.Style.STROKE);
						model.fillPaint.setStrokeCap(Paint.Cap.BUTT);
						model.fillPaint.setStrokeWidth(18f);
						canvas.drawLine(-30,5,-5,30,model.fillPaint);
						model.fillPaint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(-35,0,16,model.fillPaint);
						canvas.drawCircle(0,35,16,model.fillPaint);
						canvas.restore();
					}
				}
			}
		}
		// Draw frame for Picture and Textbox parts
		if (AppState.modeName.equals("Normal") && model.focused && (hasPicture || model.type.toString().equals("Picture") || model.type.toString().equals("Textbox") || model.type.toString().equals("Advanced text") || AppState.suppressHighlight)) {
			// In Normal mode a focused picture, text element or element with a set picture, or any
			// focused element while highlighting is suppressed, gets a 7 px frame around its box.
			model.paint.setStyle(Paint.Style.STROKE);
			model.paint.setStrokeWidth(7f);
			model.paint.setColor(AppState.selectionColor);
			canvas.drawRect(model.boxes[0][0],model.boxes[0][1],model.boxes[0][2],model.boxes[0][3], model.paint);
		}
		
		// The selection drawing goes after the overlays so it is painted on top of them.
		if (model.selected && AppState.modeName.equals("Normal")) model.drawSelection(canvas); // Draw selection
		
		// Restores the translation and mirroring so the layout work below uses plain view
		// coordinates.
		canvas.restore();
		// Set layout parameters
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) MainCanvas.this.getLayoutParams();
		// Width and height come from the box and not from the drawn content, so anything drawn
		// outside the box is clipped by the view bounds.
		rp.width = Math.abs(model.boxes[0][2] - model.boxes[0][0]);
		rp.height = Math.abs(model.boxes[0][3] - model.boxes[0][1]);
		MainCanvas.this.setLayoutParams(rp);
		// The pivot is the view-space point where the element origin was drawn, so rotation turns
		// the element around its own position.
		if (model.mirrored) {
			MainCanvas.this.setPivotX(model.boxes[0][2]);
			MainCanvas.this.setPivotY(-model.boxes[0][1]);
			this.setRotation(model.rotation);
			
			// Mirrored: the origin sits at view x = right, so subtracting right puts it at
			// position.a; with right 50 and position.a 300 the view starts at 250.
			MainCanvas.this.setTranslationX(model.position.a - model.boxes[0][2]);
			MainCanvas.this.setTranslationY(model.position.b + model.boxes[0][1]);
		}
		else {
			MainCanvas.this.setPivotX(-model.boxes[0][0]);
			MainCanvas.this.setPivotY(-model.boxes[0][1]);
			this.setRotation(model.rotation);
			
			// Not mirrored: the origin sits at view x = -left, so adding left (usually negative)
			// puts it at position.a.
			MainCanvas.this.setTranslationX(model.position.a + model.boxes[0][0]);
			MainCanvas.this.setTranslationY(model.position.b + model.boxes[0][1]);
		}
	}
	
	/**
	 * Handles down, move and up for this element; it returns false only in circuit modes 2 and 3,
	 * so those touches go on to other views, and consumes all others.
	 */
	@Override
	public final boolean onTouchEvent (final MotionEvent event) {
		if (AppState.circuitManager.mode == 2 || AppState.circuitManager.mode == 3) return false;
		// The gesture detector only sees events when the element takes touches and the activity is
		// not locked.
		if (model.touchCount > 0 && !model.activity.locked) model.gestureDetector.onTouchEvent(event);
		// Raw screen coordinates are used so the pointer stays stable while this view moves under
		// the finger during a drag.
		int X = (int)event.getRawX();
		int Y = (int)event.getRawY();
		// Adjust for smaller scales
		X = (int) (X/AppState.scale); 
		// Dividing by the scale turns screen pixels into board units; for example, with scale 2 a
		// raw x of 600 becomes 300 and the pointer 350 after the offset below.
		Y = (int) (Y/AppState.scale);
		model.pointer.a = X + 50;
		model.pointer.b = Y + 50;
		int action = event.getAction();
		// Masking removes the pointer index bits so multi-touch actions compare equal to the plain
		// constants.
		int actionCode = action &	MotionEvent.ACTION_MASK;
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			// Presses during any animation or outside mode 1 are consumed but change nothing.
			if (model.animating || AppState.positionAnimating || AppState.circuitManager.mode != 1) return true;
			if (AppState.modeName.equals("Restricted")) {
				// Restricted mode ignores taps when the activity is locked, on pictures, and in
				// files whose name ends with "-finished.elst".
				if (!model.activity.locked && !model.type.toString().equals("Picture") && !AppState.circuitManager.fileName.toString().endsWith("-finished.elst")) {
					String activityMode = model.activity.mode;
					// In "Logic gates" only the Switched source reacts to taps; in every other
					// activity mode all elements do.
					if (activityMode == null || !activityMode.equals("Logic gates") || model.type.toString().equals("Switched source")) {
						AppState.circuitManager.finishMove();
						model.select(true, false);
						// The touch sound plays only when the "Sounds" preference is "yes", which
						// is also its default, and each player is released when it finishes.
						if (PreferenceManager.getDefaultSharedPreferences(model.activity).getString("Sounds", "yes").equals("yes")) {
							MediaPlayer touchSound = MediaPlayer.create(model.activity.getApplicationContext(), R.raw.touch);
							touchSound.setOnCompletionListener(MediaPlayer::release);
							touchSound.start();
						}
						// For sliding, this records the selection snapshot, the start position and
						// the pointer, which ACTION_UP and ACTION_MOVE later measure the drag
						// from.
						if ("Sliding wires".equals(activityMode)) {
							AppState.circuitManager.resetSelection();
							AppState.circuitManager.selection = new ArrayList<>(AppState.circuitManager.selectedElements);
							model.copyPositionTo(model.startPosition);
							model.dragOffset.a = model.pointer.a;
							model.dragOffset.b = model.pointer.b;
						}
						else if ("Electric charges".equals(activityMode)) {
							// An element at x 100 or less moves right along its row to the last
							// free 100-unit column before the first other element at exactly that
							// column and row, or to the board edge.
							IntPoint pos = model.position;
							if (pos.a <= 100) {
								// Find the last free column to the right before another element in the same row
								int x = 200;
								// Worked case: boardSize 800, this element at (100,300) and
								// another at (500,300); columns 200, 300 and 400 are free, so the
								// scan stops at 500 with targetX 400.
								int targetX = 100;
								search:
								while (x <= AppState.boardSize) {
									Iterator iterator = AppState.circuitManager.elements.iterator();
									while (iterator.hasNext()) {
										ElementModel el = (ElementModel) iterator.next();
										// Only elements whose x matches the column exactly and
										// that share this row block it, so elements off the
										// 100-unit grid never stop the scan.
										if (el != model && el.position.a == x && el.position.b == pos.b) {
											targetX = x - 100;
											break search;
										}
									}
									// A free column becomes the target; if no column blocks,
									// targetX ends at the last column not beyond boardSize, and
									// stays 100 if boardSize is below 200.
									targetX = x;
									x += 100;
								}
								model.prepareMove();
								// Moves to a target beyond 300 take 500 ms, nearer ones 300 ms;
								// the 400 in the example above gets 500 ms.
								int duration = targetX > 300 ? 500 : 300;
								model.workspace.animateTo(targetX, pos.b, false, duration);
								return true;
							}
						}
						else {
							// Tapping any of the three switch types recomputes the circuit; other
							// elements, except Gnd, go to the activity's tap handler, and Gnd does
							// nothing.
							if (!model.type.toString().equals("Switched source") && !model.type.toString().equals("Switch SPST") && !model.type.toString().equals("Switch SPDT")) {
								if (!model.type.toString().equals("Gnd")) model.activity.handleElementTap();
							}
							else model.activity.updateCircuit();
							AppState.circuitManager.finishMove();
						}
					}
				}
			}
			else {
				// Normal mode: clears the old selection, ends any pending move and selects only
				// this element, then records the drag start for ACTION_MOVE.
				AppState.circuitManager.resetSelection();
				AppState.circuitManager.finishMove();
				model.select(true, false);
				AppState.circuitManager.selection = new ArrayList<>(AppState.circuitManager.selectedElements);
				model.copyPositionTo(model.startPosition);
				model.dragOffset.a = model.pointer.a;
				model.dragOffset.b = model.pointer.b;
			}
			return true;
		// Up handling applies only in Normal mode, or in Restricted mode during "Sliding wires";
		// every other release only performs the click.
		case MotionEvent.ACTION_UP:
			if (AppState.modeName.equals("Normal") || (AppState.modeName.equals("Restricted") && "Sliding wires".equals(model.activity.mode))) {
				// pendingTap stays set only when the release happens while an animation is
				// running; otherwise it is cleared at once and the release is handled here.
				model.pendingTap = true;
				if (!model.animating && !AppState.positionAnimating) {
					model.pendingTap = false;
					// With no selected element, or more than one, the release only returns the
					// circuit to mode 1.
					if (AppState.circuitManager.selection.size() != 1) AppState.circuitManager.mode = 1;
					else {
						ElementModel selected = (ElementModel) AppState.circuitManager.selection.get(0);
						// A release after a press with no drag (mode still 1) on a slidable
						// element turns the finger's offset into a slide of exactly one cell.
						if (AppState.modeName.equals("Restricted") && model.activity.mode.equals("Sliding wires") && ElementModel.isSlidable(selected)) {
							if (AppState.circuitManager.mode == 1) {
								// The minimum drag is one percent of the surface height, rounded
								// up; on a 1080 px surface it is 11.
								int minDiff = (int) Math.ceil(AppState.circuitManager.surface.getHeight()/100f);
								IntPoint dist = new IntPoint();
								model.pointerOffset.a = model.pointer.a;
								model.pointerOffset.b = model.pointer.b;
								IntPoint centerDistance = AppState.subtractPoints(model.pointerOffset,model.dragOffset);
								// The larger axis wins: a drag of (+40,-15) gives a step of
								// (100,0), and because 40 exceeds 11 a slide is attempted.
								if (Math.abs(centerDistance.a) > Math.abs(centerDistance.b)) { // Drag right or left
									dist.b = 0;
									if (centerDistance.a > 0) dist.a = 100;
									else dist.a = -100;
								}
								else { // Drag up or down
									dist.a = 0;
									if (centerDistance.b > 0) dist.b = 100;
									else dist.b = -100;
								}
								// Drags no longer than the minimum on either axis leave the
								// selection and mode unchanged.
								if (Math.abs(centerDistance.a) > minDiff || Math.abs(centerDistance.b) > minDiff) {
									boolean nextSpotOccupied = false;
									// top left corner
									IntPoint topLeft = new IntPoint();
									// bottom right corner
									IntPoint botRight = new IntPoint();
									// A slide may not move either corner below 0 or past boardSize
									// + 50 on either axis.
									int maxPos = AppState.boardSize + 50;
									selected.getCorners(topLeft, botRight);
									int x1 = topLeft.a + dist.a;
									int y1 = topLeft.b + dist.b;
									int x2 = botRight.a + dist.a;
									int y2 = botRight.b + dist.b;
									if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0 || x1 > maxPos || y1 > maxPos || x2 > maxPos || y2 > maxPos) nextSpotOccupied = true;
									// The blocked check runs only after the bounds check passes,
									// and either result cancels the slide.
									if (!nextSpotOccupied && ElementModel.isBlocked(selected,dist)) nextSpotOccupied = true;
									if (!nextSpotOccupied) {
										selected.prepareMove();
										final int slideToX = dist.a + selected.position.a;
										final int slideToY = dist.b + selected.position.b;
										// finish is true here, unlike the drag path in
										// ACTION_MOVE, which passes false.
										selected.workspace.animateTo(slideToX, slideToY, true, 100);
									}
									else {
										// An impossible slide drops the selection and returns to
										// mode 1, so the next press starts a new selection.
										AppState.circuitManager.mode = 1;
										AppState.circuitManager.selection.clear(); 							
									}
								}
							}
							else {
								// When the press did turn into a drag (mode not 1), the release
								// cancels the move and recomputes the circuit.
								selected.cancelMove();
								model.activity.updateCircuit();
								AppState.circuitManager.mode = 1;
								AppState.circuitManager.selection.clear();
							}
						}
						else {
							// Outside sliding, a release after a drag cancels the move in
							// progress, and a plain tap only clears the selection.
							if (AppState.circuitManager.mode == 4) { // Element was being moved
								selected.cancelMove();
								AppState.circuitManager.mode = 1;
								AppState.circuitManager.selection.clear(); 
							}
							else AppState.circuitManager.selection.clear(); // Just unselect 
						}
					}
				}
			}
			// Calls View's click handling so click listeners and accessibility events still fire
			// for touch releases.
			super.performClick();
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			if (AppState.modeName.equals("Normal") || (AppState.modeName.equals("Restricted") && "Sliding wires".equals(model.activity.mode))) {
				// Drags act only with exactly one selected element, no animation running and
				// circuit mode 1 or 4.
				if (!model.animating && !AppState.positionAnimating && (AppState.circuitManager.mode == 1 || AppState.circuitManager.mode == 4) && AppState.circuitManager.selection.size() == 1) {
					ElementModel selected = (ElementModel) AppState.circuitManager.selection.get(0);
					final IntPoint newPosition = model.newPosition;
					model.copyPositionTo(newPosition);
					model.pointerOffset.a = model.pointer.a;
					model.pointerOffset.b = model.pointer.b;
					IntPoint centerDistance = AppState.subtractPoints(model.pointerOffset,model.dragOffset); // Distance from the original drag point to current finger position
					// The new position is the current one moved by that distance in whole grid cells.
					newPosition.a += AppState.gridPixels * Math.round((float) centerDistance.a / AppState.gridPixels);
					// The offset is rounded to whole grid cells on each axis; with gridPixels 100
					// a drag of (+140,-30) moves newPosition by (+100,0).
					newPosition.b += AppState.gridPixels * Math.round((float) centerDistance.b / AppState.gridPixels);
					// distance is the snapped move since the last accepted step, because
					// startPosition moves forward each time a step is accepted.
					IntPoint distance = AppState.subtractPoints(newPosition,model.startPosition);
					// A step starts only after the raw finger offset passes half a grid cell on
					// one axis, which keeps small jitter from moving the element.
					int moveThreshold = AppState.gridPixels/2;
					if (Math.abs(centerDistance.a) > moveThreshold || Math.abs(centerDistance.b) > moveThreshold) {
						if (distance.a != 0 || distance.b != 0) {					
							int maxPos = AppState.gridLimit;
							if (AppState.modeName.equals("Restricted") && model.activity.mode.equals("Sliding wires")) {
								// In sliding mode, elements that cannot slide, or whose path is
								// blocked, ignore the drag, and the board limit becomes boardSize
								// + 50 instead of gridLimit.
								if (!ElementModel.isSlidable(selected) || ElementModel.isBlocked(selected,distance)) return true;
								maxPos = AppState.boardSize + 50;
							}
							// The first accepted step switches to mode 4 and prepares the move
							// once; later steps in the same drag skip this.
							if (AppState.circuitManager.mode == 1) {
								AppState.circuitManager.mode = 4; // Element is being moved
								selected.prepareMove();
							}
							IntPoint topLeft = new IntPoint();
							IntPoint botRight = new IntPoint();
							IntPoint newTopLeft = new IntPoint();

							// The corners are shifted by distance and must all stay within 0 and
							// maxPos, otherwise the step is dropped and the drag origin stays put.
							selected.getCorners(topLeft, botRight); // Get corners of the selected part
							int x1 = topLeft.a + distance.a;
							int y1 = topLeft.b + distance.b;
							int x2 = botRight.a + distance.a;
							int y2 = botRight.b + distance.b;
							if (x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0 && x1 <= maxPos && y1 <= maxPos && x2 <= maxPos && y2 <= maxPos) {
								// Moving the drag origin to the current pointer makes the next
								// distance count only new finger movement, so steps are not
								// applied twice.
								model.dragOffset.a = model.pointerOffset.a;
								model.dragOffset.b = model.pointerOffset.b;
								model.startPosition.a = newPosition.a;
								model.startPosition.b = newPosition.b;
								newTopLeft.a = distance.a + selected.position.a;
								newTopLeft.b = distance.b + selected.position.b;
								
								// Sliding mode animates each step for 100 ms, and Normal mode
								// places the element at once.
								if (AppState.modeName.equals("Restricted") && model.activity.mode.equals("Sliding wires")) selected.workspace.animateTo(newTopLeft.a, newTopLeft.b, false, 100);
								else selected.moveTo(newTopLeft);
								
							}
						}
					}
				}
			}
			return true;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		}
		return true;
		
	}

	/**
	 * Overridden so the click handling called from onTouchEvent always reports the click as
	 * handled.
	 */
	@Override
	public final boolean performClick() {
		super.performClick();
		return true;
	}

	/**
	 * Animator setter for x: truncates to int, shifts every visible part's bounds by the change
	 * from the old position, then stores the new position and refreshes layout, bounds, wires if
	 * powered, and area. For example, moving from x 200 to 250.7 gives dx 50, so part bounds
	 * {200,0,300,100} become {250,0,350,100}.
	 */
	public void setHorizontal(float x) {
		int xVal = (int) x;
		int yVal = model.position.b;
		if (xVal < 0 || yVal < 0) {
			AppState.circuitManager.logError("Elem", "Wrong position in setHorizontalOut()");
		}
		else {
			for (CircuitPart p : model.parts) {
				if (p.isVisibleInView()) {
					int[] bnds = p.bounds;
					// The delta is taken before model.position is updated, which is why the
					// position assignment has to come after the loop.
					int dx = xVal - model.position.a;
					int dy = yVal - model.position.b;
					p.setBounds(bnds[0] + dx, bnds[1] + dy, bnds[2] + dx, bnds[3] + dy);
					
				}
			}
			// Negative coordinates are logged and skip this update, but the view is still
			// invalidated below.
			model.position.a = xVal;
			model.position.b = yVal;
			// Layout and bounds are refreshed before wires and area, so those later steps see the
			// new geometry.
			model.updateLayout();
			model.updateBounds();
			if (model.isPowered()) model.updateWires();
			model.updateArea();
		}
		this.invalidate();
	}

	/**
	 * Animator setter for y, the same as setHorizontal except that the x coordinate is kept and
	 * only y moves; it also invalidates the element's workspace view after a valid update.
	 */
	public void setVertical(float y) {
		int xVal = model.position.a;
		int yVal = (int) y;
		if (xVal < 0 || yVal < 0) {
			AppState.circuitManager.logError("Elem", "Wrong position in setVerticalOut()");
		}
		else {
			for (CircuitPart p : model.parts) {
				if (p.isVisibleInView()) {
					int[] bnds = p.bounds;
					int dx = xVal - model.position.a;
					int dy = yVal - model.position.b;
					p.setBounds(bnds[0] + dx, bnds[1] + dy, bnds[2] + dx, bnds[3] + dy);
				}
			}
			model.position.a = xVal;
			model.position.b = yVal;
			model.updateLayout();
			model.updateBounds();
			if (model.isPowered()) model.updateWires();
			model.updateArea();
			model.workspace.invalidate();
		}
		this.invalidate();
	}
}
