/*
 * Base class for Robolectric tests that talk to PanelServer. The order in startPanel matters: the
 * server must run and apiUrl must point at it before any ContentManager is built. ContentManager's
 * static instance is cleared so lists kept by an earlier test are not served. waitFor is how a
 * test sees ApiClient's answers, which arrive as tasks posted to the main looper.
 */
package com.s9h.family97;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.content.ContentManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import panel.PanelServer;

/**
 * Runs each test against a fresh panel stand-in on a free port of this machine, with the app's
 * singletons and static login state reset. Robolectric creates manifest providers only when they
 * are first asked for, so Picasso's provider is set up here, as a device does at start, for a
 * Picasso built anew on this test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected PanelServer panel;

    @Before
    public void startPanel() throws Exception {
        panel = PanelServer.start(0);
        ApiConfig.apiUrl = panel.url() + "/api";
        ReflectionHelpers.setStaticField(ContentManager.class, "instance", null);
        // Reset to the username and password mode with no host, so no test inherits another test's
        // login.
        Application.activationMode = 0;
        Application.host = null;
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.s9h.family97.com.squareup.picasso");
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** Runs the main looper until the condition holds, as the network answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        // Each pass runs every task posted so far and then checks the condition; the 10 ms sleep
        // gives the network thread time. After 10 seconds the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Lays the list out on an area large enough for all its rows and returns the row at pos. */
    protected static RecyclerView.ViewHolder row(RecyclerView rv, int pos) {
        // An exact 4000 by 4000 pixel area binds every row that fits in it; a row beyond that area
        // is not laid out, and the lookup returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 4000, 4000);
        return rv.findViewHolderForAdapterPosition(pos);
    }
}
