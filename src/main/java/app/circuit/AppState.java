/*
 * Holds the app's shared mutable state as public static fields: view and touch flags, simulation
 * settings, directory handles, colors and eleven-entry unit-suffix tables. It also provides static
 * helpers for SI-prefix number formatting, lenient string parsing, file copy and delete, locale
 * switching and a debug dump of the circuit. formatValue is the central formatter, and
 * toEngNotation builds on it; the index it reports (0 = femto, 5 = no prefix, 10 = peta) is the
 * same index unitOrder returns and the unit tables use. Several helpers log through
 * circuitManager.writeLog, so circuitManager must be assigned before a parse failure, an unknown
 * prefix, a copy error or a debug dump can occur.
 */
package app.circuit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Nothing here is synchronized except ID_COUNTER, so fields written from a scheduler thread and
 * read on the UI thread get no visibility guarantee from this class.
 */
public class AppState {
    public static boolean simulationRunning;
    public static boolean scopeVisible;
    public static boolean useInitialConditions;
    public static boolean simulationPaused;
    public static int integrationOrder;
    public static float canvasScale;
    public static ScheduledExecutorService scheduler;
    public static boolean canvasDragging;
    public static ScheduledFuture<?> scheduledTask;
    public static float canvasScaleStart;
    public static boolean keepOperatingPoint;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean firstLaunch;
    public static int displayWidth;
    public static int displayHeight;
    public static boolean stateRestored;
    public static SweepData activeSweep;
    public static SweepData firstSweep;
    public static SweepData lastSweep;
    public static String currentText;
    public static SweepData selectedSweep;
    public static Bitmap cachedBitmap;
    public static int pinWidth;
    public static int hitRadius;
    public static String displayPrefix;
    public static int stepCount;
    public static String displaySuffix;
    public static int minStep = 1;
    public static int midStep = 2;
    public static int gridSpacing = 2;
    public static int maxUndoCount = 50;
    public static String undoPrefix = "undo-";
    public static int tickCount;
    public static String libraryDir = "library";
    public static int pageCount;
    public static boolean settingsLoaded;
    public static String netlistFileName = "netlist.tmp";
    public static float pxPerDp;
    public static String rawFileName = "rawfile.tmp";
    public static String untitledFileName = "Untitled.elst";
    public static FrameLayout frameLayout;
    public static String emptyText = "";
    public static RelativeLayout rootLayout;
    public static String baseDir = "/Documents/ElectricPuzzles";
    public static CircuitManager circuitManager;
    public static CircuitElement selectedElement;
    public static boolean gridVisible;
    public static HashMap<String, PartType> partTypes;
    public static boolean labelsVisible;
    public static HashMap<String, SymbolDef> symbolDefs;
    public static float timeScale;
    public static int[] gridSizes;
    public static boolean valuesVisible;
    public static float defaultScale = 1.0F;
    public static float minZoom = 0.1F;
    public static float maxZoom = 10.0F;
    public static boolean currentsVisible;
    public static float scrollX;
    public static float scrollY;
    public static boolean moveMode;
    public static boolean wireMode;
    public static boolean selectMode;
    public static File internalDir;
    public static String lastPath;
    public static File undoDir;
    public static StringBuffer logBuffer;
    public static File circuitsDir;
    public static boolean rotateMode;
    public static boolean deleteMode;
    public static File elecWiresDir;
    public static boolean copyMode;
    public static File rotResDir;
    public static boolean pasteMode;
    public static File diodesDir;
    public static boolean zoomMode;
    public static File gatesDir;
    public static boolean panMode;
    public static boolean dragging;
    public static boolean resizing;
    public static boolean touchActive;
    /**
     * These paths are concatenated from baseDir once, during class initialization, so assigning
     * baseDir later does not change them.
     */
    public static String picturesPath = baseDir + "/Pictures";
    public static String undoPath = baseDir + "/Undo";
    public static String circuitsPath = baseDir + "/Circuits";
    public static String electricWiresPath = baseDir + "/ElectricWires";
    public static String rotResistorsPath = baseDir + "/RotatingResistors";
    public static String diodesPath = baseDir + "/SemiconductorDiodes";
    public static String logicGatesPath = baseDir + "/LogicGates";
    public static String rootPath = baseDir;
    public static String tempCircuitSuffix = "/TempForCircuit";
    public static String picturesSuffix = "/Pictures";
    public static String tempUndoSuffix = "/TempForUndo";
    public static String tempClipboardSuffix = "/TempForClipboard";
    public static String circuitFileName = "circuit.elst";
    public static float originX = 0.0F;
    public static float originY = 0.0F;
    public static float snapSize = 0.1F;
    public static float gridPadding = 40.0F;
    public static float labelWidth = 165.0F;
    public static float lineStroke = 5.0F;
    public static float pinRadius = 7.0F;
    public static float textHeight = 37.0F;
    public static int labelHeight = 60;
    public static int maxWidth = 600;
    public static int gridPixels = 20;
    public static int colorBlack = Color.BLACK;
    public static int colorBlackAlt = Color.BLACK;
    public static int colorWhite = Color.WHITE;
    public static int colorGrayDark = Color.parseColor("#ff555555");
    public static int colorWhiteAlt = Color.parseColor("#ffffffff");
    public static int colorGrayLight = Color.parseColor("#ffcccccc");
    public static int colorGrayAlpha = Color.parseColor("#cccccccc");
    public static String fontName = "Sans Normal";
    public static int maxPoints = 100;
    public static int colorGreen = Color.GREEN;
    public static float minValue = -1E17F;
    public static float maxValue = 1E17F;
    public static int maxSamples = 10000;
    /**
     * The list holds 21 entries in #AARRGGBB form, so each one is accepted by Color.parseColor or
     * parseColorSafe.
     */
    public static String[] traceColors = {"#ff0000ff", "#ff008000", "#ffff0000", "#ff0000ff", "#ff8b4513", "#ff800080",
            "#ffffa500", "#ff00ff00", "#ff800000", "#ff00ffff", "#ffff00ff", "#ffffff00", "#ff808000", "#fffa8072",
            "#ff008080", "#ff333333", "#ff90ee90", "#ffc0c0c0", "#ff000080", "#ff0000ff", "#ffcccccc"};
    /**
     * Every unit table below has 11 entries, from femto at index 0 to peta at index 10, with the
     * bare unit at index 5 preceded by a space. This table embeds HTML sup/small tags, so its
     * entries only look right when rendered as HTML.
     */
    public static String[] inverseVoltageUnits = {"fV<sup><small>-1</small></sup>", "pV<sup><small>-1</small></sup>",
            "nV<sup><small>-1</small></sup>", "\u03bcV<sup><small>-1</small></sup>", "mV<sup><small>-1</small></sup>",
            " V<sup><small>-1</small></sup>", "kV<sup><small>-1</small></sup>", "MV<sup><small>-1</small></sup>",
            "GV<sup><small>-1</small></sup>", "TV<sup><small>-1</small></sup>", "PV<sup><small>-1</small></sup>"};
    public static String[] currentGainUnits = {"fA/A", "pA/A", "nA/A", "\u03bcA/A", "mA/A", " A/A", "kA/A", "MA/A", "GA/A", "TA/A",
            "PA/A"};
    public static String[] conductanceUnits = {"fA/V", "pA/V", "nA/V", "\u03bcA/V", "mA/V", " A/V", "kA/V", "MA/V", "GA/V", "TA/V",
            "PA/V"};
    public static String[] transconductanceUnits = {"fA/V\u00b2", "pA/V\u00b2", "nA/V\u00b2", "\u03bcA/V\u00b2", "mA/V\u00b2",
            " A/V\u00b2", "kA/V\u00b2", "MA/V\u00b2", "GA/V\u00b2", "TA/V\u00b2", "PA/V\u00b2"};
    public static String[] voltageGainUnits = {"fV/V", "pV/V", "nV/V", "\u03bcV/V", "mV/V", " V/V", "kV/V", "MV/V", "GV/V", "TV/V",
            "PV/V"};
    public static String[] percentUnits = {"f%", "p%", "n%", "\u03bc%", "m%", " %", "k%", "M%", "G%", "T%", "P%"};
    public static String[] areaUnits = {"fm\u00b2", "pm\u00b2", "nm\u00b2", "\u03bcm\u00b2", "mm\u00b2", " m\u00b2",
            "km\u00b2", "Mm\u00b2", "Gm\u00b2", "Tm\u00b2", "Pm\u00b2"};
    public static String[] reactiveUnits = {"fVAr", "pVAr", "nVAr", "\u03bcVAr", "mVAr", " VAr", "kVAr", "MVAr", "GVAr", "TVAr",
            "PVAr"};
    public static String[] apparentUnits = {"fVA", "pVA", "nVA", "\u03bcVA", "mVA", " VA", "kVA", "MVA", "GVA", "TVA", "PVA"};
    public static String[] chargeAhUnits = {"fAh", "pAh", "nAh", "\u03bcAh", "mAh", " Ah", "kAh", "MAh", "GAh", "TAh", "PAh"};
    public static String[] energyUnits = {"fWh", "pWh", "nWh", "\u03bcWh", "mWh", " Wh", "kWh", "MWh", "GWh", "TWh", "PWh"};
    public static String[] chargeUnits = {"fC", "pC", "nC", "\u03bcC", "mC", " C", "kC", "MC", "GC", "TC", "PC"};
    public static String[] inductanceUnits = {"fH", "pH", "nH", "\u03bcH", "mH", " H", "kH", "MH", "GH", "TH", "PH"};
    public static String[] capacitanceUnits = {"fF", "pF", "nF", "\u03bcF", "mF", " F", "kF", "MF", "GF", "TF", "PF"};
    public static String[] powerUnits = {"fW", "pW", "nW", "\u03bcW", "mW", " W", "kW", "MW", "GW", "TW", "PW"};
    public static String[] lengthUnits = {"fm", "pm", "nm", "\u03bcm", "mm", " m", "km", "Mm", "Gm", "Tm", "Pm"};
    public static String[] temperatureUnits = {"f\u00b0C", "p\u00b0C", "n\u00b0C", "\u03bc\u00b0C", "m\u00b0C", " \u00b0C",
            "k\u00b0C", "M\u00b0C", "G\u00b0C", "T\u00b0C", "P\u00b0C"};
    public static String[] ampereUnits = {"fA", "pA", "nA", "\u03bcA", "mA", " A", "kA", "MA", "GA", "TA", "PA"};
    public static String[] voltUnits = {"fV", "pV", "nV", "\u03bcV", "mV", " V", "kV", "MV", "GV", "TV", "PV"};
    public static String[] ohmUnits = {"f\u03a9", "p\u03a9", "n\u03a9", "\u03bc\u03a9", "m\u03a9", " \u03a9", "k\u03a9",
            "M\u03a9", "G\u03a9", "T\u03a9", "P\u03a9"};
    /**
     * Index 5 is a single space rather than an empty string, and unitOrder recognizes that space
     * as the no-prefix order.
     */
    public static String[] plainPrefixes = {"f", "p", "n", "\u03bc", "m", " ", "k", "M", "G", "T", "P"};
    public static String[] timeUnits = {"fs", "ps", "ns", "\u03bcs", "ms", " s", "ks", "Ms", "Gs", "Ts", "Ps"};
    public static String[] frequencyUnits = {"fHz", "pHz", "nHz", "\u03bcHz", "mHz", " Hz", "kHz", "MHz", "GHz", "THz", "PHz"};
    public static String[] angleUnits = {"f\u00b0", "p\u00b0", "n\u00b0", "\u03bc\u00b0", "m\u00b0", " \u00b0", "k\u00b0",
            "M\u00b0", "G\u00b0", "T\u00b0", "P\u00b0"};
    public static String[] torqueUnits = {"fNm/A", "pNm/A", "nNm/A", "\u03bcNm/A", "mNm/A", " Nm/A", "kNm/A", "MNm/A", "GNm/A",
            "TNm/A", "PNm/A"};
    public static String[] inertiaUnits = {"fNm/rad/s\u00b2", "pNm/rad/s\u00b2", "nNm/rad/s\u00b2", "\u03bcNm/rad/s\u00b2",
            "mNm/rad/s\u00b2", " Nm/rad/s\u00b2", "kNm/rad/s\u00b2", "MNm/rad/s\u00b2", "GNm/rad/s\u00b2",
            "TNm/rad/s\u00b2", "PNm/rad/s\u00b2"};
    public static String[] dampingUnits = {"fNm/rad/s", "pNm/rad/s", "nNm/rad/s", "\u03bcNm/rad/s", "mNm/rad/s", " Nm/rad/s",
            "kNm/rad/s", "MNm/rad/s", "GNm/rad/s", "TNm/rad/s", "PNm/rad/s"};
    public static String[] voltPerRadUnits = {"fV/rad/s", "pV/rad/s", "nV/rad/s", "\u03bcV/rad/s", "mV/rad/s", " V/rad/s",
            "kV/rad/s", "MV/rad/s", "GV/rad/s", "TV/rad/s", "PV/rad/s"};
    public static String[] hourUnits = {"fh", "ph", "nh", "\u03bch", "mh", " h", "kh", "Mh", "Gh", "Th", "Ph"};
    public static boolean animationEnabled = false;
    public static boolean vibrationEnabled = false;
    public static boolean confirmExit = true;
    public static int selectedTab = 1;
    public static int selectedPage = 1;
    public static boolean debugEnabled = false;
    public static Process process = null;
    public static String modeName = "Normal";
    public static boolean autoScaleEnabled = true;
    public static boolean showPinNumbers = false;
    public static boolean showComponentNames = true;
    public static boolean showNodeNumbers = false;
    public static boolean darkTheme = false;
    public static float tolerance = 1e-12F;
    public static float relativeTolerance = 0.005F;
    public static float epsilon = 1e-06F;
    public static float maxGain = 100.0F;
    public static int maxRetries = 50;
    public static float chargeEpsilon = 1e-10F;
    public static boolean fixedTimeStep = false;
    public static float speedFactor = 1.0F;
    public static boolean printOperatingPoint = false;
    public static boolean printNetlist = false;
    public static boolean printMatrix = false;
    public static boolean printIterations = false;
    public static boolean printWarnings = false;
    public static boolean printStatistics = false;
    public static boolean printTiming = false;
    public static int solverMode = 0;
    public static boolean customWireColorEnabled = false;
    public static int customWireColor = Color.BLACK;
    public static boolean customPinColorEnabled = false;
    public static int customPinColor = Color.BLACK;
    public static boolean customTextColorEnabled = false;
    public static int customTextColor = Color.BLACK;
    public static boolean logScaleEnabled = false;
    public static String integrationMethod = "Trap";
    public static boolean pivotingDisabled = false;
    public static boolean sourceSteppingEnabled = true;
    public static boolean gminSteppingDisabled = false;
    public static boolean skipOperatingPoint = false;
    public static boolean useSparseSolver = false;
    public static float maxFloat = 1E10F;
    public static float minFloat = 0.0001F;
    public static boolean limitTimeStep = true;
    public static boolean saveResults = false;
    public static boolean exportCsv = false;
    public static boolean exportRaw = false;
    public static int resultCount = 0;
    // The *DirName folders and logDirectory are created under getFilesDir().
    public static SweepData sweepData;
    public static SweepData currentData;
    public static SweepData rawData;
    public static String errorMessage;
    public static boolean showError;
    public static boolean simulationFinished;
    public static boolean restartRequired;
    public static boolean iterative;
    public static boolean stopping;
    public static boolean forceSimulation;
    public static boolean simulationEnabled;
    public static boolean simulationDisabled;
    public static boolean plotEnabled;
    public static boolean timeStepFixed;
    public static boolean showWaveform;
    public static boolean showNodes;
    public static boolean autoScale;
    public static boolean autoRange;
    public static boolean autoOffset;
    public static boolean autoSave;
    public static boolean logEnabled;
    public static boolean timeOffsetActive;
    public static float timeOffset;
    public static boolean sweepFlagA;
    public static boolean sweepFlagB;
    public static boolean sweepFlagC;
    public static boolean sweepFlagD;
    public static boolean sweepFlagE;
    public static boolean sweepFlagF;
    public static int startStep;
    public static Object probeA;
    public static Object probeB;
    public static Object probeC;
    public static Object probeD;
    public static boolean uiReady;
    public static int dataType;
    /**
     * These are the two values dataType is compared against.
     */
    public static final int REAL = 0;
    public static final int COMPLEX = 1;
    public static float scale;
    public static int gridLimit;
    public static int targetWidth;
    public static int targetHeight;
    public static Bitmap plotBitmap;
    public static int plotWidth;
    public static int plotHeight;
    public static boolean adsPersonalized;
    public static int[] usedPlotColors;
    public static CircuitElement settingsElement;
    public static boolean unknownElementFound;
    public static boolean variantEnabled;
    public static float traceWidth;
    public static float minSize;
    public static float arrowSize;
    public static float strokeWidth;
    public static float textboxStrokeWidth;
    public static int significantDigits;
    public static boolean useRshunt;
    public static boolean useRseries;
    public static float rshunt;
    public static float rseries;
    public static boolean asciiRawFile;
    public static float stepDivisor;
    public static boolean autoToggleProbes;
    public static boolean useBackgroundColor;
    public static int backgroundColor;
    public static boolean suppressHighlight;
    public static boolean pinHighlight;
    public static boolean useCustomColor;
    public static int customColor;
    public static int defaultColor;
    public static int normalColor;
    public static int selectionColor;
    public static int arrowStyle;
    public static boolean hideDots;
    public static boolean ledMode;
    public static int dashPhase;
    public static boolean limitStateLabels;
    public static boolean displayModeActive;
    public static int textColor;
    public static int accentColor;
    public static String lastUndoRedoFile;
    public static String internalDirPath;
    public static String internalFileName;
    public static String filesDirPath;
    public static boolean needsRedraw;
    public static boolean pendingChange;
    public static boolean startAtZero;
    public static float fixedStopTime;
    public static int gridColor;
    public static float offsetY;
    public static boolean zoomActive;
    public static File picturesDir;
    public static float cursor1;
    public static float cursor2;
    public static boolean isPlotBusy;
    public static float minLabelHeight;
    public static float minLabelWidth;
    public static int normalLimit;
    public static boolean plotReady;
    public static boolean resetOnDrag;
    public static boolean appendSweeps;
    public static File backupDir;
    public static String backupDirName = "backup";
    public static int boxBorderColor;
    public static File cacheDir;
    public static String cacheDirName = "cache";
    public static boolean calculating;
    public static int canvasBackgroundColor;
    public static int canvasTextColor;
    public static boolean constantSpeed;
    public static int controlColor;
    public static boolean customLogicIcEffects;
    public static boolean dcOrAc;
    public static boolean defaultVisible;
    public static boolean disableLedBreak;
    public static float elapsedTime;
    public static File exportDir;
    public static String exportDirName = "export";
    public static boolean fastForward;
    public static boolean fillElements;
    public static boolean filterOutput = true;
    public static int frameColor;
    public static boolean isPaused;
    public static boolean isScaling;
    public static boolean keepExtraPoints;
    public static boolean keepSimSettings;
    public static boolean lampEffects;
    public static String lastFileName;
    public static boolean ledEffects;
    public static float ledMaxCurrent;
    public static File libDir;
    public static String libraryAssetName = "library.xml";
    public static int lineColor;
    public static String logDirectory = "log";
    public static boolean logicEffects;
    public static boolean lowQualityMode;
    public static int maxSteps;
    public static boolean menuInvalid;
    public static int minPixels;
    public static boolean pendingChangeApplied;
    public static Object pendingFile;
    public static Object pendingNetlist;
    public static boolean pendingReset;
    public static boolean pendingResetApplied;
    public static boolean pendingResume;
    public static int pendingState;
    public static int pinColor;
    public static int pinNumberColor;
    public static boolean plotDone;
    public static boolean plotVisible;
    public static boolean renderNeeded;
    public static boolean resetFlag;
    public static boolean resetOnApply;
    public static boolean resetPending;
    public static boolean resizePending;
    public static boolean resultsProcessed;
    public static String resumeDirectory;
    public static String resumeFileName;
    public static int selectionMode;
    public static boolean showCoordinates;
    public static boolean simulationRequested;
    public static int simulationState;
    public static boolean snapToGrid;
    public static float startValue;
    public static int stepCounter;
    public static boolean stepReady;
    public static int stepsPerPoint;
    public static boolean sweepEnabled;
    public static boolean timeStepOverride;
    public static boolean unsavedChanges;
    public static boolean useAltCursor;
    public static boolean useElapsedTime;
    public static File userDir;
    public static String userDirName = "user";
    public static boolean viewsInvalid;
    public static float zoomLevel;
    public static int zoomStep;
    public static int hoverColor;
    public static int boardSize;
    public static boolean positionAnimating;
    /**
     * The counter starts at 1, and nextId is the only code shown that advances it.
     */
    public static final AtomicInteger ID_COUNTER = new AtomicInteger(1);

