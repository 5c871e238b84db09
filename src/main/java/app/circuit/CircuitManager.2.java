package app.circuit;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CircuitManager {

	public enum Destination {
		TO_LIBRARY,
		TO_CIRCUIT
	}

	public MainActivity activity;
	public ComponentView alternateSettings;
	public List<ComponentView> components;
	public List<CircuitElement> wires;
	public List<CircuitElement> wires2;
	public List<CircuitElement> circuitElements;
	public List<CircuitElement> elements;
	public BoardLayout layout;
	public CanvasView canvasView;
	public ElementView background;
	public ComponentView clipboardElement;
	public CircuitPanel circuitPanel;
	public int mode;

	public boolean dirty;
	public Paint gridPaint;
	public Paint linePaint2;
	public Paint fillPaint2;
	public Paint wirePaint;
	public Paint wirePaint2;
	public Paint selectPaint;

	public StringBuffer fileName;
	public StringBuffer directoryPath;

	public String circuitName;
	public ComponentView firstComponent;

	public FirebaseAnalytics analytics;
	public StringBuffer textBuffer;

	public CircleView overlay;
	public float sweepStart;
	public int gridHeight;

	public float offsetX;
	public float offsetY;
	public HashMap<GridPoint, PinView> pinViews;

	public List<CircuitElement> deletedElements;

	public class ElementView extends View {
		public Paint paint;

		public ElementView(Context context) {
			super(context);
			paint = new Paint();
			paint.setColor(Glob.backgroundColor);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawRect(0, 0, 0, 0, paint);
		}
	}

	public boolean simulateAndPlot2() {

		// stop the simulation when it runs too long or its output grows too large
		if (Glob.simulationTicks > 0) {
			// The limits are checked every 30 ticks: over 4000 ticks, a raw file above 400000000
			// bytes, or under 30000000 bytes of free space.
			Glob.simulationTicks = Glob.simulationTicks + 1;
			if (Glob.simulationTicks % 30 == 0) {
				File netListFile = new File(activity.getFilesDir(), Glob.rawFileName);
				long availableSpace = activity.getFilesDir().getFreeSpace();
				if (Glob.simulationTicks > 4000 || netListFile.length() > 400000000L || availableSpace < 30000000L) {
					Process process = Glob.simulationProcess;
					if (process != null) process.destroy();
					if (Glob.simulationTicks > 4000) {
						Glob.errorMessage = activity.getResources().getString(R.string.Timeout_exceeded);
					} else {
						// The raw file is removed only for the size or space limit. A timeout
						// keeps it.
						if (netListFile.exists()) netListFile.delete();
						Glob.errorMessage = activity.getResources().getString(R.string.Maximum_file_size_exceeded);
					}

					// -1 keeps the limit check off until simulationTicks is set positive again.
					Glob.simulationTicks = -1;
					Glob.simulating = false;
					Glob.showError = true;
					return true;
				}
			}
		}

		if (Glob.simulating && Glob.stepReady) {
			int[] digitsInts = new int[2];
			// Cleared at once so that later calls do nothing until this step sets stepReady back.
			Glob.stepReady = false;

			Glob.stepCounter = Glob.stepCounter + 1;

			ComponentView main = Glob.componentLibrary.find("Main");

			/* check that all components are real if there is DC or Transient */
			for (ComponentView componentView : components) {
				String numberMode = componentView.getNumberType().toString();
				if (!numberMode.equals("Real") && (main.getAnalysisType().toString().equals("DC")
						|| main.getAnalysisType().toString().equals("Transient"))) {

					writeLog("Circuit", "Error of number type in simulateAndPlot()");

					Glob.errorMessage = activity.getResources()
							.getString(R.string.In_DC_and_Transient_analyses_the_numbers_should_be_Real);

					Glob.simulating = false;
					Glob.showError = true;
					return true;
				}
			}

			// A new run starts only after the previous one finished, its plot was drawn, and
			// either its results were processed or a reset is pending.
			if ((Glob.resetPending || Glob.resultsProcessed) && Glob.plotDone && Glob.simulationFinished) {
				if (Glob.resetPending) {
					Glob.savedData = null;
					if (!Glob.stopping && !Glob.restartRequired) {

						// In append mode the current plot is kept as savedData. Vsin and Vpulse
						// sources get back the offset and start time stored after the previous
						// run.
						if ((Glob.appendSweeps || main != null && main.getAppendSweep().toString().equals("yes"))
								&& Glob.iterative) {
							if (Glob.plotData != null) {
								Glob.savedData = new SweepData(Glob.plotData.signalCount, Glob.plotData.pointCount);

								for (int i = 0; i < Glob.plotData.signalCount; i++) {
									Glob.savedData.expressions[i] = Glob.plotData.expressions[i];
									Glob.savedData.names[i] = Glob.plotData.names[i];
									Glob.savedData.realValues[i] = copyArray(Glob.plotData.realValues[i]);
									Glob.savedData.imagValues[i] = copyArray(Glob.plotData.imagValues[i]);
								}

								for (CircuitElement circuitElement : circuitElements) {
									if (circuitElement != null && (circuitElement.getType().equals("Vsin")
											|| circuitElement.getType().equals("Vpulse"))) {
										circuitElement.setOffset(circuitElement.getSavedOffset());
										circuitElement.setStartTime(circuitElement.getSavedStartTime());
									}
								}
							}
						}

						if (Glob.currentData != null) {
							Glob.startValue = Glob.currentData.realValues[0][0];
						} else {
							float[][] values = Glob.plotData.realValues;
							Glob.startValue = values[0][values[0].length - 1];
						}
					} else {
						Glob.plotData = null;
						Glob.restartRequired = false;
					}

					Glob.rawData = null;
					Glob.currentData = null;
					Glob.resetPending = false;

					// The applied flags snapshot which pending change and reset existed when this
					// run started, so only those are cleared once its results are read; a change
					// requested during the run stays pending for the next one.
					if (Glob.pendingChange) Glob.pendingChangeApplied = true;
					else Glob.pendingChangeApplied = false;

					if (Glob.pendingReset) Glob.pendingResetApplied = true;
					else Glob.pendingResetApplied = false;
				}

				// process the given circuit
				Glob.resultsProcessed = false;
				Glob.plotDone = false;
				Glob.simulationFinished = false;
				runSimulation();
			}

			// read the results of the finished simulation
			if (Glob.simulationFinished && Glob.currentData == null) {
				// Only the requests captured when this run started are cleared here. With
				// resetOnApply, a consumed reset also schedules a reset before the next run.
				if (Glob.pendingChangeApplied) Glob.pendingChange = false;
				if (Glob.pendingResetApplied) {
					Glob.pendingReset = false;
					if (Glob.resetOnApply) Glob.resetPending = true;
				}

				SweepData netList = loadRawFile(Glob.rawFileName);
				Glob.rawData = netList;
				if (netList == null) {
					Glob.errorMessage = Glob.loadError.toString();
					Glob.simulating = false;
					Glob.showError = true;
					return true;
				}
				Glob.currentData = addVoltageDifferences(netList);

				// The overall min and max only widen across runs, while the voltageMin to phaseMax
				// fields take the latest run's values.
				if (Glob.plotData != null) {
					Glob.plotData.minVoltage = Math.min(Glob.plotData.minVoltage, Glob.currentData.minVoltage);
					Glob.plotData.minCurrent = Math.min(Glob.plotData.minCurrent, Glob.currentData.minCurrent);
					Glob.plotData.minPhase = Math.min(Glob.plotData.minPhase, Glob.currentData.minPhase);
					Glob.plotData.maxVoltage = Math.max(Glob.plotData.maxVoltage, Glob.currentData.maxVoltage);
					Glob.plotData.maxCurrent = Math.max(Glob.plotData.maxCurrent, Glob.currentData.maxCurrent);
					Glob.plotData.maxPhase = Math.max(Glob.plotData.maxPhase, Glob.currentData.maxPhase);

					Glob.plotData.voltageMin = Glob.currentData.voltageMin;
					Glob.plotData.currentMin = Glob.currentData.currentMin;
					Glob.plotData.phaseMin = Glob.currentData.phaseMin;
					Glob.plotData.voltageMax = Glob.currentData.voltageMax;
					Glob.plotData.currentMax = Glob.currentData.currentMax;
					Glob.plotData.phaseMax = Glob.currentData.phaseMax;
				}

				Glob.savedData = null;

				if ((Glob.appendSweeps || main != null && main.getAppendSweep().toString().equals("yes"))
						&& Glob.iterative && !Glob.stopping) {
					// shift the new x values so that they continue after the last plotted point
					if (Glob.plotData != null && Glob.currentData != null) {
						// In append mode the new run's x values are offset by the last plotted x.
						// For example, a plot ending at 2.0 and a run spanning 0 to 1 continue as
						// 2.0 to 3.0.
						for (int i = 0; i < Glob.currentData.realValues[0].length; i++)
							Glob.currentData.realValues[0][i] = Glob.currentData.realValues[0][i]
									+ Glob.plotData.realValues[0][Glob.plotData.realValues[0].length - 1];
					}

					if (Glob.currentData != null) {
						sweepStart = Glob.currentData.realValues[0][0];
						if (Glob.plotData == null) {
							ComponentView mainComponent = Glob.componentLibrary.find("Main");
							if (mainComponent != null) {
								sweepStart = mainComponent.getContinuous().toString().equals("yes") && Glob.useElapsedTime ? 0.0F
										: Glob.parseFloatSafe(mainComponent.getStartValue().toString());
							}
						}
						// When a plot already exists, the first sample of every signal is dropped
						// before joining. After the shift, a run starting at x = 0 would otherwise
						// repeat the last plotted x.
						if (Glob.plotData != null) {
							for (int i = 0; i < Glob.currentData.signalCount; i++) {
								if (Glob.currentData.realValues[i].length >= 1) {
									Glob.currentData.realValues[i] = dropFirst(Glob.currentData.realValues[i]);
									Glob.currentData.imagValues[i] = dropFirst(Glob.currentData.imagValues[i]);
									Glob.currentData.magValues[i] = dropFirst(Glob.currentData.magValues[i]);
									Glob.currentData.phaseValues[i] = dropFirst(Glob.currentData.phaseValues[i]);
								}
							}
						}
					}

					// savedData holds the shifted and trimmed results for a later reset.
					if (Glob.currentData != null) {
						Glob.savedData = new SweepData(Glob.currentData.signalCount, Glob.currentData.pointCount);
						for (int i = 0; i < Glob.currentData.signalCount; i++) {
							Glob.savedData.expressions[i] = Glob.currentData.expressions[i];
							Glob.savedData.names[i] = Glob.currentData.names[i];
							Glob.savedData.realValues[i] = copyArray(Glob.currentData.realValues[i]);
							Glob.savedData.imagValues[i] = copyArray(Glob.currentData.imagValues[i]);
						}
					}

					for (CircuitElement circuitElement : circuitElements) {
						if (circuitElement != null && (circuitElement.getType().equals("Vsin")
								|| circuitElement.getType().equals("Vpulse"))) {
							// The source offsets and start times are stored for restoring at the
							// next reset.
							circuitElement.setSavedOffset(circuitElement.getOffset());
							circuitElement.setSavedStartTime(circuitElement.getStartTime());
						}
					}
				}

				Glob.rawData = null;
				Glob.resultsProcessed = true;
			}

			if (Glob.iterative) {
				// stepCounter is incremented on entry and reset to 1 below, so after a reset one
				// sweep point is plotted every stepsPerPoint calls. For example, with
				// stepsPerPoint 3, calls at counters 2 and 3 return early and the call at 4 plots.
				if (Glob.stepCounter <= Glob.stepsPerPoint) {
					Glob.stepReady = true;

					/* run netlist again */
					return true;
				}

				// start next sweep point
				Glob.stepCounter = 1;
				// animationPhase cycles 1, 2, 3, 4, 1.
				int phase = Glob.animationPhase;
				if (phase > 3) Glob.animationPhase = 1;
				else Glob.animationPhase = phase + 1;
			}

			if (Glob.currentData != null) {
				if (Glob.plotData == null) {
					// The plot starts empty and takes only names and ranges from the first
					// results; points arrive through the moving loop below.
					Glob.plotData = new SweepData(Glob.currentData.signalCount, 0);
					for (int i = 0; i < Glob.currentData.signalCount; i++) {
						Glob.plotData.expressions[i] = Glob.currentData.expressions[i];
						Glob.plotData.names[i] = Glob.currentData.names[i];
					}

					// index holds the point count of the first run and is used from then on as the
					// width of the sliding plot window.
					Glob.plotData.index = Glob.currentData.pointCount;

					Glob.plotData.initialMinReal = Glob.currentData.minReal;
					Glob.plotData.initialMaxReal = Glob.currentData.maxReal;

					Glob.plotData.minVoltage = Glob.currentData.minVoltage;
					Glob.plotData.minCurrent = Glob.currentData.minCurrent;
					Glob.plotData.minPhase = Glob.currentData.minPhase;
					Glob.plotData.maxVoltage = Glob.currentData.maxVoltage;
					Glob.plotData.maxCurrent = Glob.currentData.maxCurrent;
					Glob.plotData.maxPhase = Glob.currentData.maxPhase;

					Glob.plotData.voltageMin = Glob.currentData.voltageMin;
					Glob.plotData.currentMin = Glob.currentData.currentMin;
					Glob.plotData.phaseMin = Glob.currentData.phaseMin;
					Glob.plotData.voltageMax = Glob.currentData.voltageMax;
					Glob.plotData.currentMax = Glob.currentData.currentMax;
					Glob.plotData.phaseMax = Glob.currentData.phaseMax;
				}

				if (Glob.iterative) {
					int redo;
					// Fast forward moves about one fiftieth of the window per call, never fewer
					// than one point. For example, index 200 gives 4 points and index 60 gives
					// round(1.2) = 1.
					if (!Glob.fastForward) {
						redo = 1;
					} else {
						double pointsKept = Glob.plotData.index;
						redo = Math.max(1, (int) Math.round(pointsKept / 50.0));
					}

					/* move the new points from the current results to the plot data */
					for (int i = 0; i < redo && Glob.currentData.realValues[0].length >= 1; i++) {
						for (int j = 0; j < Glob.currentData.signalCount; j++) {
							Glob.plotData.realValues[j] = appendSample(Glob.currentData.realValues[j], Glob.plotData.realValues[j]);
							Glob.plotData.imagValues[j] = appendSample(Glob.currentData.imagValues[j], Glob.plotData.imagValues[j]);
							Glob.plotData.magValues[j] = appendSample(Glob.currentData.magValues[j], Glob.plotData.magValues[j]);
							Glob.plotData.phaseValues[j] = appendSample(Glob.currentData.phaseValues[j], Glob.plotData.phaseValues[j]);

							// Once a signal holds more than index points, its oldest point is
							// dropped unless extra points are being kept for trimming later.
							if (Glob.plotData.realValues[j].length > Glob.plotData.index && !Glob.keepExtraPoints) {
								Glob.plotData.realValues[j] = dropFirst(Glob.plotData.realValues[j]);
								Glob.plotData.imagValues[j] = dropFirst(Glob.plotData.imagValues[j]);
								Glob.plotData.magValues[j] = dropFirst(Glob.plotData.magValues[j]);
								Glob.plotData.phaseValues[j] = dropFirst(Glob.plotData.phaseValues[j]);
							}

							// remove the point used
							if (Glob.currentData.realValues[j].length >= 1) {
								Glob.currentData.realValues[j] = dropFirst(Glob.currentData.realValues[j]);
								Glob.currentData.imagValues[j] = dropFirst(Glob.currentData.imagValues[j]);
								Glob.currentData.magValues[j] = dropFirst(Glob.currentData.magValues[j]);
								Glob.currentData.phaseValues[j] = dropFirst(Glob.currentData.phaseValues[j]);
							}
						}
					}

					// When extra points are kept, the window is stop minus start wide and ends at
					// the last x.
					if (Glob.keepExtraPoints) {
						ComponentView main2 = Glob.componentLibrary.find("Main");
						if (main2 != null) {
							float x0 = Glob.parseFloatSafe(main2.getStartValue().toString());
							float x1 = Glob.parseFloatSafe(main2.getStopValue().toString());
							Glob.plotData.minReal = (Glob.plotData.maxReal = Glob.plotData.realValues[0][Glob.plotData.realValues[0].length - 1])
									- (x1 - x0);
						}
					} else if (Glob.plotData.realValues[0].length >= Glob.plotData.index) {
						Glob.plotData.minReal = Glob.plotData.realValues[0][0];
						Glob.plotData.maxReal = Glob.plotData.realValues[0][Glob.plotData.realValues[0].length - 1];

						if ((Glob.appendSweeps || main != null && main.getAppendSweep().toString().equals("yes"))
								&& Glob.iterative && !Glob.stopping) {
							ComponentView main2 = Glob.componentLibrary.find("Main");
							if (main2 != null) {
								float x0, x1;
								if (main2.getContinuous().toString().equals("yes") && Glob.useElapsedTime) {
									x1 = Glob.elapsedTime;
									x0 = 0.0F;
								} else {
									x0 = Glob.parseFloatSafe(main2.getStartValue().toString());
									x1 = Glob.parseFloatSafe(main2.getStopValue().toString());
								}
								Glob.plotData.minReal = (Glob.plotData.maxReal = Glob.plotData.realValues[0][Glob.plotData.realValues[0].length - 1])
										- (x1 - x0);
							}
						}
					} else if (main.getAnalysisType().toString().equals("AC")
							&& (main.getSweepType().toString().equals("DEC") || main.getSweepType().toString().equals("OCT"))) {
						// logarithmic sweep: keep the ratio of the initial range
						Glob.plotData.minReal = (Glob.plotData.maxReal = Glob.plotData.realValues[0][Glob.plotData.realValues[0].length - 1])
								/ (Glob.plotData.initialMaxReal / Glob.plotData.initialMinReal);
					} else {
						// For a linear sweep the window keeps the first run's width. For example,
						// an initial 0 to 1 with last x 1.5 gives 0.5 to 1.5.
						Glob.plotData.minReal = (Glob.plotData.maxReal = Glob.plotData.realValues[0][Glob.plotData.realValues[0].length - 1])
								- (Glob.plotData.initialMaxReal - Glob.plotData.initialMinReal);
					}

					// all points of the current results were used
					if (Glob.currentData.realValues[0].length == 0) {
						if (Glob.stopping) Glob.simulating = false;
						else {
							Glob.plotData.minVoltage = Glob.currentData.minVoltage;
							Glob.plotData.minCurrent = Glob.currentData.minCurrent;
							Glob.plotData.minPhase = Glob.currentData.minPhase;
							Glob.plotData.maxVoltage = Glob.currentData.maxVoltage;
							Glob.plotData.maxCurrent = Glob.currentData.maxCurrent;
							Glob.plotData.maxPhase = Glob.currentData.maxPhase;

							if (Glob.keepExtraPoints) {
								int length = Glob.plotData.realValues[0].length;
								int pointsKept = Glob.plotData.index;
								if (length > pointsKept) {
									int extraPoints = Glob.plotData.realValues[0].length - pointsKept;
									for (int i = 0; i < extraPoints; i++) {
										for (int j = 0; j < Glob.currentData.signalCount; j++) {
											if (Glob.plotData.realValues[j].length > Glob.plotData.index) {
												Glob.plotData.realValues[j] = dropFirst(Glob.plotData.realValues[j]);
												Glob.plotData.imagValues[j] = dropFirst(Glob.plotData.imagValues[j]);
												Glob.plotData.magValues[j] = dropFirst(Glob.plotData.magValues[j]);
												Glob.plotData.phaseValues[j] = dropFirst(Glob.plotData.phaseValues[j]);
											}
										}
									}
								}
							}
							Glob.keepExtraPoints = false;
							Glob.currentData = null;
						}
					}
				} else {
					/* In the case of not iterative analyses */
					for (int i = 0; i < Glob.currentData.signalCount; i++) {
						Glob.plotData.realValues[i] = copyArray(Glob.currentData.realValues[i]);
						Glob.plotData.imagValues[i] = copyArray(Glob.currentData.imagValues[i]);
						Glob.plotData.magValues[i] = copyArray(Glob.currentData.magValues[i]);
						Glob.plotData.phaseValues[i] = copyArray(Glob.currentData.phaseValues[i]);
					}

					Glob.plotData.pointCount = Glob.plotData.realValues[0].length;
					if (Glob.firstPoint == Glob.lastPoint) {
						Glob.plotData.computeRanges(false, true);
					} else {
						Glob.plotData.computeRanges(true, true);
					}
				}
				Glob.plotData.pointCount = Glob.plotData.realValues[0].length;
			} else if (Glob.plotData == null) {
				Glob.stepReady = true;

				/* run again */
				return true;
			}

			if (Glob.plotVisible && !drawPlot2()) {
				writeLog("Circuit", "Error of drawPlot() in simulateAndPlot()");
				Glob.simulating = false;
				Glob.showError = true;
				return true;
			}

			int index = Glob.plotData.realValues[0].length - 1;
			float minimumReal = Glob.plotData.minReal;
			float maximumReal = Glob.plotData.maxReal;
			Iterator<ComponentView> simulatedComponents = components.iterator();

			// update outputs
			if (!Glob.restartRequired) {
				while (simulatedComponents.hasNext()) {
					ComponentView simulatedComponent = simulatedComponents.next();

					// read the values obtained from the simulation
					int digitsAfterPoint = simulatedComponent.getDigits();
					float[] probePlotData = getValues(simulatedComponent, Glob.plotData, digitsAfterPoint);
					float[] plotAxisRange = getDisplayRange(simulatedComponent, Glob.plotData);
					float outputRangeMin = plotAxisRange[0];
					float outputRangeMax = plotAxisRange[1];
					float[] plotRange = getRange(simulatedComponent, Glob.plotData);
					float dcMin = plotRange[0];
					float dcMax = plotRange[1];
					float[] chartRange = getPosition(simulatedComponent, Glob.plotData);
					float positionMin = chartRange[0];
					float positionMax = chartRange[1];

					// The x mapping below divides by maximumReal - minimumReal, so equal bounds
					// abort the whole update.
					if (minimumReal == maximumReal) {
						writeLog("Circuit", "Error: minimum and maximum values are the same in simulateAndPlot()");
						Glob.errorMessage = activity.getResources().getString(R.string.Minimum_and_maximum_values_are_the_same);
						Glob.simulating = false;
						Glob.showError = true;
						return true;
					}

					if (Glob.autoToggleProbes && main.getAnalysisType().toString().equals("Transient")
							&& simulatedComponent.getShowPlot().toString().equals("yes")) {
						simulatedComponent.setCycleCount(simulatedComponent.getCycleCount() + 1);

						// switch the plot to a value display when the signal stays constant
						if (Glob.plotData.pointCount > 5) {
							float[][] xValues = Glob.plotData.realValues;
							if (xValues[0][5] - xValues[0][0] > 0.0F) {
								double range = maximumReal - minimumReal;
								double step = xValues[0][5] - xValues[0][0];
								// period estimates how many calls the visible x range covers,
								// using the spacing across the first five sample intervals. For
								// example, range 1.0 and a spacing of 0.1 give ceil(25) = 25.
								int period = (int) Math.ceil(range * 2.5 / step);
								// The test runs only after more than period calls. It compares the
								// last period + 1 values as rounded text, so differences below
								// display precision count as constant.
								if (period > 9 && simulatedComponent.getCycleCount() > period) {
									int lastPoint = Glob.plotData.pointCount - 1;
									int pointToTest = lastPoint - period;
									if (pointToTest >= 0) {
										boolean constant = false;
										while (pointToTest < lastPoint) {
											String text = Glob.roundToString(probePlotData[pointToTest], Glob.numberFormat);
											pointToTest++;
											if (!text.equals(Glob.roundToString(probePlotData[pointToTest], Glob.numberFormat))) {
												constant = false;
												break;
											}
											constant = true;
										}
										if (constant) {
											simulatedComponent.setShowPlot("no");
											simulatedComponent.setShowValue("yes");

											simulatedComponent.getPanel().updateComponent(simulatedComponent, false, true, true, false);
											simulatedComponent.getPanel().refresh();
											simulatedComponent.getPanel().invalidateViews();
										}
										// finished this cycle, restart the counter
										simulatedComponent.setCycleCount(0);
									}
								}
							}
						}
					} else if (Glob.autoToggleProbes && main.getAnalysisType().toString().equals("Transient")
							&& simulatedComponent.getShowValue().toString().equals("yes")) {
						// switch the value display back to a plot when the signal changes
						int pointCount = Glob.plotData.pointCount;
						// A value display switches back to a plot as soon as the last two rounded
						// values differ. This needs at least three points.
						if (pointCount > 2) {
							pointCount--;
							if (!Glob.roundToString(probePlotData[pointCount - 1], Glob.numberFormat)
									.equals(Glob.roundToString(probePlotData[pointCount], Glob.numberFormat))) {
								simulatedComponent.setShowPlot("yes");
								simulatedComponent.setShowValue("no");

								simulatedComponent.getPanel().updateComponent(simulatedComponent, false, true, true, false);
								simulatedComponent.getPanel().refresh();
								simulatedComponent.getPanel().invalidateViews();
								simulatedComponent.setCycleCount(0);
							}
						}
					}

					simulatedComponent.setValue(probePlotData[index]);
					float[][] xValues = Glob.plotData.realValues;
					float lastX = xValues[0][xValues[0].length - 1];

					if (simulatedComponent.getShowValue() != null && simulatedComponent.getShowValue().toString().equals("yes")) {
						float value;
						if (simulatedComponent.isSigned()) {
							value = probePlotData[index];
						} else {
							value = Math.abs(probePlotData[index]);
						}
						int format = Glob.numberFormat;
						String text;
						if (format == 2) {
							text = Glob.formatValue(digitsInts, value, format, true, true, false);
						} else {
							text = Glob.formatValue(digitsInts, value, format, false, true, false);
						}
						String label = simulatedComponent.isPhase() ? text + "\u00b0"
								: simulatedComponent.isCurrent() ? text + "A" : text + "V";
						simulatedComponent.getValueLabel().setText(label);
					}

					if (simulatedComponent.getShowDial() != null && simulatedComponent.getShowDial().toString().equals("yes")) {
						// The dial reads the magnitude over the larger absolute position bound,
						// clamped to minDialValue through 1, with the sign restored. For example,
						// -3 with bounds -2 and 6 gives -0.5. Bounds that are both zero give
						// minDialValue.
						float x = Math.min(positionMin == 0.0F && positionMax == 0.0F ? Glob.minDialValue
								: Math.max(Math.abs(probePlotData[index]) / Math.max(Math.abs(positionMax), Math.abs(positionMin)),
										Glob.minDialValue), 1.0F);
						if (probePlotData[index] < 0.0F) x *= -1.0F;
						simulatedComponent.setDialValue(x);
					}

					if (simulatedComponent.getShowPlot() != null && simulatedComponent.getShowPlot().toString().equals("yes")) {
						// The plot size is truncated to int, and Bitmap.createBitmap throws when
						// either side is below 1.
						Bitmap bitmap = Bitmap.createBitmap((int) simulatedComponent.getPlotWidth(),
								(int) simulatedComponent.getPlotHeight(),
								Bitmap.Config.ARGB_8888);
						Canvas newChartCanvas = new Canvas(bitmap);
						Paint mNewChartPaint = new Paint();
						if (Glob.opaqueCharts) {
							int color = Glob.chartBackgroundColor;
							// Opaque charts force alpha 255; otherwise the chart background is
							// fully transparent.
							mNewChartPaint.setColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
						} else {
							mNewChartPaint.setColor(0);
						}
						mNewChartPaint.setStyle(Paint.Style.FILL);
						newChartCanvas.drawRect(0.0F, 0.0F, simulatedComponent.getPlotWidth(), simulatedComponent.getPlotHeight(), mNewChartPaint);
						mNewChartPaint.setStyle(Paint.Style.STROKE);
						float scale = Glob.displayDensity / 4.0F;
						// The stroke width is max((lineWidth - 1) * 2.5 + 5, 5), scaled by density
						// / 4, rounded up, and capped at 40. For example, line width 3 at density
						// 3 gives ceil(7.5) = 8.
						mNewChartPaint.setStrokeWidth(Math.min((float) Math.ceil(
								Math.max((simulatedComponent.getLineWidth() - 1.0F) * 2.5F + 5.0F, 5.0F) * scale), 40.0F));
						mNewChartPaint.setColor(simulatedComponent.getLineColor());
						mNewChartPaint.setStrokeCap(Paint.Cap.ROUND);

						int i = 0;
						while (i < Glob.plotData.pointCount - 1) {
							float startX;
							float endX;
							if (main.getAnalysisType().toString().equals("AC") && main.getSweepType().toString().equals("DEC")) {
								double width = simulatedComponent.getPlotWidth();
								// DEC uses log10 and OCT uses the natural log. Since the positions
								// are a ratio of logs, both map x to the same place.
								double rateM = maximumReal / minimumReal;
								startX = (float) (Math.log10(Glob.plotData.realValues[0][i] / minimumReal) / Math.log10(rateM) * width);
								endX = (float) (Math.log10(Glob.plotData.realValues[0][i + 1] / minimumReal) / Math.log10(rateM) * width);
							} else if (!main.getAnalysisType().toString().equals("AC") || !main.getSweepType().toString().equals("OCT")) {
								float span = maximumReal - minimumReal;
								startX = (Glob.plotData.realValues[0][i] - minimumReal) * simulatedComponent.getPlotWidth() / span;
								endX = (Glob.plotData.realValues[0][i + 1] - minimumReal) * simulatedComponent.getPlotWidth() / span;
							} else {
								double width = simulatedComponent.getPlotWidth();
								double rateM = maximumReal / minimumReal;
								startX = (float) (Math.log(Glob.plotData.realValues[0][i] / minimumReal) / Math.log(rateM) * width);
								endX = (float) (Math.log(Glob.plotData.realValues[0][i + 1] / minimumReal) / Math.log(rateM) * width);
							}

							float height = simulatedComponent.getPlotHeight();
							float dcSpan = dcMax - dcMin;
							// dcMin maps to 97% of the height and dcMax to 3%, clamped inside the
							// bitmap. For example, range 0 to 10 with height 100 puts 5 at 50.
							float startY = Math.min(Math.max((0.97F - (probePlotData[i] - dcMin) * 0.94F / dcSpan) * height, 0.0F),
									simulatedComponent.getPlotHeight());
							float endHeight = simulatedComponent.getPlotHeight();
							// The increment sits between start and end so the segment runs from
							// point i to point i + 1.
							i++;
							float endY = Math.min(Math.max((0.97F - (probePlotData[i] - dcMin) * 0.94F / dcSpan) * endHeight, 0.0F),
									simulatedComponent.getPlotHeight());

							newChartCanvas.drawLine(startX, startY, endX, endY, mNewChartPaint);
						}

						simulatedComponent.setPlotBitmap(bitmap);
					}
				}
			} else if (!Glob.iterative) {
				writeLog("Circuit", "Simulation needs to restart: simulateAndPlot()");

				Glob.errorMessage = activity.getResources().getString(R.string.Simulation_needs_to_restart);

				Glob.simulating = false;
				Glob.showError = true;
				return true;
			}

			Glob.needsRedraw = true;

			if (!Glob.iterative) Glob.simulating = false;

			for (CircuitElement circuitElement : circuitElements) {
				if (circuitElement != null) circuitElement.setChanged(true);
			}

			// Setting stepReady and plotDone lets the next call start the following run.
			Glob.stepReady = true;
			Glob.plotDone = true;
			return true;
		}

		// Every path returns true, including when there is nothing to do.
		return true;
	}
}
