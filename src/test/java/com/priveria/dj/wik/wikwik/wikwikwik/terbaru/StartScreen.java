/*
 * Loads the chosen screen with the feed served and waits for its list to hold at least one row. It
 * then lays the window's root view out at 480 × 800 by hand, paints it into a bitmap and saves
 * that as a PNG. Last, it walks the view tree for its texts. The screen is built while the server
 * runs; drawing and printing happen after it closes.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: builds the manifest's screen named by -Dscreen (Audio480738 by default) the way the host does, draws it
 * to target/&lt;screen&gt;.png and prints its visible texts. A podcast feed that a screen expands is served from
 * src/test/resources/podcast.xml on 127.0.0.1 (LocalServer). Run with
 * {@code mvn -q test -Dtest=StartScreen -Dscreen=Audio480738}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio480738");
        // The name is resolved in this test's own package, so -Dscreen takes only the simple class
        // name.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Host.start();
        Activity activity;
        try (LocalServer server = new LocalServer()) {
            server.put("/djwikwik/podcast.xml", "application/rss+xml", getClass().getResourceAsStream("/podcast.xml").readAllBytes());
            activity = Robolectric.buildActivity(type).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The result is not asserted: a list that never fills is still drawn and printed.
            Host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        }
        View decor = activity.getWindow().getDecorView();
        // Nothing lays the decor view out under the test, so it is measured exactly at the
        // bitmap's size before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen + " -> target/" + screen + ".png");
        printTexts(decor);
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE hides its whole subtree, and empty
     * texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
