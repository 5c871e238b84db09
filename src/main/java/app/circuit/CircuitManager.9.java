package app.circuit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import java.util.HashMap;
import java.util.List;

public class CircuitManager
{
	public List<CircuitElement> circuitElements;
	public List<CircuitElement> wires;
	public List<CircuitElement> selectedObjects;
	public List<CircuitElement> deletedElements;

	public HashMap<GridPoint, BoardView> pinViews;

	public ClipboardElement clipboardElement;

	public Paint linePaint, wirePaint, wirePaint2, selectPaint;
	public BoardLayout layout;

	public ElementView background;
	public CircleView overlay;
	public BoardView boardView;

	public class ElementView extends View
	{	
		public Paint paint;

		public ElementView(Context context)
		{
			super(context);

			paint = new Paint();
			paint.setColor(Glob.elementColor);
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			float x = 0;
			float y = 0;

			canvas.drawRect(x, y, x, y, paint);
		}
	}

	public enum Destination
	{
		TO_LIBRARY,
		TO_CIRCUIT		
	}

	public enum PageState
	{
		PAGE_IDLE,
		PAGE_SELECTION,
		PAGE_WIRE,
		PAGE_DRAG_START,
		PAGE_DRAG,
		PAGE_DRAG_SUB
	}

	/**
	 * Both flags are passed to every element. If resetSensors is false, all wires are cleared; if
	 * resetBattery is false, the clipboard is dropped. Status is updated before the simulation,
	 * which runs only in "Normal" mode, and the redraw comes after it.
	 */
	public void refresh(boolean resetSensors, boolean resetBattery)
	{
		for (CircuitElement element : circuitElements)
			element.setActive(resetSensors, resetBattery);

		if (!resetSensors)
			wires.clear();

		if (!resetBattery && clipboardElement != null)
			clipboardElement = null;

		Glob.activity.updateStatus();

		if (Glob.simulationMode.equals("Normal"))
			Glob.activity.simulate();

		Glob.activity.redraw();
	}