    // Returns the next id, wrapping around to 1 after 0xFFFFFF
    public static int nextId() {
        int current;
        int next;

        // This is a compare-and-set retry loop: if another thread changes the counter between get
        // and compareAndSet, the loop rereads it, so no two callers receive the same id within one
        // cycle.
        do {
            current = ID_COUNTER.get();
            next = current + 1;
            // Ids run from 1 to 0xFFFFFF (16777215). A call that finds 0xFFFFFF returns it and
            // stores 1, so 0 is never produced by this method.
            if (next > 0xFFFFFF) {
                next = 1;
            }
        } while (!ID_COUNTER.compareAndSet(current, next));

        // The value read before the increment is returned, which makes the first id handed out 1.
        return current;
    }

    /**
     * Maps the first character of a unit string to its order in the unit tables. For example, "kΩ"
     * gives 6, " V" gives 5 and "fF" gives 0. The match is case-sensitive, so "mV" gives 4 while
     * "MV" gives 7.
     */
    public static int unitOrder(String unit) {
        String prefix;

        if (unit != null && unit.length() > 0) {
            prefix = unit.substring(0, 1);
        } else {
            // Null or empty input is replaced by a sentinel that matches no branch, so it falls
            // through to the log call and the default order.
            prefix = "error";
        }

        if (prefix.equals("f")) {
            return 0;
        }
        if (prefix.equals("p")) {
            return 1;
        }
        if (prefix.equals("n")) {
            return 2;
        }
        if (prefix.equals("\u03bc")) {
            return 3;
        }
        if (prefix.equals("m")) {
            return 4;
        }
        // Unprefixed units in the tables start with a space, so a leading space means order 5, the
        // base unit.
        if (prefix.equals(" ")) {
            return 5;
        }
        if (prefix.equals("k")) {
            return 6;
        }
        if (prefix.equals("M")) {
            return 7;
        }
        if (prefix.equals("G")) {
            return 8;
        }
        if (prefix.equals("T")) {
            return 9;
        }
        if (prefix.equals("P")) {
            return 10;
        }

        circuitManager.writeLog("Glob", "Wrong unit prefix in Glob.getUnitOrderFromUnit()");

        // Any unrecognized prefix is treated as the base unit (order 5) after it is logged,
        // instead of raising an error.
        return 5;
    }

