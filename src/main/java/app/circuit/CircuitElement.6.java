package app.circuit;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;
import java.util.ArrayList;
import java.util.List;

// Base circuit element
public class CircuitElement {

  public MainActivity activity;

  public View view;
  public View advancedTextView;
  public View bottomView;

  public Paint paint;
  public Paint fillPaint;
  public Path path;
  public GridPoint anchor; // position of the element
  public GridPoint previousCursor;
  public GridPoint center;

  public StringBuffer label2;
  public int pinCount; // number of pins in the element
  public int count;


  public StringBuffer type; // circuit element type
  public RectF bounds;



  // flags for the mode of the element
  public boolean selected;
  public boolean dragging;
  public boolean highlighted;


  public float posX;

  public GridPoint bottomPanel;

  public Component[] pins; // circuit element pins
  public int[] pinIndices; // x positions of the pins
  public int[] pinPosY;
  public List<ComponentView> elements;
  public RelativeLayout layout;


  public int getPinX(int pin) // index of pin in Pins - x coordinate
  {
    // An index past the end falls back to pin 0 and is logged, instead of throwing.
    if (pin > pinIndices.length - 1) {
      pin = 0;
      Glob.circuitManager.writeLog("Elem", "Index of pinPosX array is out of the range in getPinPosX()");
    }

    return pinIndices[pin];
  }

  public void setScale(float factor) {
    posX = factor;
  }


  /**
   * Returns the first subelement whose name matches, skipping unnamed ones. Returns null when
   * there is no match.
   */
  public ComponentView findByName(String name) {
    for (ComponentView e : elements) {
      if (e.name != null) {
        if (e.name.toString().equals(name)) {
          return e;
        }
      }
    }

      return null;
  }


  /**
   * Activating puts this element at the front of the wires list, at most once. Deactivating
   * removes it.
   */
  public void setActive(boolean active, boolean animate)
  {
    if (!active) {
      selected = false;
      Glob.circuitManager.wires.remove(this);
      highlighted = false;
    }
    else {
      selected = true;
      if (!Glob.circuitManager.wires.contains(this)) {
        Glob.circuitManager.wires.add(0, this);
      }

      highlighted = true;

      // For a Textbox, every filled subelement is marked, and clipboardElement ends up holding the
      // last filled subelement in the list.
      if (type.toString().equals("Textbox")) {
        for (ComponentView e : elements) {
          if (e.isFilled()) {
            e.errorStroke = true;
            e.selected = true;
            Glob.circuitManager.clipboardElement = e;
          }
        }
      }
    }

    // Without animation, each flagged subelement is first hidden. It is then shown again if any of
    // its flags allow it, and its selection and clipboard entry are cleared.
    if (!animate) {
      for (ComponentView e : elements) {
        if (e.isFilled() && e.unitText.toString().equals("yes")) {
          e.visible = false;
          e.hoverStroke = false;

          if (e.style != null) {
            if (e.style.toString().equals("yes")) {
            e.visible = true;
          }
          }

          if (type.toString().equals("Textbox")) {
            e.visible = true;
          }

          if (e.enabledFlag != null) {
            if (e.enabledFlag.toString().equals("yes")) {
              e.visible = true;
              e.hoverStroke = true;
            }
          }

          if (e.pattern != null) {
            if (e.pattern.toString().equals("yes")) {
            if (e.shape != null) {
              if (e.shape.toString().equals("no")){
              e.visible = true;
              e.hoverStroke = true;
            }
            }
          }
          }

          if (e.selected) {
            e.errorStroke = false;
            e.selected = false;
            Glob.circuitManager.clipboardElement = null;
          }

          // The meter checks come after the flag checks, so these meter pins stay hidden whatever
          // their flags say.
          if (type.toString().equals("Ohmmeter") && (e.name.toString().equals("pin-1-ohmmeter-I") || e.name.toString().equals("pin-1-2-ohmmeter-Vdiff"))){
          e.visible = false;
          e.hoverStroke = false;
          }
          else if (type.toString().equals("Voltmeter") && e.name.toString().equals("pin-1-2-voltmeter-Vdiff")){
          e.visible = false;
          e.hoverStroke = false;
          }
          else if (type.toString().equals("Ammeter") && e.name.toString().equals("pin-1-ammeter-I")){
          e.visible = false;
          e.hoverStroke = false;
          }

          e.canvasView.invalidate();
        }
      }
    } else {
      for (ComponentView e : elements) {
        if (e.isFilled() && e.unitText.toString().equals("yes")) {
          // In editable contexts, a subelement with none of the four flags is skipped and keeps
          // its current visibility. Everywhere else, every flagged subelement is shown.
          if (e.isRelevantType() && (Glob.forceEditable || (Glob.advancedUnlocked && !Glob.userMode.equals("Normal")))) {
            // skip subelements that have none of the flags set
            if (!(e.style != null && e.style.toString().equals("yes"))
              && !(e.shape != null && e.shape.toString().equals("yes"))
              && !(e.enabledFlag != null && e.enabledFlag.toString().equals("yes"))
              && !(e.pattern != null && e.pattern.toString().equals("yes"))) {
              continue;
            }
          }

          e.visible = true;
          e.hoverStroke = true;

          if (type.toString().equals("Ohmmeter") && (e.name.toString().equals("pin-1-ohmmeter-I") || e.name.toString().equals("pin-1-2-ohmmeter-Vdiff"))){
          e.visible = false;
          e.hoverStroke = false;
          }
          else if (type.toString().equals("Voltmeter") && e.name.toString().equals("pin-1-2-voltmeter-Vdiff")){
          e.visible = false;
          e.hoverStroke = false;
          }
          else if (type.toString().equals("Ammeter") && e.name.toString().equals("pin-1-ammeter-I")){
          e.visible = false;
          e.hoverStroke = false;
          }

          e.canvasView.invalidate();
        }
      }
    }

    // Advanced text draws through the layout, so the layout is invalidated instead of the view.
    if (!getType().equals("Advanced text")) {
      if (view != null) {
        view.invalidate();
      }
    }

    if (getType().equals("Advanced text")) {
      if (layout != null){
        layout.invalidate();
      }
    }

    if (isWireMode()) {
      if (advancedTextView != null && bottomView != null) {
        advancedTextView.invalidate();
        bottomView.invalidate();
      }
    }

    invalidateLayout();
  }



