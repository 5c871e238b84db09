/*
 * Holds the results of a sweep as four signal-by-point float arrays (real, imaginary, magnitude
 * and phase) plus one expression and name per signal, and derives min/max ranges from them.
 * computeRanges reads the circuit components from shared AppState, maps each to its data row
 * through signalIndex and folds that row into a voltage, current or phase range, skipping meter
 * parts. An expression starting with V( counts as voltage and any other as current. The AC flag
 * chooses between real-only scanning and scanning the array named by each component's numType,
 * while DC separately measures row 0.
 */
package app.circuit;

public class SweepData
{
	/**
	 * One expression and one name per signal row; the expression text alone decides whether
	 * computeRanges treats a row as voltage or current.
	 */
	public String[]expressions;
	public String[]names;
    public float[][] realValues;
    public float[][] imagValues;
    public float[][] magValues;
    public float[][] phaseValues;
    public int signalCount;
    public int pointCount;
    public float maxReal,minReal;
    public float initialMaxReal,initialMinReal;
    public float maxVoltage,minVoltage;
    public float maxCurrent,minCurrent;
    public float maxPhase,minPhase;
    public float maxAll,minAll;
	public int index;
	public float voltageMin,voltageMax;
	public float currentMin,currentMax;
	public float phaseMin,phaseMax;
    /**
     * All four value arrays are sized [signalCount][pointCount], and expressions and names start
     * filled with null, so every row that a component's signalIndex points to needs its expression
     * set before computeRanges calls startsWith on it.
     */
    public SweepData(int signalCount,int pointCount){
        this.signalCount=signalCount;
        this.pointCount=pointCount;
        this.realValues=new float[signalCount][pointCount];
        this.imagValues=new float[signalCount][pointCount];
        this.magValues=new float[signalCount][pointCount];
        this.phaseValues=new float[signalCount][pointCount];
        this.expressions=new String[signalCount];
        this.names=new String[signalCount];
    }
	