    /**
     * Returns the largest power of 1000 that does not exceed |value|. For 4700, log10 is 3.67,
     * divided by 3 that is 1.22, floored to 1 and times 3 that is 3, giving 1000. For 0.00047,
     * log10 is -3.33, divided by 3 that is -1.11, floored to -2, giving 1e-6.
     */
    public static double thousandsPower(double value) {
        // Zero has no logarithm (log10(0) is -Infinity), so it gets the neutral factor 1.
        if (value == 0.0) {
            return 1.0;
        }

        // Taking the absolute value keeps negative numbers on the same scale as positive ones, so
        // their sign survives the later division.
        return Math.pow(10.0, Math.floor(Math.log10(Math.abs(value)) / 3.0) * 3.0);
    }

    /**
     * The argument is widened to double, and its decimal exponent is rounded to the nearest
     * integer, not floored. Only rounded exponents that are multiples of 3 from -15 to 15 get a
     * letter, so 2000 (3.30) gives "k", but 4000 (3.60) rounds to 4.
     */
    public static String unitPrefix(float value) {
        int exponent = (int) Math.round(Math.log10(value));

        switch (exponent) {
            case -15:
                return "f";
            case -12:
                return "p";
            case -9:
                return "n";
            case -6:
                return "\u03bc";
            case -3:
                return "m";
            case 0:
                return "";
            case 3:
                return "k";
            case 6:
                return "M";
            case 9:
                return "G";
            case 12:
                return "T";
            case 15:
                return "P";
            default:
                // An exponent with no prefix letter falls back to a one-digit scientific rendering
                // of the value. For example, 4000 gives "4e+03" and 100 gives "1e+02".
                return String.format(Locale.ROOT, "%.0e", value);
        }
    }

