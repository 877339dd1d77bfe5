/*
 * Checks WidgetService end to end under Robolectric: each test starts a WidgetBackend on loopback,
 * drives the service through a Widget with intents and taps, then asserts on the bubble's tagged
 * views, toasts, broadcasts, started activities, the widget SharedPreferences and the counters the
 * backend holds. The backend's URL reaches the service through the widget.backend system property,
 * which is set before any Widget is built. Taps that start a request settle until the loading view
 * is gone, so the assertions see the reply.
 */
package com.bratanex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.WidgetBackend;
import fr.crochetou.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
    /**
     * Preferences key for the service's timer entries, read here as a JSON object whose projects
     * array holds project_id and time pairs.
     */
    private static final String TIMERS = "projects_with_timer_last_updated_to_reset";
    private WidgetBackend backend;

    @Before
    public void startBackend() throws Exception {
        // A fresh server for each test reloads projects.json, so counters changed by one test
        // start again from the file in the next.
        backend = new WidgetBackend("stubs/backend/projects.json");
        System.setProperty("widget.backend", backend.url());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Uses project 7 with token-7, the pair the backend accepts in these tests; value1 and value2
     * become counters one and two.
     */
    private static Intent init(int value1, int value2) {
        return Widget.intent("initWithValue").putExtra("value1", value1).putExtra("value2", value2)
                .putExtra("projectId", 7).putExtra("authToken", "token-7");
    }

    /**
     * Opens the panel with a plain click, because the bubble is always shown and no request needs
     * settling.
     */
    private static Widget open(Intent init) {
        Widget widget = new Widget().deliver(init);
        widget.view("bubble").performClick();
        return widget;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("widget", Context.MODE_PRIVATE);
    }

    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private static JSONArray stored() throws Exception {
        return new JSONObject(prefs().getString(TIMERS, "")).getJSONArray("projects");
    }

    /**
     * Reads the backend's own project object, which each accepted POST changes in place, so it
     * reflects what the service sent.
     */
    private int counter(int projectId, String name) throws Exception {
        return backend.project(projectId).getJSONObject("counters").getInt(name);
    }

    @Test
    public void initWithValueShowsCountersAndExpandButtonOnlyWhileCounterTwoIsInUse() {
        Widget widget = new Widget().deliver(init(3, 5));
        assertTrue(widget.shows("bubble"));
        assertFalse(widget.shows("expandable"));
        widget.view("bubble").performClick();
        assertEquals("3", widget.text("counter1"));
        assertEquals("5", widget.text("counter2"));
        assertTrue(widget.shows("expand"));
        assertFalse(widget.shows("counter3"));
        assertEquals("Timer off", widget.text("timer"));
        // With counter two disabled there is nothing to expand, so the button stays hidden.
        assertFalse(open(init(3, WidgetService.COUNTER_DISABLED)).shows("expand"));
    }

    @Test
    public void setValueShowsNewCountersAndDisabledCounterTwoHidesRowTwo() throws Exception {
        Widget widget = open(init(3, 5));
        widget.tap("expand");
        // Reusing init with another action keeps project 7 and its token on the setValue intent.
        widget.deliver(init(4, 6).setAction("setValue"));
        assertEquals("4", widget.text("counter1"));
        assertEquals("6", widget.text("counter2"));
        assertTrue(widget.shows("row2"));
        widget.deliver(init(4, WidgetService.COUNTER_DISABLED).setAction("setValue"));
        assertFalse(widget.shows("row2"));
        assertFalse(widget.shows("expand"));
    }

    @Test
    public void updateIconThenRestoreIcon() {
        Widget widget = new Widget().deliver(init(0, 0));
        Drawable icon = ((ImageView) widget.view("bubble")).getDrawable();
        widget.deliver(Widget.intent("updateIcon"));
        // restoreIcon must bring back the very same Drawable object, so the test compares
        // identity, not pixels.
        assertNotSame(icon, ((ImageView) widget.view("bubble")).getDrawable());
        widget.deliver(Widget.intent("restoreIcon"));
        assertSame(icon, ((ImageView) widget.view("bubble")).getDrawable());
    }

    @Test
    public void increaseAndDecreaseMoveTheBadge() {
        // Badge trace: two increases take it from 0 to 1 to 2, and it shows 2; two decreases bring
        // it back to 0, where it is hidden.
        Widget widget = new Widget().deliver(init(0, 0)).deliver(Widget.intent("increase")).deliver(Widget.intent("increase"));
        assertEquals("2", widget.text("badge"));
        widget.deliver(Widget.intent("decrease")).deliver(Widget.intent("decrease"));
        assertFalse(widget.shows("badge"));
    }

    @Test
    public void toggleExpansionAndBubbleTapShowAndHideTheExpandableView() throws Exception {
        Widget widget = new Widget().deliver(init(0, 0)).deliver(Widget.intent("toggleExpansion"));
        assertTrue(widget.shows("expandable"));
        // Each bubble tap flips the panel: it is open after toggleExpansion, then closed, then
        // open again.
        widget.tap("bubble");
        assertFalse(widget.shows("expandable"));
        widget.tap("bubble");
        assertTrue(widget.shows("expandable"));
    }

    @Test
    public void expandButtonShowsAndHidesRowTwo() throws Exception {
        Widget widget = open(init(0, 0));
        widget.tap("expand");
        assertTrue(widget.shows("row2"));
        widget.tap("expand");
        assertFalse(widget.shows("row2"));
    }

    @Test
    public void openAppStartsMainActivityInANewTask() throws Exception {
        open(init(0, 0)).tap("open");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void nullIntentIsNotKeptAliveAndAnIntentWithNoActionIsIgnored() {
        // Calls onStartCommand directly, bypassing deliver(). A null intent asks Android not to
        // restart the service, while an intent with no action only keeps it running.
        assertEquals(Service.START_NOT_STICKY, new Widget().controller.get().onStartCommand(null, 0, 1));
        assertEquals(Service.START_STICKY, new Widget().controller.get().onStartCommand(new Intent(), 0, 1));
    }

    @Test
    public void plusAndMinusOnBothRowsPostAndShowTheReply() throws Exception {
        // The seeded entry for project 3 must survive untouched while project 7's entry is
        // appended after it.
        prefs().edit().putString(TIMERS, "{\"projects\":[{\"project_id\":3,\"time\":5}]}").commit();
        Widget widget = open(init(0, 0));
        long before = System.currentTimeMillis();
        widget.view("plus").performClick();
        // This is checked before settle(): the request runs off the main thread, so loading shows
        // until its reply is posted back.
        assertTrue(widget.shows("loading"));
        widget.settle();
        assertFalse(widget.shows("loading"));
        assertEquals("1", widget.text("counter1"));
        assertEquals("{\"project_id\":3,\"time\":5}", stored().getJSONObject(0).toString());
        assertEquals(7, stored().getJSONObject(1).getInt("project_id"));
        assertTrue(stored().getJSONObject(1).getLong("time") >= before);
        assertTrue(widget.shows("row2"));
        widget.tap("plus2");
        widget.tap("plus2");
        widget.tap("minus2");
        widget.tap("minus");
        // Trace: counter one went from 0 to 1 and back to 0. Counter two went +1, +1, −1 to reach
        // 1, which matches the backend's current_num2.
        assertEquals("0", widget.text("counter1"));
        assertEquals("1", widget.text("counter2"));
        assertEquals(1, counter(7, "current_num2"));
        // Four more posts for project 7 still leave two entries, so its entry is updated rather
        // than added again.
        assertEquals(2, stored().length());
        // The newest broadcast names the project whose counters listeners should refresh.
        Intent refresh = broadcasts().get(broadcasts().size() - 1);
        assertEquals("refresh_counters", refresh.getStringExtra("action"));
        assertEquals(7, refresh.getIntExtra("projectId", 0));
        assertTrue(refresh.hasExtra("timerLastUpdated"));
    }

    @Test
    public void partFinishedAndCommentsShowToastsAndStopTheCounters() throws Exception {
        Widget widget = open(init(0, 0));
        widget.tap("plus");
        // The second plus reaches a row with a note in the data file. The third reaches the part's
        // last row, so the reply carries part_finished and both counters show the stopped mark.
        widget.tap("plus");
        assertEquals("Change to the blue yarn", ShadowToast.getTextOfLatestToast());
        widget.tap("plus");
        assertEquals("Part finished", ShadowToast.getTextOfLatestToast());
        assertEquals("■", widget.text("counter1"));
        assertEquals("■", widget.text("counter2"));
    }

    @Test
    public void finishedProjectShowsItsToastAndPlusSendsNothingMore() throws Exception {
        // Project 9 with token-9 and counter two disabled; a single plus ends its last part, so
        // the backend replies finished.
        Widget widget = open(init(4, WidgetService.COUNTER_DISABLED).putExtra("projectId", 9).putExtra("authToken", "token-9"));
        widget.tap("plus");
        assertEquals("Project finished", ShadowToast.getTextOfLatestToast());
        assertEquals("■", widget.text("counter1"));
        // A plain click, since tap would settle. With counter one stopped no request starts,
        // loading stays hidden and the backend keeps 5.
        widget.view("plus").performClick();
        assertFalse(widget.shows("loading"));
        assertEquals(5, counter(9, "current_num"));
    }

    @Test
    public void wrongTokenShowsTheErrorAndKeepsTheCounters() throws Exception {
        // The backend answers 401, so exactly one toast shows the error. Counter one keeps the 2
        // from the intent, and the backend's own count stays at 0.
        Widget widget = open(init(2, 0).putExtra("authToken", "wrong"));
        widget.tap("plus");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("2", widget.text("counter1"));
        assertFalse(widget.shows("loading"));
        assertEquals(0, counter(7, "current_num"));
    }

    @Test
    public void plusSendsNothingWhileCounterOneIsStopped() throws Exception {
        // An init with no value extras; plus must start no request.
        Widget widget = open(Widget.intent("initWithValue").putExtra("projectId", 7).putExtra("authToken", "token-7"));
        widget.view("plus").performClick();
        assertFalse(widget.shows("loading"));
        assertEquals(0, counter(7, "current_num"));
    }

    @Test
    public void startedTimerExpiresAfterTwentyMinutes() throws Exception {
        Widget widget = open(init(0, 0));
        long before = System.currentTimeMillis();
        widget.tap("timer");
        assertEquals("Timer on", widget.text("timer"));
        assertTrue(stored().getJSONObject(0).getLong("time") >= before);
        assertEquals("toggle_timer", broadcasts().get(0).getStringExtra("action"));
        // Advances the main looper's clock without real waiting. One second short of 20 minutes
        // the timer is still on, and the last second turns it off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20).minusSeconds(1));
        assertEquals("Timer on", widget.text("timer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Timer off", widget.text("timer"));
        // Turning the timer off writes time 0 for project 7; preferences start empty in each test,
        // so this is the only entry.
        assertEquals("{\"projects\":[{\"project_id\":7,\"time\":0}]}", prefs().getString(TIMERS, ""));
        assertEquals("toggle_timer", broadcasts().get(1).getStringExtra("action"));
    }

    @Test
    public void stoppingTheTimerPostsTheRunningSpan() throws Exception {
        // The timer is already running here: 60000 ms have elapsed, plus 30 s since the last
        // update.
        Widget widget = open(init(0, 0).putExtra("timeElapsed", 60000L).putExtra("timerLastUpdated", System.currentTimeMillis() - 30000));
        assertEquals("Timer on", widget.text("timer"));
        widget.tap("timer");
        assertEquals("Timer off", widget.text("timer"));
        // Trace: 60 s plus 30 s gives 90 s posted as timeElapsed; the upper bound of 94 allows for
        // time spent in the test.
        assertTrue(backend.project(7).getLong("timeElapsed") >= 90 && backend.project(7).getLong("timeElapsed") < 95);
        assertEquals("{\"projects\":[{\"project_id\":7,\"time\":0}]}", prefs().getString(TIMERS, ""));
        // The first broadcast, sent on stopping, carries no timerLastUpdated.
        assertFalse(broadcasts().get(0).hasExtra("timerLastUpdated"));
    }
}
