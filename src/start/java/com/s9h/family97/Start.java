/*
 * Runs under JUnit so Robolectric can host the activity, and native graphics mode makes the drawn
 * bitmap hold real pixels. The API address is set before the activity is built, so any panel
 * request made during setup goes to this server.
 */
package com.s9h.family97;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.s9h.family97.ui.activity.M3uListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import panel.PanelServer;

/**
 * The start: brings up the panel stand-in, points the app's API address at it and launches the
 * launcher activity in Robolectric, the app's host here. It saves the window as target/start.png
 * and prints the texts on screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        PanelServer panel = PanelServer.start(0);
        ApiConfig.apiUrl = panel.url() + "/api";
        System.out.println("Panel stand-in at " + panel.url() + ", API address " + ApiConfig.apiUrl);

        // setup() runs create, start and resume and makes the window visible, so the decor view
        // has a nonzero size; createBitmap rejects a zero width or height.
        M3uListActivity activity = Robolectric.buildActivity(M3uListActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " is showing (target/start.png):");
        printTexts(root);
        panel.stop();
    }

    /**
     * Walks the view tree depth first, skipping any view that is not visible together with its
     * children. Each TextView prints its text, or its hint when the text is empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