	/**
	 * Tries routes between cross.pointA and pointD. With clearCenter, a single L corner is scored,
	 * and swap puts the vertical leg first. Otherwise a Z route is tried, its middle leg scanned
	 * in grid steps between A and D starting near halfway.
	 */
	public void adjustRouteSegments(Bounds cross, boolean swap, boolean clearCenter)
	{
		int gridGap;

		gridGap = Glob.gridGap;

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
	public void adjustRouteSegment(Bounds cross, boolean swap)
	{
		int minPixels, gridGap;

		minPixels = Glob.minPixels;
		gridGap = Glob.gridGap;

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
	 * count is compared first, then yOffset, extra and xOffset. Each later score is only a
	 * tie-break when the earlier ones are not worse.
	 */
	public void optimizeRoute(Bounds cross, int mode)
	{
		// A stored route with every score at zero cannot be beaten, so no candidate is evaluated.
		if (cross.xOffset == 0 && cross.yOffset == 0 && cross.zOffset == 0 && cross.extra == 0)
			return;

		// Created once outside the loop, so the overlap scores add up over all segments of the
		// candidate.
		Bounds newCross = new Bounds();
		int newX1, newY1;
		int newX2, newY2;
		int newElements = 0;

		for (int m = 0; m < mode; m++)
		{
			if (m == 0 && mode == 1)
			{
				newX1 = cross.pointA.gridX;
				newY1 = cross.pointA.gridY;
				newX2 = cross.pointD.gridX;
				newY2 = cross.pointD.gridY;
			}
			else if (m == 0 && (mode == 2 || mode == 3))
			{
				newX1 = cross.pointA.gridX;
				newY1 = cross.pointA.gridY;
				newX2 = cross.pointE.gridX;
				newY2 = cross.pointE.gridY;
			}
			else if (m == 1 && mode == 2)
			{
				newX1 = cross.pointE.gridX;
				newY1 = cross.pointE.gridY;
				newX2 = cross.pointD.gridX;
				newY2 = cross.pointD.gridY;
			}
			else if (m == 1 && mode == 3)
			{
				newX1 = cross.pointE.gridX;
				newY1 = cross.pointE.gridY;
				newX2 = cross.pointF.gridX;
				newY2 = cross.pointF.gridY;
			}
			else
			{
				newX1 = cross.pointF.gridX;
				newY1 = cross.pointF.gridY;
				newX2 = cross.pointD.gridX;
				newY2 = cross.pointD.gridY;
			}

			newCross.pointE.gridX = newX1;
			newCross.pointE.gridY = newY1;
			newCross.pointF.gridX = newX2;
			newCross.pointF.gridY = newY2;

			for (CircuitElement element : circuitElements)
			{
				// Pictures, text elements and untyped elements do not block a wire, but their pins
				// are still counted below.
				if (!(element.getType() == null ||
						element.getType().equals("Picture") ||
						element.getType().equals("Textbox") ||
						element.getType().equals("Advanced text")))
				{
					element.accumulateOverlap(newCross, true);
				}

				// Only a horizontal or vertical segment can hit a pin; a diagonal one counts none.
				// A pin at corner E or F is counted by both segments meeting there, while pins at
				// A and D are never counted.
				for (int pin = 0; pin < element.pinCount; pin++)
				{
					int pinX = element.getPinX(pin);
					int pinY = element.getPinPosY2(pin);

					// count pins lying on the segment; which segment ends are included depends on the segment's position in the route
					if (m == 0 && mode == 1)
					{
						if (((newX1 == newX2) && (pinX == newX1) && ((pinY > newY1) && (pinY < newY2) || (pinY < newY1) && (pinY > newY2))) ||
								((newY1 == newY2) && (pinY == newY1) && ((pinX > newX1) && (pinX < newX2) || (pinX < newX1) && (pinX > newX2))))
						{
							newElements++;
						}
					}
					else if (m == 0 && (mode == 2 || mode == 3))
					{
						if (((newX1 == newX2) && (pinX == newX1) && ((pinY > newY1) && (pinY <= newY2) || (pinY < newY1) && (pinY >= newY2))) ||
								((newY1 == newY2) && (pinY == newY1) && ((pinX > newX1) && (pinX <= newX2) || (pinX < newX1) && (pinX >= newX2))))
						{
							newElements++;
						}
					}
					else if (m == 1 && mode == 3)
					{
						if (((newX1 == newX2) && (pinX == newX1) && ((pinY >= newY1) && (pinY <= newY2) || (pinY <= newY1) && (pinY >= newY2))) ||
								((newY1 == newY2) && (pinY == newY1) && ((pinX >= newX1) && (pinX <= newX2) || (pinX <= newX1) && (pinX >= newX2))))
						{
							newElements++;
						}
					}
					else
					{
						if (((newX1 == newX2) && (pinX == newX1) && ((pinY >= newY1) && (pinY < newY2) || (pinY <= newY1) && (pinY > newY2))) ||
								((newY1 == newY2) && (pinY == newY1) && ((pinX >= newX1) && (pinX < newX2) || (pinX <= newX1) && (pinX > newX2))))
						{
							newElements++;
						}
					}
				}
			}
		}

		// The empty branches mean accept and the final else rejects. Equal scores are rejected, so
		// the first of equally good candidates stays.
		if (newElements < cross.zOffset)
		{
		}
		else if (newCross.yOffset < cross.yOffset && newElements <= cross.zOffset)
		{
		}
		else if (newCross.extra < cross.extra && newElements <= cross.zOffset && newCross.yOffset <= cross.yOffset)
		{
		}
		else if (newCross.xOffset < cross.xOffset && newElements <= cross.zOffset && newCross.yOffset <= cross.yOffset && newCross.extra <= cross.extra)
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

		cross.xOffset = newCross.xOffset;
		cross.yOffset = newCross.yOffset;
		cross.extra = newCross.extra;
		cross.zOffset = newElements;
		// Records how many segments the kept route has; routeWire returns this value.
		cross.scale = mode;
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

		gridGap = Glob.gridGap;

		Bounds cross = new Bounds();

		// Pin probing only steers the order of L and Z routes, so a straight wire skips it.
		if ((start.gridY != finish.gridY) && (start.gridX != finish.gridX))
		{
			for (CircuitElement element: circuitElements)
			{
				for (pin = 0; pin < element.pinCount; pin++)
				{
					int pinX = element.getPinX(pin);
					int pinY = element.getPinPosY2(pin);

					if (pinX == start.gridX && pinY == start.gridY)
					{
						// Reset before each probe so each pin's overlap is judged on its own.
						cross.xOffset = 0;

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

							element.accumulateOverlap(cross, false);

							// A good horizontal pin is one whose first grid step toward finish
							// overlaps nothing.
							if (cross.xOffset > 0)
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

							element.accumulateOverlap(cross, false);

							if (cross.xOffset > 0)
								verticPinsBad++;
						}
					}
				}
			}
		}

		if (Glob.debug)
		{
			Glob.activity.log("Circuit", "horizPinsGood = " + horizPinsGood);
			Glob.activity.log("Circuit", "horizPinsBad = " + horizPinsBad);
			Glob.activity.log("Circuit", "verticPinsBad = " + verticPinsBad);
		}

		// Worst possible scores, so the first candidate tried is always accepted. This also keeps
		// optimizeRoute's early return from firing.
		cross.xOffset = cross.yOffset = cross.zOffset = cross.extra = Integer.MAX_VALUE;
		cross.scale = 3;

		cross.pointA.gridX = start.gridX;
		cross.pointA.gridY = start.gridY;
		cross.pointD.gridX = finish.gridX;
		cross.pointD.gridY = finish.gridY;

		if ((start.gridY == finish.gridY) || (start.gridX == finish.gridX))
		{
			int minPixels;

			minPixels = Glob.minPixels;
			gridGap = Glob.gridGap;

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
			adjustRouteSegments(cross, false, true);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegments(cross, true, true);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegments(cross, false, false);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegments(cross, true, false);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegment(cross, false);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegment(cross, true);
		}
		else
		{
			// Otherwise the vertical-first L route leads.
			adjustRouteSegments(cross, true, true);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegments(cross, false, true);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegments(cross, true, false);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegments(cross, false, false);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegment(cross, true);

			if ((cross.xOffset > 0) || (cross.yOffset > 0) || (cross.zOffset > 0) || (cross.extra > 0))
				adjustRouteSegment(cross, false);
		}

		if (Glob.debug)
		{
			Glob.activity.log("Circuit", "cross.result = " + cross.xOffset);
			Glob.activity.log("Circuit", "cross.elems = " + cross.yOffset);
			Glob.activity.log("Circuit", "cross.pins = " + cross.zOffset);
			Glob.activity.log("Circuit", "cross.subs = " + cross.extra);
		}

		output1.gridX = cross.pointB.gridX;
		output1.gridY = cross.pointB.gridY;

		output2.gridX = cross.pointC.gridX;
		output2.gridY = cross.pointC.gridY;

		return cross.scale;
	}
}
