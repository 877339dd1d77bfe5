/*
 * Drives one WidgetService in a Robolectric test: the field creates the service, deliver() hands
 * it intents, and the lookups find its controls by tag in the windows it added. Views are looked
 * up again on every call and never kept, so a rebuilt window is still found.
 */
package com.bratanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts WidgetService as Android does, delivers its intents and taps its bubble's views. */
class Widget {
    final ServiceController<WidgetService> controller = Robolectric.buildService(WidgetService.class).create();

    static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), WidgetService.class).setAction(action);
    }

    Widget deliver(Intent intent) {
        // Every delivery uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        return this;
    }

    View view(String tag) {
        // Returns the first view carrying the tag across all windows the window manager holds, or
        // null when none does.
        ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            View view = window.findViewWithTag(tag);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    boolean shows(String tag) {
        // isShown() also needs every ancestor visible, so a control inside the closed panel counts
        // as not shown.
        return view(tag) != null && view(tag).isShown();
    }

    String text(String tag) {
        return ((TextView) view(tag)).getText().toString();
    }

    /** Taps a control the user can see, then waits until the request it started has ended. */
    void tap(String tag) throws InterruptedException {
        if (!shows(tag)) {
            throw new IllegalStateException(tag + " is not shown");
        }
        view(tag).performClick();
        settle();
    }

    /** Runs the main looper until no request is loading; requests run on AsyncTask's threads. */
    void settle() throws InterruptedException {
        // Waits about ten seconds at most, then returns without failing; a loading view inside a
        // closed panel never holds it.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shows("loading")) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
