/*
 * The start test launches a WidgetBackend on the data file named by the data property and delivers
 * initWithValue. It then performs each step listed in the steps property. After every step it
 * prints the visible controls with their texts, any icon swap, and the toasts, broadcasts and
 * activity starts that are new since the last step. Intent extras are read from system properties
 * of the same names.
 */
package com.bratanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.WidgetBackend;

/**
 * The start, not a test: runs WidgetService as the app and the user do, against the backend
 * stand-in, and prints what the bubble shows after each step. Run by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {
    /**
     * Steps named here are delivered as intents of that action; any other step is taken as the tag
     * of a control to tap.
     */
    private static final List<String> ACTIONS = Arrays.asList("initWithValue", "setValue", "updateIcon", "restoreIcon", "increase", "decrease", "toggleExpansion");
    /**
     * Counts the toasts and broadcasts already printed, so each step prints only the new ones.
     */
    private int toasts = 0, broadcasts = 0;
    /**
     * Holds the bubble's drawable after the first init; later steps compare against this object to
     * report a swapped icon.
     */
    private Drawable icon;

    @Test
    public void start() throws Exception {
        WidgetBackend backend = new WidgetBackend(System.getProperty("data", "stubs/backend/projects.json"));
        System.setProperty("widget.backend", backend.url());
        Widget widget = new Widget();
        step(widget, "initWithValue");
        icon = ((ImageView) widget.view("bubble")).getDrawable();
        // Steps are comma-separated, and entries left empty are skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                step(widget, step);
            }
        }
        backend.stop();
    }

    /** Delivers an intent action with the extras given as system properties, or taps a control. */
    private void step(Widget widget, String step) throws InterruptedException {
        String result = "";
        if (ACTIONS.contains(step)) {
            // Every action intent carries the same extras, whichever ones the action reads. A
            // number that does not parse throws NumberFormatException and ends the run.
            Intent intent = Widget.intent(step).putExtra("authToken", System.getProperty("authToken"));
            for (String name : new String[]{"value1", "value2", "value3", "projectId"}) {
                if (System.getProperty(name) != null) {
                    intent.putExtra(name, Integer.parseInt(System.getProperty(name)));
                }
            }
            for (String name : new String[]{"timeElapsed", "timerLastUpdated", "internalTimer"}) {
                if (System.getProperty(name) != null) {
                    intent.putExtra(name, Long.parseLong(System.getProperty(name)));
                }
            }
            widget.deliver(intent);
        } else {
            try {
                widget.tap(step);
            } catch (IllegalStateException e) {
                // A control that is not shown is reported next to the step, and the session goes
                // on.
                result = " (" + e.getMessage() + ")";
            }
        }
        StringBuilder shows = new StringBuilder();
        for (String tag : new String[]{"bubble", "badge", "expandable", "counter1", "counter2", "counter3", "row2", "expand", "timer", "loading"}) {
            View view = widget.view(tag);
            // Counters are listed whenever they themselves are visible, even inside a closed
            // panel, so their values still print; other tags are listed only when actually on
            // screen.
            if (view != null && view.getVisibility() == View.VISIBLE && (view.isShown() || tag.startsWith("counter"))) {
                shows.append(' ').append(tag).append(tag.startsWith("counter") || tag.equals("badge") || tag.equals("timer") ? "=" + widget.text(tag) : "");
            }
        }
        boolean ownIcon = icon == null || icon == ((ImageView) widget.view("bubble")).getDrawable();
        System.out.println("> " + step + result + "\n  shows:" + shows + (ownIcon ? "" : " (bubble icon swapped)"));
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            // Only the latest toast's text can be read, so earlier new toasts print as an
            // ellipsis.
            System.out.println("  toast: " + (toasts == ShadowToast.shownToastCount() - 1 ? ShadowToast.getTextOfLatestToast() : "…"));
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("  broadcast " + sent.get(broadcasts).getAction() + " " + sent.get(broadcasts).getExtras());
        }
        // Drains the started-activity queue so that each start is printed once.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  started " + started.getComponent().getClassName() + " flags 0x" + Integer.toHexString(started.getFlags()));
        }
    }
}
