package com.sellemex.electricpuzzles;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DbgTest {
    static void dump(MainActivity a, String w) {
        for (View v : new View[]{a.rootLayout, a.canvasFrame2, a.canvasFrame, a.rightFrame, a.canvasOverlay, app.circuit.AppState.circuitManager.layout})
            System.out.println(w + " " + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " lp=" + v.getLayoutParams().width + "x" + v.getLayoutParams().height);
    }
    @Test public void t() throws Exception {
        MainActivity a = StartApp.launch().get();
        dump(a, "launch");
        StartApp.screenshot(a, "x.png");
        dump(a, "shot");
        PagesTest.tap(a, a.categoryMenu, 0);
        dump(a, "page2");
        PagesTest.tap(a, a.categoryPanelTop, 0);
        dump(a, "canvas");
        StartApp.screenshot(a, "x.png");
        dump(a, "canvas-shot");
        StartApp.screenshot(a, "x.png");
        dump(a, "canvas-shot2");
    }
}