    /**
     * Splits value into a mantissa and a power of 1000, then renders mantissa, separator and SI
     * prefix. The caller supplies a buffer of at least two ints. On return, index 0 holds the
     * prefix index (-1 when out of the femto to peta range) and index 1 holds the unit-table order
     * (5 when out of range). For example, 4700 with 3 digits, non-scientific, prefix and space
     * gives "4.7 k" and {6, 6}.
     */
    public static String formatValue(int[] resultIndexes, double value, int significantDigits, boolean scientific, boolean addPrefix, boolean addSpaceBetweenValueAndUnit) {
        // The BigDecimal constructor throws NumberFormatException for NaN and infinities, so both
        // are clamped to the largest double before they reach it.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = Double.MAX_VALUE;
        }

        // Rounding happens before the scale is chosen, so a value that rounds up crosses into the
        // next group. For example, 999.7 at 3 digits becomes 1.00E+3 and is shown as 1 with prefix
        // k, not as 1000.
        BigDecimal bd = new BigDecimal(value).round(new MathContext(significantDigits));
        // num ends up in [1, 1000) for nonzero input, keeping the sign of the value.
        double ten3 = thousandsPower(bd.doubleValue());
        double num = bd.doubleValue() / ten3;

        // In scientific mode the mantissa is kept below 100: 470 becomes 0.47 with ten3 = 1000,
        // and is shown as 0.47k.
        if (scientific && Math.abs(num) >= 100.0) {
            ten3 *= 1000.0;
            num /= 1000.0;
        }

