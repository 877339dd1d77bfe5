package com.bratanex;

import static org.junit.Assert.*;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
    private static Intent init(int value1, int value2) {
        return Widget.intent("initWithValue").putExtra("value1", value1).putExtra("value2", value2)
                .putExtra("projectId", 7).putExtra("authToken", "token-7");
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
        widget.deliver(init(3, WidgetService.COUNTER_DISABLED));
        widget.view("bubble").performClick();
        assertFalse(widget.shows("expand"));
    }

    @Test
    public void nullIntentIsNotKeptAlive() {
        assertEquals(Service.START_NOT_STICKY, new Widget().controller.get().onStartCommand(null, 0, 1));
    }
}