  public void registerPins()
  {
    // One GridPoint is reused for every lookup, so its coordinates are overwritten on each pass.
    // New boards are therefore stored under b.anchor rather than under pinPos.
    GridPoint pinPos = new GridPoint();

    // pinIndices, pinPosY and pins must each hold at least pinCount entries.
    for (int i = 0; i < pinCount; i++) {
      pinPos.gridX = pinIndices[i];
      pinPos.gridY = pinPosY[i];
      BoardView b = Glob.circuitManager.pinViews.get(pinPos);

      if (b == null) {
        b = new BoardView(activity, pinPos);
        Glob.circuitManager.pinViews.put(b.anchor, b);
      }

      // The indexOf check stops a pin from being added or counted twice when registerPins runs
      // again for the same element.
      if (b.items.indexOf(pins[i]) == -1) {
        b.items.add(0, pins[i]);
        b.count++;
      }

      // A board is only redrawn once more than two pins share its grid point.
      if (b.count > 2) {
        b.view.invalidate();
      }
    }
  }

  
  /**
   * Every path returns true, so the click is always treated as handled, including when nothing
   * changes.
   */
  public static boolean handleClick(CircuitElement el) {
    if (Glob.circuitManager.mode != CircuitManager.PageState.PAGE_IDLE) {
      return true;
    }

    // In Restricted mode a click only acts on files not ending in "-finished.elst", never while
    // dragging and never on a Picture. In the "Logic gates" category, only a Switched source
    // reacts.
    if (Glob.userMode.equals("Restricted")) {
      if (!el.activity.isDragging && !el.getType().equals("Picture")) {
        if (!Glob.circuitManager.getFileName().endsWith("-finished.elst")) {
          String category = el.activity.currentCategory;
          if ((category == null || !category.equals("Logic gates"))
            || el.getType().equals("Switched source")) {
            Glob.circuitManager.refresh(false, false);
            el.setActive(true, true);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(el.activity);
            // Sound plays unless the "Sounds" preference is set to something other than "yes"; a
            // missing preference counts as "yes". A new MediaPlayer is created on every click.
            String sounds = prefs.getString("Sounds", "yes");
            if (sounds.equals("yes")) {
              MediaPlayer mp = MediaPlayer.create(el.activity.getApplicationContext(), R.raw.touch);
              mp.start();
            }

            if (el.getType().equals("Switched source")) {
              el.activity.toggleSimulation();
            } else {
              el.activity.runCalculation();
            }

            Glob.circuitManager.refresh(false, false);

            return true;
          }
        }
      }
    } else {
      Glob.circuitManager.clearSelection();

      // In Normal mode every type can be selected. In other modes, Picture, Textbox and Advanced
      // text can only be deselected by a click.
      if (Glob.userMode.equals("Normal")
        || (!el.getType().equals("Picture") && !el.getType().equals("Textbox") && !el.getType().equals("Advanced text"))) {
        if (Glob.userMode.equals("Normal") || !Glob.circuitManager.wires.contains(el)) {
          // Clicking an element that is already selected starts a drag. When more than one element
          // is selected, the clicked one is added without animation. Otherwise the page is
          // refreshed first, so it becomes the only animated selection.
          if (Glob.circuitManager.wires.contains(el)) {
            el.dragging = true;
          } else if (Glob.circuitManager.wires.size() > 1) {
            el.setActive(true, false);
          } else {
            Glob.circuitManager.refresh(false, false);
            el.setActive(true, true);
          }
        } else {
          el.setActive(false, false);
        }
      } else if (Glob.circuitManager.wires.contains(el)) {
        el.setActive(false, false);
      }

      // This snapshot of the selection is taken after the selection change above, so it includes
      // the clicked element.
      Glob.circuitManager.wires2 = new ArrayList<CircuitElement>(Glob.circuitManager.wires);
      el.snapToGrid(el.bottomPanel);
      GridPoint previousCursor = el.previousCursor;
      GridPoint anchor = el.anchor;
      // previousCursor gets the unsnapped anchor; snapToGrid wrote only into bottomPanel.
      previousCursor.gridX = anchor.gridX;
      previousCursor.gridY = anchor.gridY;

      Glob.circuitManager.updateSelectionMode();

      if (Glob.userMode.equals("Normal")) {
        Glob.circuitManager.checkMainActivity();
      }
      // assertMainActivity runs in every mode, while checkMainActivity runs only in Normal mode.
      Glob.circuitManager.assertMainActivity();

      return true;
    }

    return true;
  }