        // ten3 is an exact power of ten only up to floating-point error, so the exponent is
        // rounded rather than truncated before the switch.
        int t = (int) Math.round(Math.log10(ten3));
        int i;
        String p;

        switch (t) {
            case -15:
                i = 0;
                p = "f";
                break;
            case -12:
                i = 1;
                p = "p";
                break;
            case -9:
                i = 2;
                p = "n";
                break;
            case -6:
                i = 3;
                p = "\u03bc";
                break;
            case -3:
                i = 4;
                p = "m";
                break;
            case 0:
                i = 5;
                p = "";
                break;
            case 3:
                i = 6;
                p = "k";
                break;
            case 6:
                i = 7;
                p = "M";
                break;
            case 9:
                i = 8;
                p = "G";
                break;
            case 12:
                i = 9;
                p = "T";
                break;
            case 15:
                i = 10;
                p = "P";
                break;
            default:
                i = -1;
                // Outside femto to peta, the exponent text is kept without its leading digit. For
                // example, 1e18 formats as "1e+18", and "e+18" is stored in p.
                p = String.format(Locale.ROOT, "%.0e", ten3).substring(1);
        }

        String s = "";
        if (addSpaceBetweenValueAndUnit) {
            s = " ";
        }

        // When the value is out of range, the order stays at 5 so that callers indexing a unit
        // table pick the bare unit.
        int order = 5;

        // For out-of-range values, the exponent text is moved in front of the optional space and
        // the prefix is emptied, so the result reads like "4.7e+18 " and a caller appending a unit
        // gets "4.7e+18 V".
        if (i == -1) {
            s = p + s;
            p = "";
        } else {
            // When addPrefix is false, the order is still reported, so a caller can pick the
            // prefixed unit from a table itself.
            if (!addPrefix) {
                p = "";
            }
            order = i;
        }

        String number;

        if (scientific) {
            if (Math.abs(num) >= 1.0 && Math.abs(num) < 10.0) {
                // A mantissa in [1, 10) is printed as fixed point with significantDigits - 1
                // decimals, giving exactly significantDigits digits. For example, 4.7 with 3
                // digits gives "4.70", which is trimmed to "4.7".
                String fmt = "%." + String.format(Locale.ROOT, "%d", significantDigits - 1) + "f";
                number = String.format(Locale.ROOT, fmt, num);
            } else {
                // Other mantissas, such as 0.47 or 47, use %g with significantDigits of precision.
                // For example, 0.47 with 3 digits gives "0.470".
                String fmt = "%." + String.format(Locale.ROOT, "%d", significantDigits) + "g";
                number = String.format(Locale.ROOT, fmt, num);
            }
        } else {
            // Dividing by ten3 can leave binary noise such as 4.7000000000000002, so the mantissa
            // is rounded again before being written without an exponent.
            number = new BigDecimal(num).round(new MathContext(significantDigits)).toPlainString();
        }

