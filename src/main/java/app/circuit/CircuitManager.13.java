package app.circuit;

import android.graphics.Paint;
import app.util.StringHelper;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the wire elements, their paints and the layout, and converts netlist text into a prefixed
 * form for the circuit or the library.
 */
public class CircuitManager {

    public List<CircuitElement> wires;
    public Paint wirePaint;
    public Paint selectPaint;
    public CircuitLayout circuitLayout;
    public enum Destination{ TO_LIBRARY,TO_CIRCUIT }

    /**
     *
     * @param netlist netlist text to convert
     * @param prefix prefix to put behind the element, node and model names
     * @param toLibrary true if netlist is to be converted for use as a block in the library
     * @param modelList model names that are known outside of this netlist
     * @return the converted netlist, or null if a line could not be converted
     */
    public String convertNetlist(String netlist,String prefix, boolean toLibrary,String[] modelList){
        // The netlist is scanned three times. Two passes collect the names of locally defined
        // models, and the third converts each line. Model names must be known before the first
        // element line is converted, because a model may be defined after the elements that use
        // it.
        String[] modelsInNetlist = null;
        int modelCounter = 0;
        Scanner lines = new Scanner(netlist);
        while (lines.hasNextLine()){
            // Lowercasing with Locale.ROOT keeps case mapping the same on every device locale. All
            // later prefix tests and name comparisons rely on this lowercase form, and the output
            // is lowercase too.
            String line = lines.nextLine().trim().toLowerCase(Locale.ROOT);
            if (line.startsWith(".model")){
                modelCounter++;
            }
        }
        lines.close();
        // With no ".model" lines the array stays null, and every model lookup below skips the
        // local check.
        if(modelCounter > 0) {
            modelsInNetlist = new String[modelCounter];
            for (int i = 0; i < modelCounter; i++) {
                modelsInNetlist[i] = "";
            }
            // The line is already trimmed and lowercased, so group 2 is the model name plus the
            // spaces after it. For ".model d1 d(is=1e-9)" the stored name is "d1". A line with no
            // name after ".model" leaves an empty entry.
            Pattern pattern6 = Pattern.compile("^(\\s*.model\\s*)(\\S+\\s+)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Scanner lines2 = new Scanner(netlist);
            int counter = 0;
            while (lines2.hasNextLine()) {
                String line = lines2.nextLine().trim().toLowerCase(Locale.ROOT);
                if (line.startsWith(".model")) {
                    // Both passes select lines by the same startsWith test, so the counter cannot
                    // exceed the array size. The check still keeps the index in bounds.
                    if (counter < modelCounter) {
                        Matcher match = pattern6.matcher(line);
                        if (match.find()) {
                            modelsInNetlist[counter] = match.group(2).trim();
                        } else {
                            modelsInNetlist[counter] = "";
                        }
                        counter++;
                    }
                }
            }
            lines2.close();
        }
        // Output starts with a newline, so the result can be appended directly after other text.
        StringBuffer converted = new StringBuffer("\n");
        Scanner lines3 = new Scanner(netlist);
        while(lines3.hasNextLine()) {
            String line = lines3.nextLine().trim().toLowerCase(Locale.ROOT);
            if (line.startsWith("r")) {
                String[] subElements = line.split("\\s+");
                // Resistors, capacitors and independent sources need at least the name and two
                // nodes. The value token is not checked.
                if (subElements.length <= 2) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0], new StringBuilder(), prefix);
                    // Node "0" is the global ground and is never prefixed. That way every
                    // converted block stays tied to the same ground.
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1], new StringBuilder(), prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2], new StringBuilder(), prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("l")) {
                String[] subElements = line.split("\\s+");
                // Inductors and coupling lines need at least four tokens.
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0], new StringBuilder(), prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1], new StringBuilder(), prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2], new StringBuilder(), prefix);
                    }
                    String subCircPrefix = "1";
                    String prefix9 = StringHelper.appendTrimmed(subElements[0],StringHelper.newBuilder(subCircPrefix), "pterm9pterm9");
                    converted.append(StringHelper.newBuilder("vpterm91").append(subElements[0].trim()).append(String.format(Locale.ROOT," %s %s 0\n",subElements[1].trim(),prefix9)).toString());
                    subElements[1] = prefix9;
                    String inductorEntry = "";
                    String ic = "";
                    // Initial currents are carried over only when converting for the circuit, not
                    // for the library, and only when sweep data exists.
                    if(!toLibrary && subElements.length > 2 && Glob.sweepData != null){
                        int signalCount = Glob.sweepData.signalCount;
                        String voltageToFind = String.format(Locale.ROOT,"vpterm9%s#branch",StringHelper.newBuilder(subCircPrefix).append(subElements[0].trim()).toString());
                        for(int i = 0; i<signalCount;i++){
                            // Both sides are lowercased with Locale.ROOT, so the match ignores
                            // case. The first matching expression wins.
                            if(Glob.sweepData.expressions[i].toLowerCase(Locale.ROOT).equals(voltageToFind.toLowerCase(Locale.ROOT))){
                                // Takes the last sample of the matching signal, so the inductor
                                // starts from the current it had at the end of the previous sweep.
                                // The column index comes from the length of row 0 and is used for
                                // every row, so all rows are expected to have the same length.
                                ic = String.valueOf(Glob.sweepData.realValues[i][Glob.sweepData.realValues[0].length-1]);
                                break;
                            }
                        }
                    }
                    for (int i = 0; i < subElements.length; i++) {
                        if(subElements[i].trim().startsWith("ic=") && Glob.sweepData != null){
                            //do nothing;
                        }else{
                            inductorEntry = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(inductorEntry)," ");
                        }
                    }
                    if(!toLibrary && subElements.length > 2 && Glob.sweepData != null){
                        inductorEntry = inductorEntry + "ic=" + ic + " ";
                    }
                    StringHelper.appendConcatenated(inductorEntry,"\n",converted);
                }
            } else if (line.startsWith("k")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    // Tokens 1 and 2 of a coupling line name inductors, not nodes. They are always
                    // prefixed so they keep matching the inductor names, which are themselves
                    // prefixed at token 0.
                    subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("c")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 2) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0], new StringBuilder(), prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1], new StringBuilder(), prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2], new StringBuilder(), prefix);
                    }
                    String capacEntry = "";
                    for(int i = 0;i<subElements.length;i++){
                        if(subElements[i].trim().startsWith("ic=") && Glob.sweepData != null){
                            //do nothing
                        }else{
                            capacEntry = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(capacEntry)," ");
                        }
                    }
                    StringHelper.appendConcatenated(capacEntry,"\n",converted);
                }
            } else if (line.startsWith("s")) {
                String[] subElements = line.split("\\s+");
                // Needs the name, four nodes and the model name at token 5.
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[5].trim())) {
                                    subElements[5] = StringHelper.newBuilder(prefix).append(subElements[5].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    // In library mode every model must be either local or listed in modelList.
                    // Otherwise the whole conversion returns null. In circuit mode an unknown
                    // model name passes through unchanged.
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    // The line was lowercased, so modelList entries must be
                                    // lowercase to match.
                                    if (modelList[i].equals(subElements[5].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("w")) {
                String[] subElements = line.split("\\s+");
                // Needs the name, two nodes, the controlling element and the model at token 4.
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    // Token 3 names the controlling element rather than a node, so it is prefixed
                    // with no ground check.
                    subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("v")) {
                // Sources with these time functions are refused and the whole conversion returns
                // null. Any line containing one of these substrings is caught, wherever the
                // substring occurs.
                if (line.contains("pulse(") || line.contains("sin(") || line.contains("exp(") || line.contains("pwl(") || line.contains("sffm(")) {
                    StringHelper.sendConcatenated("Unsupported time-dependent source: ", line, this, "Circuit");
                    return null;
                }
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 2) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("i")) {
                if (line.contains("pulse(") || line.contains("sin(") || line.contains("exp(") || line.contains("pwl(") || line.contains("sffm(")) {
                    StringHelper.sendConcatenated("Unsupported time-dependent source: ", line, this, "Circuit");
                    return null;
                }
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 2) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("b")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    // append the prefix to the nodes and elements referenced in v(...) and i(...) of the expression
                    subElements[3] = subElements[3].replaceAll("v[(]([^\\s,]+?)[)]", "v($1" + prefix + ")");
                    // Names inside i(...) are element names, so they get the same suffix as
                    // element names do at token 0. For prefix "x", "i(v1)" becomes "i(v1x)".
                    subElements[3] = subElements[3].replaceAll("i[(](\\S+?)[)]", "i($1" + prefix + ")");
                    // This rewrites both nodes of a differential reference. For prefix "x",
                    // "v(a,b)" becomes "v(ax,bx)".
                    subElements[3] = subElements[3].replaceAll("v[(](\\S+?)[,](\\S+?)[)]", "v($1" + prefix + ",$2" + prefix + ")");
                    subElements[3] = subElements[3].trim();
                }
                String tempLine = "";
                for (int i = 0; i < subElements.length; i++) {
                    tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                }
                StringHelper.appendConcatenated(tempLine,"\n",converted);
            } else if (line.startsWith("g")) {
                String[] subElements = line.split("\\s+");
                // Needs the name and four nodes. Anything after them is passed through unchanged.
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("e")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("f")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    // Token 3 names the controlling voltage source, so it is prefixed like an
                    // element name even if it reads "0".
                    subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("h")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    // Token 3 names the controlling voltage source, so it is prefixed like an
                    // element name even if it reads "0".
                    subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("d")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 3) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[3].trim())) {
                                    subElements[3] = StringHelper.newBuilder(prefix).append(subElements[3].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[3].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        if(subElements[i].trim().startsWith("ic=") && Glob.sweepData != null){
                            //do nothing
                        }else {
                            tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                        }
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("q")) {
                String[] subElements = line.split("\\s+");
                // Needs the name, three nodes and either a model or a substrate node at token 4.
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // In library mode a model name from modelList counts as valid. Such names
                        // are left unprefixed because they are defined outside this netlist.
                        isModel = validModel;
                    }
                    // Token 4 was not a known model, so it is treated as a substrate node and
                    // prefixed like one. Token 5 is then checked as the model name.
                    if(!isModel){
                        if (!subElements[4].trim().equals("0")) {
                            subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                        }
                        // index 4 is a substrate node, so the model name is at index 5
                        if(subElements.length > 5) {
                            if (modelsInNetlist != null) {
                                for (int i = 0; i < modelsInNetlist.length; i++) {
                                    if (modelsInNetlist[i] != null) {
                                        if (modelsInNetlist[i].equals(subElements[5].trim())) {
                                            subElements[5] = StringHelper.newBuilder(prefix).append(subElements[5].trim()).toString();
                                            isModel = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (toLibrary && !isModel) {
                                boolean validModel = false;
                                if (modelList != null) {
                                    for (int i = 0; i < modelList.length; i++) {
                                        if (modelList[i] != null) {
                                            if (modelList[i].equals(subElements[5].trim())) {
                                                validModel = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                isModel = validModel;
                            }
                        }
                    }
                    // Unlike the other element types, a bipolar transistor is rejected in both
                    // modes when neither token 4 nor token 5 is recognised as a model. In circuit
                    // mode only models defined in this netlist count here.
                    if (!isModel) {
                        StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                        return null;
                    } else {
                        String tempLine = "";
                        if(Glob.sweepData != null){
                            for(int i = 0;i<subElements.length;i++){
                                if(subElements[i].trim().startsWith("ic=")){
                                    // Tokens are emptied rather than removed so the indices stay
                                    // valid while the loop runs. The "ic=" token and the one after
                                    // it are cleared.
                                    subElements[i] = "";
                                    if(i + 1 < subElements.length){
                                        subElements[i + 1] = "";
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < subElements.length; i++) {
                            tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                        }
                        StringHelper.appendConcatenated(tempLine,"\n",converted);
                    }
                }
            } else if (line.startsWith("j")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    if(Glob.sweepData != null){
                        for(int i = 0;i<subElements.length;i++){
                            if(subElements[i].trim().startsWith("ic=")){
                                subElements[i] = "";
                                if(i + 1 < subElements.length){
                                    subElements[i + 1] = "";
                                }
                            }
                        }
                    }
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("m")) {
                String[] subElements = line.split("\\s+");
                // Needs the name, four nodes and the model at token 5.
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[5].trim())) {
                                    subElements[5] = StringHelper.newBuilder(prefix).append(subElements[5].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[5].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    if(Glob.sweepData != null){
                        for(int i = 0;i<subElements.length;i++){
                            if(subElements[i].trim().startsWith("ic=")){
                                subElements[i] = "";
                                if(i + 1 < subElements.length){
                                    // For this element the "ic=" token and the two tokens after it
                                    // are cleared.
                                    subElements[i + 1] = "";
                                }
                                if(i + 2 < subElements.length){
                                    subElements[i + 2] = "";
                                }
                            }
                        }
                    }
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("z")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 4) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    if(Glob.sweepData != null){
                        for(int i = 0;i<subElements.length;i++){
                            if(subElements[i].trim().startsWith("ic=")){
                                subElements[i] = "";
                                if(i + 1 < subElements.length){
                                    subElements[i + 1] = "";
                                }
                            }
                        }
                    }
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("t")) {
                String[] subElements = line.split("\\s+");
                // Needs the name and four nodes. The tokens after them are kept apart from any
                // "ic=" group.
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    if(Glob.sweepData != null){
                        for(int i = 0;i<subElements.length;i++){
                            if(subElements[i].trim().startsWith("ic=")){
                                // For this element the "ic=" token and the three tokens after it
                                // are cleared.
                                subElements[i] = "";
                                if(i + 1 < subElements.length){
                                    subElements[i + 1] = "";
                                }
                                if(i + 2 < subElements.length){
                                    subElements[i + 2] = "";
                                }
                                if(i + 3 < subElements.length){
                                    subElements[i + 3] = "";
                                }
                            }
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("o")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    if (!subElements[4].trim().equals("0")) {
                        subElements[4] = StringHelper.appendTrimmed(subElements[4],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[5].trim())) {
                                    subElements[5] = StringHelper.newBuilder(prefix).append(subElements[5].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[5].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("u")) {
                String[] subElements = line.split("\\s+");
                // Tokens 1 to 3 are nodes and token 4 is the model. Later tokens are passed
                // through unchanged.
                if (subElements.length <= 5) {
                    StringHelper.sendConcatenated("Wrong element call: ", line, this, "Circuit");
                    return null;
                } else {
                    subElements[0] = StringHelper.appendTrimmed(subElements[0],new StringBuilder(),prefix);
                    if (!subElements[1].trim().equals("0")) {
                        subElements[1] = StringHelper.appendTrimmed(subElements[1],new StringBuilder(),prefix);
                    }
                    if (!subElements[2].trim().equals("0")) {
                        subElements[2] = StringHelper.appendTrimmed(subElements[2],new StringBuilder(),prefix);
                    }
                    if (!subElements[3].trim().equals("0")) {
                        subElements[3] = StringHelper.appendTrimmed(subElements[3],new StringBuilder(),prefix);
                    }
                    boolean isModel = false;
                    if (modelsInNetlist != null) {
                        for (int i = 0; i < modelsInNetlist.length; i++) {
                            if (modelsInNetlist[i] != null) {
                                if (modelsInNetlist[i].equals(subElements[4].trim())) {
                                    subElements[4] = StringHelper.newBuilder(prefix).append(subElements[4].trim()).toString();
                                    isModel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (toLibrary && !isModel) {
                        boolean validModel = false;
                        if (modelList != null) {
                            for (int i = 0; i < modelList.length; i++) {
                                if (modelList[i] != null) {
                                    if (modelList[i].equals(subElements[4].trim())) {
                                        validModel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validModel) {
                            StringHelper.sendConcatenated("Model not found: ", line, this, "Circuit");
                            return null;
                        }
                    }
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith(".model")) {
                String[] subElements = line.split("\\s+");
                if (subElements.length <= 1) {
                    StringHelper.sendConcatenated("Wrong model line: ",line,this,"Circuit");
                    return null;
                } else {
                    // Only the model name is renamed, with the prefix in front to match the
                    // element references. The type and parameters are kept as written.
                    subElements[1] = StringHelper.newBuilder(prefix).append(subElements[1].trim()).toString();
                    String tempLine = "";
                    for (int i = 0; i < subElements.length; i++) {
                        tempLine = StringHelper.appendTrimmed(subElements[i],StringHelper.newBuilder(tempLine)," ");
                    }
                    StringHelper.appendConcatenated(tempLine,"\n",converted);
                }
            } else if (line.startsWith("+")) {
                // Continuation lines are copied unchanged, so names on them get no prefix.
                StringHelper.appendConcatenated(line,"\n",converted);
            } else if(!line.startsWith("*")){
                // Empty or one-character lines are dropped silently. Any other unrecognised line,
                // including dot commands other than ".model", ends the conversion with null.
                if(line.length() > 1) {
                    StringHelper.sendConcatenated("Unsupported line in Preserve Voltages mode: ", line, this, "Circuit");
                    return null;
                }
            }
        }
        lines3.close();
        return converted.toString();
    }
}