  public boolean snapToGrid(GridPoint bottomPanel) {
    float gridSize = Glob.gridSize;
    float centerX = anchor.gridX;
    float centerY = anchor.gridY;
    int x = (int) (gridSize * Math.round(centerX / gridSize));
    bottomPanel.gridX = x;
    int y = (int) (gridSize * Math.round(centerY / gridSize));
    bottomPanel.gridY = y;

    return true;
  }


  /**
   * Each entry in settings gets defaults for its empty fields, and a copy of it is inserted at the
   * front of elements. Because of this, the copies end up in reverse order.
   */
  public void validateSettings(List<ComponentView> settings)
  {
    for (ComponentView e : settings) {
      if (e.ruleText == null || e.ruleText.length() < 1) {
        e.ruleText.delete(0, e.ruleText.length());
        e.ruleText.append("#ff000000");
      }

      if (e.legend == null || e.legend.length() < 1) {
        e.legend.delete(0, e.legend.length());
        e.legend.append("#ffffffff");
      }

      if (e.marker == null || e.marker.length() < 1) {
        e.marker.delete(0, e.marker.length());
        e.marker.append("#ff000000");
      }

      if (e.bundle == null || e.bundle.length() < 1) {
        e.bundle.delete(0, e.bundle.length());
        e.bundle.append("#ff555555");
      }

      if (e.suffix2 == null || e.suffix2.length() < 1) {
        e.suffix2.delete(0, e.suffix2.length());
        e.suffix2.append("#ffffffff");
      }

      if (e.rating == null || e.rating.length() < 1) {
        e.rating.delete(0, e.rating.length());
        e.rating.append("#ffcccccc");
      }

      if (e.flagText == null || e.flagText.length() < 1) {
        e.flagText.delete(0, e.flagText.length());
        e.flagText.append("#cccccccc");
      }

      if (e.extra == null || e.extra.length() < 1) {
        e.extra.delete(0, e.extra.length());
        e.extra.append("4");
      }

      if (e.hintText == null || e.hintText.length() < 1) {
        e.hintText.delete(0, e.hintText.length());
        e.hintText.append("no");
      }

      if (e.labelText == null || e.labelText.length() < 1) {
        e.labelText.delete(0, e.labelText.length());
        e.labelText.append("no");
      }

      ComponentView elem = new ComponentView(activity);
      elem.setType(e.name.toString());
      elem.setLabel(e.label.toString());
      elem.setDescription(e.description.toString());
      elem.setSource2(e.kind.toString());
      elem.setBaseName(e.baseName.toString());
      elem.setOrigin(e.origin.toString());
      elem.setScope2(e.scope.toString());
      elem.setScope(e.pathway.toString());
      elem.setReference(e.reference.toString());
      elem.setIdentifier(e.identifier.toString());
      elem.setDetail(e.detail.toString());
      elem.setHint(e.hint.toString());
      elem.setSignal(e.signal.toString());
      elem.setSummary(e.summary.toString());
      elem.setPath(e.path.toString());
      elem.setAlias(e.alias.toString());
      elem.setRuleName(e.ruleName.toString());
      elem.setVersion(e.version.toString());
      elem.setVariant(e.variant.toString());
      elem.setLegend(e.legend.toString());
      elem.setMarker(e.marker.toString());
      elem.setFillColorName(e.fillColorName.toString());
      elem.setStrokeName(e.strokeName.toString());
      elem.setDisplayName(e.displayName.toString());
      elem.setHighlightColorName(e.highlightColorName.toString());
      elem.setWireName(e.wireName.toString());
      elem.setLane(e.lane.toString());
      elem.setTag(e.tag.toString());
      elem.setSizeText(e.sizeText.toString());
      elem.setLevelText(e.levelText.toString());
      elem.setIdText(e.idText.toString());
      elem.setColorSpec(e.colorSpec.toString());
      elem.setTail(e.tail.toString());
      elem.setRuleText(e.ruleText.toString());
      elem.setBundle(e.bundle.toString());
      elem.setSuffix2(e.suffix2.toString());
      elem.setRating(e.rating.toString());
      elem.setFlagText(e.flagText.toString());
      elem.setExtra(e.extra.toString());
      elem.setHintText(e.hintText.toString());
      elem.setLabelText(e.labelText.toString());

      elements.add(0, elem);
    }

    // This loop checks every element, not just the new copies. Each element writes the shared Glob
    // settings, so the last element in the list decides the final values.
    for (ComponentView e : elements) {
      e.sheet2 = this;

      // ruleName must be DEC, LIN or OCT and falls back to DEC. version must be AC, DC or
      // Transient and falls back to Transient.
      if (!(e.ruleName != null && (e.ruleName.toString().equals("DEC") || e.ruleName.toString().equals("LIN") || e.ruleName.toString().equals("OCT")))) {
        e.setRuleName("DEC");
        Glob.circuitManager.writeLog("Elem", "Wrong acType in setSettingsSubelements()");
      }

      if (!(e.version != null && (e.version.toString().equals("AC") || e.version.toString().equals("DC") || e.version.toString().equals("Transient")))) {
        e.setVersion("Transient");
        Glob.circuitManager.writeLog("Elem", "Wrong analysis in setSettingsSubelements()");
      }

      // variant must be "yes" or "no"; any other value turns the grid on and is saved back as
      // "yes".
      boolean fault = true;
      if (e.variant != null && e.variant.length() > 0) {
        if (e.variant.toString().equals("yes")) {
          Glob.showGrid = true;
          fault = false;
        } else if (e.variant.toString().equals("no")) {
          Glob.showGrid = false;
          fault = false;
        }
      }

      if (fault == true) {
        Glob.showGrid = true;
        e.setVariant("yes");
        Glob.circuitManager.writeLog("Elem", "Wrong value of showGrid in setSettingsSubelements()");
      }

      fault = true;
      if (e.legend != null && e.legend.length() > 0) {
        if (Glob.isColorString(e.legend.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setLegend("#ffffffff");
        Glob.circuitManager.writeLog("Elem", "Wrong value of canvasBackgroundColor in setSettingsSubelements()");
      }

      // Each color is parsed only after the field has been checked or replaced with a default
      // color string.
      Glob.canvasBackgroundColor = Glob.parseColorSafe(e.legend.toString());

      fault = true;
      if (e.marker != null && e.marker.length() > 0) {
        if (Glob.isColorString(e.marker.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setMarker("#ff000000");
        Glob.circuitManager.writeLog("Elem", "Wrong value of canvasTextColor in setSettingsSubelements()");
      }

      Glob.canvasTextColor = Glob.parseColorSafe(e.marker.toString());

      fault = true;
      if (e.bundle != null && e.bundle.length() > 0) {
        if (Glob.isColorString(e.bundle.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setBundle("#ff555555");
        Glob.circuitManager.writeLog("Elem", "Wrong value of plotForegroundColor in setSettingsSubelements()");
      }

      Glob.plotForegroundColor = Glob.parseColorSafe(e.bundle.toString());

      fault = true;
      if (e.suffix2 != null && e.suffix2.length() > 0) {
        if (Glob.isColorString(e.suffix2.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setSuffix2("#ffffffff");
        Glob.circuitManager.writeLog("Elem", "Wrong value of plotBackgroundColor in setSettingsSubelements()");
      }

      Glob.plotBackgroundColor = Glob.parseColorSafe(e.suffix2.toString());

      fault = true;
      if (e.rating != null && e.rating.length() > 0) {
        if (Glob.isColorString(e.rating.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setRating("#ffcccccc");
        Glob.circuitManager.writeLog("Elem", "Wrong value of boxBorderColor in setSettingsSubelements()");
      }

      Glob.boxBorderColor = Glob.parseColorSafe(e.rating.toString());

      fault = true;
      if (e.flagText != null && e.flagText.length() > 0) {
        if (Glob.isColorString(e.flagText.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setFlagText("#cccccccc");
        Glob.circuitManager.writeLog("Elem", "Wrong value of controlColor in setSettingsSubelements()");
      }

      Glob.controlColor = Glob.parseColorSafe(e.flagText.toString());

      // The activity's paint takes the control color straight away, so it matches the newly set
      // value.
      Glob.circuitManager.activity.paint.setColor(Glob.controlColor);

      fault = true;
      float graphLineWidth = 0.1f;
      if (e.extra != null && e.extra.length() > 0 && Glob.isFloatString(e.extra.toString()) == true) {
        graphLineWidth = Float.parseFloat(e.extra.toString());

        // The accepted range is 1 to 10, inclusive. A value outside it, or one that is not a
        // number, becomes 4.
        if (!(graphLineWidth < 1.0f) && !(graphLineWidth > 10.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setExtra("4");
        Glob.circuitManager.writeLog("Elem", "Wrong value of graphLineWidth in setSettingsSubelements()");
        graphLineWidth = 4.0f;
      }

      Glob.graphLineWidth = graphLineWidth;

      fault = true;
      float lineWidth = 0.1f;
      if (e.fillColorName != null && e.fillColorName.length() > 0 && Glob.isFloatString(e.fillColorName.toString()) == true) {
        lineWidth = Float.parseFloat(e.fillColorName.toString());

        // The accepted range is 0.2 to 20; the default is 5.
        if (!(lineWidth < 0.2) && !(lineWidth > 20.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        lineWidth = 5.0f;
        e.setFillColorName("5");
        Glob.circuitManager.writeLog("Elem", "Wrong value of lineWidth in setSettingsSubelements()");
      }

      Glob.lineWidth = lineWidth;

      fault = true;
      float minSize = 0.1f;
      if (e.displayName != null && e.displayName.length() > 0 && Glob.isFloatString(e.displayName.toString()) == true) {
        minSize = Float.parseFloat(e.displayName.toString());

        // The accepted range is 0 to 1; the default is 0.1.
        if (!(minSize < 0.0f) && !(minSize > 1.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setDisplayName("0.1");
        Glob.circuitManager.writeLog("Elem", "Wrong value of minSize in setSettingsSubelements()");
        minSize = 0.1f;
      }

      Glob.minSize = minSize;

      fault = true;
      float maxSize = 0.1f;
      if (e.highlightColorName != null && e.highlightColorName.length() > 0 && Glob.isFloatString(e.highlightColorName.toString()) == true) {
        maxSize = Float.parseFloat(e.highlightColorName.toString());

        // The accepted range is 1 to 100; the default is 40.
        if (!(maxSize < 1.0f) && !(maxSize > 100.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        maxSize = 40.0f;
        e.setHighlightColorName("40");
        Glob.circuitManager.writeLog("Elem", "Wrong value of maxSize in setSettingsSubelements()");
      }

      Glob.maxSize = maxSize;

      fault = true;
      if (e.wireName != null && e.wireName.length() > 0) {
        if (Glob.isColorString(e.wireName.toString()) == true) {
          // Color.parseColor throws on a malformed string, so it is only called after
          // isColorString has passed.
          Glob.circuitManager.linePaint.setColor(Color.parseColor(e.wireName.toString()));
          fault = false;
        }
      }

      if (fault == true) {
        Glob.circuitManager.linePaint.setColor(Color.parseColor("#22333333"));
        e.setWireName("#22333333");
        Glob.circuitManager.writeLog("Elem", "Wrong value of gridColor in setSettingsSubelements()");
      }

      fault = true;
      float boxMargins = 0.0f;
      if (e.lane != null && e.lane.length() > 0 && Glob.isFloatString(e.lane.toString()) == true) {
        boxMargins = Float.parseFloat(e.lane.toString());

        // The same 0 to 100 range with a default of 0 applies to both margin fields.
        if (!(boxMargins < 0.0f) && !(boxMargins > 100.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setLane("0");
        Glob.circuitManager.writeLog("Elem", "Wrong value of box margins in setSettingsSubelements()");
        boxMargins = 0.0f;
      }

      Glob.boxMargins = boxMargins;

      fault = true;
      float textboxMargins = 0.0f;
      if (e.tag != null && e.tag.length() > 0 && Glob.isFloatString(e.tag.toString()) == true) {
        textboxMargins = Float.parseFloat(e.tag.toString());

        if (!(textboxMargins < 0.0f) && !(textboxMargins > 100.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setTag("0");
        Glob.circuitManager.writeLog("Elem", "Wrong value of textbox margins in setSettingsSubelements()");
        textboxMargins = 0.0f;
      }

      Glob.textboxMargins = textboxMargins;

      // showPins, iecSymbols and autoTime are only normalized here to "yes" or "no". They are not
      // copied into Glob.
      fault = true;
      if (e.sizeText != null && e.sizeText.length() > 0) {
        if (e.sizeText.toString().equals("yes") || e.sizeText.toString().equals("no")) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setSizeText("yes");
        Glob.circuitManager.writeLog("Elem", "Wrong value of showPins in setSettingsSubelements()");
      }

      fault = true;
      if (e.levelText != null && e.levelText.length() > 0) {
        if (e.levelText.toString().equals("yes") || e.levelText.toString().equals("no")) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setLevelText("no");
        Glob.circuitManager.writeLog("Elem", "Wrong value of iecSymbols in setSettingsSubelements()");
      }

      fault = true;
      if (e.tail != null && e.tail.length() > 0) {
        if (e.tail.toString().equals("yes") || e.tail.toString().equals("no")) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setTail("yes");
        Glob.circuitManager.writeLog("Elem", "Wrong value of autoTime in setSettingsSubelements()");
      }

      fault = true;
      float precision = 0;
      // Precision must be an integer from 2 to 10; the default is 2.
      if (e.colorSpec != null && e.colorSpec.length() > 0 && Glob.isIntegerString(e.colorSpec.toString()) == true) {
        precision = Integer.parseInt(e.colorSpec.toString());

        if (precision >= 2 && precision <= 10) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setColorSpec("2");
        Glob.circuitManager.writeLog("Elem", "Wrong value of precision in setSettingsSubelements()");
        precision = 2.0f;
      }

      Glob.precision = (int) precision;

      // This runs after version has been normalized: dcOrAc is true for DC or AC and false for
      // Transient.
      if (!e.version.toString().equals("DC") && !e.version.toString().equals("AC")) {
        Glob.dcOrAc = false;
      } else
        Glob.dcOrAc = true;

      fault = true;
      if (e.ruleText != null && e.ruleText.length() > 0) {
        if (Glob.isColorString(e.ruleText.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setRuleText("#ff000000");
        Glob.circuitManager.writeLog("Elem", "Wrong value of lineColor in setSettingsSubelements()");
      }

      Glob.lineColor = Glob.parseColorSafe(e.ruleText.toString());
    }
  }

  /**
   * Labels are created before the bounding and select boxes, and the bounds are updated last.
   */
  public void insertElement(ComponentView e, boolean override, boolean forced, boolean copyDraw)
  {
    createLabels2(e, override, forced, copyDraw, true);
    createBoundingAndSelectBox2();
    updateBounds();
  }
}
