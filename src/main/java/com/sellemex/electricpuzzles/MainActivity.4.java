package com.sellemex.electricpuzzles;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import c.j.a.e_2;
import app.circuit.AppState;
import app.circuit.CircuitElement;
import app.circuit.Sheet;

public class MainActivity extends e_2 {
    public LinearLayout panelLayout;
    public ImageButton backButton;
    public LinearLayout buttonRow;
    public HorizontalScrollView scrollView;
    public FrameLayout canvasFrame2;
    public LinearLayout buttonLayout;
    public LinearLayout bottomLayout;

    /**
     * Starts a run with view, lock and temp state reset and change markers cleared, or resets when
     * already simulating.
     */
    public void toggleSimulation() {
        AppState.isStopping = false;
        if (!AppState.simulating) {
            stopTimer();
            Sheet mainPage = AppState.sheetStore.findSheet("Main");
            AppState.dragActive = false;
            AppState.zoomActive = false;
            AppState.selectedElement = null;
            AppState.gridSnap = false;
            AppState.showGrid = false;
            AppState.showLabels = false;
            AppState.showWires = true;
            AppState.showPins = true;
            AppState.showValues = true;
            AppState.autoRoute = true;
            AppState.overlapAllowed = false;
            AppState.hasOffset = false;
            AppState.offsetX = 0f;
            AppState.offsetY = 0f;
            AppState.lockLayout = false;
            AppState.lockPins = false;
            AppState.lockLabels = false;
            AppState.lockWires = false;
            AppState.lockValues = false;
            AppState.lockGrid = false;

            for (CircuitElement ce : AppState.circuit.elements) {
                ce.hasChanges = false;
            }

            // The offset applies only when the Main sheet's tail reads "yes". It is twice the
            // circuit's largest offset, so 15 gives offsetX 30. A non-positive maximum keeps
            // offsetX 0 and hasOffset false.
            if (mainPage.tail.toString().equals("yes")) {
                float m = AppState.circuit.maxOffset();
                if (m > 0) {
                    AppState.offsetX = m * 2f;
                    AppState.hasOffset = true;
                } else {
                    AppState.offsetX = 0;
                    AppState.hasOffset = false;
                }
            }
            AppState.speedIndex = 1;
            AppState.stepCount = 1;
            AppState.tempA = null;
            AppState.tempB = null;
            AppState.tempC = null;
            AppState.tempD = null;

            AppState.resetOnStart = false;

            // The flag turns true only after every reset above, just before the timer starts.
            AppState.simulating = true;
            startTimer2();
            // The pause icon is set only in "Normal" display mode and only when backButton exists.
            if (AppState.displayMode.equals("Normal")) {
                if (backButton != null)
                    backButton.setImageResource(R.drawable.ic_media_pause_black);
            }
        } else {
            resetSimulation();
        }

        // Runs on both the start and reset paths.
        AppState.circuit.refresh(true, true);
    }


    public void showSimulationMenu(View view) {
        PopupMenu simPopup = new PopupMenu(this, view);
        simPopup.getMenu().add(getResources().getString(R.string.Run));
        simPopup.getMenu().add(getResources().getString(R.string.Run_and_Show_All));
        simPopup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String itemTitle = (String)item.getTitle();
                        // Only an exact match with the Run title calls startSimulation. Every
                        // other item, including Run_and_Show_All, goes through toggleSimulation,
                        // which resets instead when a simulation is already running.
                        if (itemTitle.equals(getResources().getString(R.string.Run)))
                            startSimulation();
                        else
                            toggleSimulation();
                        return true;
                    }
                }
        );
        simPopup.show();
    }

}