        // Remove insignificant zeros
        if (number.contains(".")) {
            // Zeros are trimmed only when a decimal point is present, so integers such as "100"
            // keep their zeros. A dangling point left by the trim, as in "5.", is then removed.
            number = number.replaceAll("0*$", "");
            number = number.replaceAll("\\.$", "");
        }

        // The result order is number, then separator, then prefix. Callers append the unit letters
        // themselves, for example from a unit table indexed by resultIndexes[1].
        String result = number + s + p;

        // Both entries are written on every path, so the buffer needs no initialization by the
        // caller.
        resultIndexes[0] = i;
        resultIndexes[1] = order;

        return result;
    }

    /**
     * Produces engineering notation from formatValue's reported order. For example, 4700f gives
     * the mantissa "4.7" with order 6, so e = (6 - 5) * 3 = 3 and the result is "4.7E3". A value
     * of 1 gives "1E0".
     */
    public static String toEngNotation(float x) {
        int[] ia = new int[2];

        // Eight significant digits, plain (non-scientific) digits, no prefix and no space leave
        // only the mantissa in s for in-range values.
        String s = formatValue(ia, x, 8, false, false, false);
        // Each unit-table order step is a factor of 1000, which is why the order difference from
        // the base (5) is multiplied by 3.
        int e = (ia[1] - 5) * 3;

        // Out-of-range values already carry their "e+NN" text from formatValue, so no second
        // exponent is appended.
        if (ia[0] != -1) {
            s += "E" + e;
        }

        return s;
    }

    /**
     * Rounds to significantDigits and writes the result without an exponent. For example,
     * 0.00012345 with 3 digits gives "0.000123", and 1234.5 with 2 digits gives "1200". An integer
     * result keeps its zeros because only strings containing a point are trimmed.
     */
    public static String toPlainRounded(double value, int significantDigits) {
        BigDecimal bd = new BigDecimal(value).round(new MathContext(significantDigits));
        String s = bd.toPlainString();

        // Remove insignificant zeros
        if (s.contains(".")) {
            s = s.replaceAll("0*$", "");
            s = s.replaceAll("\\.$", "");
        }

        return s;
    }

    /**
     * Unlike toPlainRounded, this returns BigDecimal's canonical toString, which may use exponent
     * form. For example, 1234.5 with 2 digits becomes "1.2E+3". NaN or infinite input is not
     * clamped here, so the BigDecimal constructor throws NumberFormatException.
     */
    public static String roundToSignificant(double value, int significantDigits) {
        BigDecimal bd = new BigDecimal(value);

        bd = bd.round(new MathContext(significantDigits));

        // stripTrailingZeros can turn an integer into exponent form (1200 becomes 1.2E+3), which
        // affects what toString prints.
        return bd.stripTrailingZeros().toString();
    }

    /**
     * Returns 0 and logs for null, unparseable or infinite text. Overflowing input such as "1e50"
     * becomes Infinity as a float and is rejected as well. "NaN" passes the check and is returned
     * as NaN.
     */
    public static float parseFloatSafe(String s) {
        if (isFloatString(s)) {
            // The string is parsed a second time here, after the validity check.
            return Float.parseFloat(s);
        }

        AppState.circuitManager.writeLog("Glob", "String is not float in Glob.atof");

        // A return of 0 cannot be told apart from a real "0" input, so callers needing that
        // distinction must call isFloatString first.
        return 0;
    }

    /**
     * This follows the same pattern as parseFloatSafe at double precision: null, bad syntax and
     * overflow such as "1e400" all return 0 after logging, while "NaN" is accepted.
     */
    public static double parseDoubleSafe(String s) {
        boolean isDouble = true;
        double d = 0;

        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException | NullPointerException e) {
            isDouble = false;
        }

        // Double.parseDouble turns out-of-range literals into Infinity rather than throwing, so
        // infinity has to be rejected separately.
        if (isDouble && Double.isInfinite(d)) {
            isDouble = false;
        }

        if (isDouble) {
            return Double.parseDouble(s);
        }

        AppState.circuitManager.writeLog("Glob", "String is not double in Glob.atod");

        return 0;
    }

    /**
     * Returns opaque black for any string Color.parseColor rejects, logging the failure. Accepted
     * forms are Android's #RRGGBB, #AARRGGBB and the color names that parseColor knows.
     */
    public static int parseColorSafe(String s) {
        if (isColorString(s)) {
            return Color.parseColor(s);
        }

        AppState.circuitManager.writeLog("Glob", "String is not color in Glob.aToColor");

        return Color.BLACK;
    }

    /**
     * Returns 0 and logs for null, non-decimal text, or values outside the int range such as
     * "2147483648". Integer.parseInt accepts a leading '+' or '-', but not surrounding spaces.
     */
    public static int parseIntSafe(String s) {
        if (isIntegerString(s)) {
            return Integer.parseInt(s);
        }

        AppState.circuitManager.writeLog("Glob", "String is not integer in Glob.atoi");

        return 0;
    }

    /**
     * Float.parseFloat trims surrounding whitespace and accepts a trailing f, F, d or D, so
     * strings like " 1.5f " count as floats here.
     */
    public static boolean isFloatString(String s) {
        boolean isFloat = true;
        float f = 0;

        try {
            f = Float.parseFloat(s);
        } catch (NumberFormatException | NullPointerException e) {
            isFloat = false;
        }

        // Finite-only: both the literal "Infinity" and overflowing values are reported as not a
        // float.
        if (isFloat && Float.isInfinite(f)) {
            isFloat = false;
        }

        return isFloat;
    }

    /**
     * Reports whether Color.parseColor would succeed. It does so by calling parseColor and
     * catching the exceptions parseColor raises for unknown names, malformed strings and null, so
     * the parse work is done twice when followed by parseColorSafe.
     */
    public static boolean isColorString(String s) {
        boolean isColor = true;

        try {
            Color.parseColor(s);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException | NullPointerException e) {
            isColor = false;
        }

        return isColor;
    }

    /**
     * Reports whether parseIntSafe would return a parsed value rather than its logged 0 fallback.
     */
    public static boolean isIntegerString(String s) {
        boolean isInteger = true;

        try {
            Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            isInteger = false;
        }

        return isInteger;
    }

    /**
     * Builds a background that shows pressedColor while pressed and normalColor otherwise.
     */
    public static StateListDrawable makeStateDrawable(int normalColor, int pressedColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        // After leaving a state, the drawable fades from the old color over 400 ms.
        stateListDrawable.setExitFadeDuration(400);
        stateListDrawable.setAlpha(255);
        // StateListDrawable uses the first state set that matches. The pressed entry must
        // therefore come before the empty set, which matches every state; in the reverse order the
        // pressed color would never show.
        stateListDrawable.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(normalColor));

        return stateListDrawable;
    }

    /**
     * Deletes only the regular files directly inside dir; subdirectories and their contents are
     * left as they are. It returns false for a null, missing or non-directory argument, or when
     * listing fails.
     */
    public static boolean clearDirFiles(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // The result of each delete is ignored, so true means the listing succeeded,
                    // not that every file was removed.
                    if (!file.isDirectory()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                // An empty directory also returns true.
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Copy a file to another one.
     */
    public static boolean copyFile(File srcFile, File dstFile) {
        // ok becomes true only when the read loop reaches end of stream. A failure anywhere, and
        // null arguments, leave it false. FileOutputStream truncates an existing dstFile.
        boolean ok = false;

        if (srcFile != null && dstFile != null) {
            // The nested try blocks match resources to catches. The innermost catch handles read
            // and write errors, the middle one handles failure to open dstFile and errors from
            // out.close, and the outer one handles failure to open srcFile and errors from
            // in.close.
            try {
                InputStream in = new FileInputStream(srcFile);
                try {
                    OutputStream out = new FileOutputStream(dstFile);
                    try {
                        // Transfer all bytes from in to out
                        byte[] buf = new byte[1024];

                        while (true) {
                            int len = in.read(buf);
                            // read returns -1 at end of stream. Any result of 0 or less is taken
                            // as the end, and only then is the copy marked successful.
                            if (len <= 0) {
                                ok = true;
                                break;
                            }
                            out.write(buf, 0, len);
                        }
                    } catch (IOException ignored) {
                        AppState.circuitManager.writeLog("Glob", "IOException 1 in copyFile()");
                    } finally {
                        out.close();
                    }
                } catch (IOException ignored) {
                    // An exception from out.close in the inner finally lands here, so a copy whose
                    // bytes were all written still reports false if closing fails.
                    ok = false;
                    AppState.circuitManager.writeLog("Glob", "IOException 2 in copyFile()");
                } finally {
                    in.close();
                }
            } catch (IOException ignored) {
                ok = false;
                AppState.circuitManager.writeLog("Glob", "IOException 3 in copyFile()");
            }
        }

        return ok;
    }

    /**
     * Depth-first removal: children are deleted before their parent, because a directory cannot be
     * deleted while it still has entries. A null or already missing file returns false.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles != null) {
                // The children's results are ignored. A child that stays behind makes the parent's
                // delete fail, which shows up in this call's return value.
                for (File child : childFiles) {
                    deleteRecursively(child);
                }
            }
        }

        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        // The return value reports whether the path is gone afterwards, not whether delete()
        // itself returned true.
        return !file.exists();
    }

    /**
     * Creates the named subfolder under the app's internal files directory if needed. True means
     * the folder exists or was just created; no test write is made.
     */
    public static boolean isInternalDirWritable(Context context, String dirName) {
        File dir = new File(context.getFilesDir(), dirName);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                AppState.circuitManager.writeLog("Glob", "Cannot create internal subdirectory in internalDirectoryIsWriteable()");
                return false;
            }
        }

        return true;
    }

    /**
     * Converts dp to pixels, rounding up. With pxPerDp = 2.625, 10 dp is 26.25 px and becomes 27.
     * Until pxPerDp is set, its default of 0 makes every result 0.
     */
    public static int ceilScaled(float dps) {
        return (int) Math.ceil(dps * pxPerDp);
    }

    /**
     * Returns a new point p1 - p2 and leaves both arguments unchanged.
     */
    public static GridPoint subtractPoints(GridPoint p1, GridPoint p2) {
        GridPoint p3 = new GridPoint();

        p3.gridX = p1.gridX - p2.gridX;
        p3.gridY = p1.gridY - p2.gridY;

        return p3;
    }

    /**
     * Reads the "Language" preference (default "English") and returns a context configured for the
     * matching locale. Any unrecognized value maps to en-US. Callers must use the returned
     * context, because on API 17 and above the locale lives only in the new configuration context.
     */
    public static Context applyLanguage(Context ctx) {
        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The stored value is an English language name, not a locale code, so it has to match one
        // of the names below exactly.
        String language = preferences.getString("Language", "English");

        Locale target;

        if (language.equals("German")) {
            target = new Locale("de", "DE");
        } else if (language.equals("Portuguese")) {
            target = new Locale("pt", "PT");
        } else if (language.equals("Spanish")) {
            target = new Locale("es", "ES");
        } else if (language.equals("Italian")) {
            target = new Locale("it", "IT");
        } else if (language.equals("Russian")) {
            target = new Locale("ru", "RU");
        } else if (language.equals("French")) {
            target = new Locale("fr", "FR");
        } else {
            // Default: English
            target = new Locale("en", "US");
        }

        int sdk = Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.N) {
            // API 24+
            config.setLocale(target);
            // LocaleList.setDefault changes the process-wide default locale list, so
            // locale-sensitive code elsewhere in the process also follows the chosen language.
            LocaleList list = new LocaleList(target);
            LocaleList.setDefault(list);
            config.setLocales(list);
            // createConfigurationContext returns a new context, and only that context resolves
            // resources in the target language.
            ctx = ctx.createConfigurationContext(config);
        } else if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 17+
            config.setLocale(target);
            // On API 17 to 23, setLocale fills in both the locale and the layout direction before
            // the new context is created.
            ctx = ctx.createConfigurationContext(config);
        } else {
            // Before API 17, the deprecated updateConfiguration path changes the existing
            // Resources object in place, and the same ctx is returned.
            config.locale = target;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        // The returned context differs from the argument on every path except the one for API
        // levels below 17.
        return ctx;
    }

    /**
     * Writes a diagnostic snapshot of the circuit to the log, labelled with name, and does nothing
     * unless debugEnabled is set. It reports list sizes, each element's bounds, wire points, pins
     * and sub-parts, then checks the junction table.
     */
    public static void dumpCircuitState(String name) {
        if (!AppState.debugEnabled) {
            return;
        }

        // b1 and b2 serve as output buffers and are refilled by every bounds call below, so each
        // log line must be written before the next call overwrites them.
        GridPoint b1 = new GridPoint();
        GridPoint b2 = new GridPoint();

        // Skip a line
        AppState.circuitManager.writeLog("", "");
        AppState.circuitManager.writeLog("", "");

        // The three sizes logged are those of circuitElements, deletedElements and pinViews,
        // although their log labels read differently.
        AppState.circuitManager.writeLog("Glob", "Start check: " + name);
        AppState.circuitManager.writeLog("Glob", "Circuit elements list length: " + AppState.circuitManager.circuitElements.size());
        AppState.circuitManager.writeLog("Glob", "Clipboard list length: " + AppState.circuitManager.deletedElements.size());
        AppState.circuitManager.writeLog("Glob", "Junction table length: " + AppState.circuitManager.pinViews.size());

        // Enumerate elements (list one level)
        for (CircuitElement ce : AppState.circuitManager.circuitElements) {
            AppState.circuitManager.writeLog("Glob", "Element name: " + ce.getType());

            // getBounds and computeBounds are logged under different labels, and both write into
            // the same two points.
            ce.getBounds(b1, b2);

            // Element's AllCanvasesAbsBounds
            AppState.circuitManager.writeLog("Glob", "Element's AllCanvasesAbsBounds: b1.x = " + b1.gridX + " b1.y = " + b1.gridY + " b2.x = " + b2.gridX + " b2.y = " + b2.gridY);

            ce.computeBounds(b1, b2);

            // Element's AllLabelsAbsBounds
            AppState.circuitManager.writeLog("Glob", "Element's AllLabelsAbsBounds: b1.x = " + b1.gridX + " b1.y = " + b1.gridY + " b2.x = " + b2.gridX + " b2.y = " + b2.gridY);

            if (ce.isWireMode()) {
                // Eight entries are read, so in wire mode absWirePoints must have at least 8 elements.
                int[] wp = ce.absWirePoints;
                AppState.circuitManager.writeLog("Glob", "Element's AbsWirePoints: wp[0] = " + wp[0] + " wp[1] = " + wp[1] + " wp[2] = " + wp[2] + " wp[3] = " + wp[3] + " wp[4] = " + wp[4] + " wp[5] = " + wp[5] + " wp[6] = " + wp[6] + " wp[7] = " + wp[7]);
                AppState.circuitManager.writeLog("Glob", "Element's line count: " + ce.wireCount);
            }

            // Element pins //

            for (int i = 0; i < ce.pinCount; i++) {
                // Pin positions come from the element's own getters, so they can be compared by
                // eye with the absolute positions computed in the junction check below.
                int pinX = ce.getPinX(i);
                int pinY = ce.getPinPosY(i);

                AppState.circuitManager.writeLog("Glob", "Element's pin position: pin number = " + i + " x = " + pinX + " y = " + pinY);
            }

            // Sub-elements
            for (CircuitPart cv : ce.elements) {
                // Sub-parts are listed one level deep; their own children are not visited.
                AppState.circuitManager.writeLog("Glob", "Sub name: " + cv.name.toString());

                cv.fillEdges(b1, b2);

                // Sub's AbsBounds
                AppState.circuitManager.writeLog("Glob", "Sub's AbsBounds: b1.x = " + b1.gridX + " b1.y = " + b1.gridY + " b2.x = " + b2.gridX + " b2.y = " + b2.gridY);
            }
        }

        // Junction table check //

        for (Map.Entry<GridPoint, Junction> entry : AppState.circuitManager.pinViews.entrySet()) {
            // Each junction is checked against its own anchor field; the map key is not used.
            Junction junction = entry.getValue();

            for (Component pin : junction.items) {
                GridPoint holderOffset = pin.holder.offset;

                // A pin's absolute position is its holder's offset plus the pin's start point.
                int pinX = holderOffset.gridX + pin.start.gridX;
                int pinY = holderOffset.gridY + pin.start.gridY;
                boolean horiz = pin.horizontal;

                AppState.circuitManager.writeLog("Glob", "Pin position: x = " + pinX + " y = " + pinY);
                AppState.circuitManager.writeLog("Glob", "Pin horiz = " + horiz);

                // Every pin listed in a junction must sit exactly on that junction's anchor. A
                // mismatch is logged, not corrected, and the scan continues.
                if (junction.anchor.gridX != pinX || junction.anchor.gridY != pinY) {
                    AppState.circuitManager.writeLog("Glob", "Error: pin position");
                }
            }
        }
    }
}