	/**
	 * The two flags are independent: DC adds a pass over row 0's real values into minReal and
	 * maxReal, and AC then picks which of the two component scans runs.
	 */
	public void computeRanges(boolean AC,boolean DC)
	{
        int i;
        float v;
        float value;

		if(DC)
		{
            // Extreme starting values let the first sample replace both bounds; real values 2, -1,
            // 5 give minReal -1 and maxReal 5, while a pointCount of zero leaves maxReal at
            // -Float.MAX_VALUE and minReal at Float.MAX_VALUE.
            maxReal=-Float.MAX_VALUE;
			minReal=Float.MAX_VALUE;
            for(i=0;i<pointCount;i++)
            {
                // Only signal row 0 is measured here, so DC with a nonzero pointCount needs
                // signalCount of at least one.
                v=realValues[0][i];
                if(v<minReal)minReal=v;
                if(v>maxReal)maxReal=v;
            }
		}

		// Reset on every call, whatever the flags; a range with no samples keeps its starting
		// values, so its minimum ends above its maximum.
		maxPhase = -Float.MAX_VALUE;
		maxCurrent = -Float.MAX_VALUE;
		maxVoltage = -Float.MAX_VALUE;
		minPhase = Float.MAX_VALUE;
		minCurrent = Float.MAX_VALUE;
		minVoltage = Float.MAX_VALUE;
		// This may be null. Each skip test below checks it before reading forcePreserve.
		CircuitPart mainPart = AppState.settingsElement.findByName("Main");
        // Without AC only realValues are read and numType is ignored.
        if(!AC)
        {
            // component.signalIndex is the signal row, so it must lie in 0..signalCount-1 or the
            // lookups throw.
            for(CircuitPart component: AppState.circuitManager.components) {
                int row = component.signalIndex;

                // Parts whose sheet type is Ohmmeter, Voltmeter or Ammeter add nothing; parts with
                // a null sheet are still measured.
                if (component.sheet != null && (component.sheet.getType().equals("Ohmmeter")
                        || component.sheet.getType().equals("Voltmeter")
                        || component.sheet.getType().equals("Ammeter")))
                    continue;

                // Any expression not starting with V( goes to the current range, whatever its
                // text.
                if (expressions[row].startsWith("V(")) {
                    for (i = 0; i < pointCount; i++) {
                        // Point 0 is skipped only after a finished sweep that has a last run, with
                        // forceSimulation set or the Main part's forcePreserve equal to "yes".
                        if (i == 0 && (AppState.forceSimulation || (mainPart != null && mainPart.forcePreserve.toString().equals("yes"))) && AppState.simulationEnabled && !(AppState.simulationDisabled) && AppState.lastSweep != null) {
                            continue;
                        }
                        value = realValues[row][i];
                        if (value < minVoltage) minVoltage = value;
                        if (value > maxVoltage) maxVoltage = value;
                    }
                } else {
                    for (i = 0; i < pointCount; i++) {
                        if (i == 0 && (AppState.forceSimulation || (mainPart != null && mainPart.forcePreserve.toString().equals("yes")))&& AppState.simulationEnabled && !(AppState.simulationDisabled) && AppState.lastSweep != null) {
                            continue;
                        }
                        value = realValues[row][i];
                        if (value < minCurrent) minCurrent = value;
                        if (value > maxCurrent) maxCurrent = value;
                    }
                }
            }
        }
		else
        {
            for(CircuitPart component: AppState.circuitManager.components)
            {
                int row = component.signalIndex;

                if (component.sheet != null&&(component.sheet.getType().equals("Ohmmeter")
                    || component.sheet.getType().equals("Voltmeter")
                    ||component.sheet.getType().equals("Ammeter")))
                    continue;

                // The component's numType text picks the array: Real, Imag, Mag or Phase. Any other
                // text adds nothing. Only the Real branch skips point 0.
                if(component.numType.toString().equals("Real"))
                {
                    if (expressions[row].startsWith("V("))
                    {
                        for (i = 0; i < pointCount; i++)
                        {
                            if (i == 0 && (AppState.forceSimulation || (mainPart != null && mainPart.forcePreserve.toString().equals("yes")))&& AppState.simulationEnabled && !(AppState.simulationDisabled) && AppState.lastSweep != null)
                            {
                                continue;
                            }
                            value = realValues[row][i];
                            if (value < minVoltage) minVoltage = value;
                            if (value > maxVoltage) maxVoltage = value;
                        }
                    }
                    else
                    {
                        for (i = 0; i < pointCount; i++)
                        {
                            if (i == 0 && (AppState.forceSimulation || (mainPart != null && mainPart.forcePreserve.toString().equals("yes")))&& AppState.simulationEnabled && !(AppState.simulationDisabled) && AppState.lastSweep != null)
                            {
                                continue;
                            }
                            value = realValues[row][i];
                            if (value < minCurrent)minCurrent = value;
                            if (value > maxCurrent)maxCurrent = value;
                        }
                    }
                }
                else if (component.numType.toString().equals("Imag"))
                {
                    if (expressions[row].startsWith("V("))
                    {
                        for (i = 0; i < pointCount; i++)
                        {
                            // The Imag and Mag scans include point 0 even when the skip condition
                            // used for Real would hold.
                            value = imagValues[row][i];
                            if (value < minVoltage) minVoltage = value;
                            if (value > maxVoltage) maxVoltage = value;
                        }
                    }
                    else
                    {
                        for (i = 0; i < pointCount; i++)
                        {
                            value = imagValues[row][i];
                            if (value < minCurrent)minCurrent = value;
                            if (value > maxCurrent)maxCurrent = value;
                        }
                    }
                }
                else if (component.numType.toString().equals("Mag"))
                {
                    if (expressions[row].startsWith("V("))
                    {
                        for (i = 0; i < pointCount; i++)
                        {
                            value = magValues[row][i];
                            if (value < minVoltage) minVoltage = value;
                            if (value > maxVoltage) maxVoltage = value;
                        }
                    }
                    else
                    {
                        for (i = 0; i < pointCount; i++)
                        {
                            value = magValues[row][i];
                            if (value < minCurrent)minCurrent = value;
                            if (value > maxCurrent)maxCurrent = value;
                        }
                    }
                }
                else if (component.numType.toString().equals("Phase"))
                {
                    // Phase values are not split by the V( prefix: voltage and current rows feed
                    // one shared phase range.
                    for (i = 0; i < pointCount; i++)
                    {
                        value = phaseValues[row][i];
                        if (value < minPhase)minPhase = value;
                        if (value > maxPhase)maxPhase = value;
                    }
                }
            }

        }

		// The results are copied, so voltageMin and minVoltage, and each similar pair, hold the
		// same value after the call.
		voltageMin=minVoltage;
		voltageMax=maxVoltage;
		currentMin=minCurrent;
		currentMax=maxCurrent;
		phaseMin=minPhase;
		phaseMax=maxPhase;
	}
}
