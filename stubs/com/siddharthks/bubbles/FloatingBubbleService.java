package com.siddharthks.bubbles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.WidgetService;

/**
 * Stand-in for the floating-bubble library that WidgetService extends, written for this project.
 * It adds the bubble icon to an overlay window; tapping it shows or hides the expandable view:
 * row 1 (minus, counters 1 and 3, plus), row 2 (minus, counter 2, plus; hidden until shown) and
 * the timer, open-app and expand buttons. Physics, dragging and the remove target are not rebuilt.
 * Each view carries a tag (bubble, badge, expandable, row2, minus, counter1, ..., loading).
 */
public abstract class FloatingBubbleService extends Service {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private FloatingBubbleConfig config;
    private View root;
    private ImageView bubble;
    private TextView badge, loading;
    private final TextView[] counters = new TextView[3];
    private Button timer;
    private ImageButton expandButton;
    private View row2, expandable;
    private int notificationCounter = 0;

    protected abstract FloatingBubbleConfig getConfig();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        removeBubble();
        config = getConfig();
        FrameLayout bubbleFrame = new FrameLayout(this);
        bubble = new ImageView(this);
        bubble.setTag("bubble");
        bubble.setImageDrawable(config.bubbleIcon);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpansionVisibility();
            }
        });
        bubbleFrame.addView(bubble, dp(config.bubbleIconDp), dp(config.bubbleIconDp));
        badge = new TextView(this);
        badge.setTag("badge");
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.RED);
        bubbleFrame.addView(badge, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.END));
        increaseNotificationCounterBy(0);

        LinearLayout row1 = row(button("minus", "−", config.onMinusClicked), counters[0] = counter("counter1"),
                counters[2] = counter("counter3"), button("plus", "+", config.onPlusClicked));
        row2 = row(button("minus2", "−", config.onMinus2Clicked), counters[1] = counter("counter2"),
                button("plus2", "+", config.onPlus2Clicked));
        expandButton = new ImageButton(this);
        expandButton.setImageDrawable(config.bubbleExpansionIcon);
        expandButton.setBackgroundColor(config.triangleColor);
        expandButton.setTag("expand");
        expandButton.setOnClickListener(config.onExpandClicked);
        loading = counter("loading");
        loading.setText("…");
        timer = button("timer", "", config.onTimerClicked);
        LinearLayout panel = row(row1, row2, row(timer, button("open", "Open", config.onOpenAppClicked), expandButton, loading));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("expandable");
        int padding = dp(config.paddingDp);
        panel.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(config.expandableColor);
        background.setCornerRadius(dp(config.borderRadiusDp));
        panel.setBackground(background);
        // config.expandableView is never read here: this stub shows the panel it builds itself,
        // while the library shows the expandable view given in the config when the bubble is
        // tapped.
        expandable = panel;

        root = row(bubbleFrame, panel);
        row2.setTag("row2");
        row2.setVisibility(View.GONE);
        expandable.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        setCounters(config.currentValues);
        setTimerOn(config.timerOn);
        showExpandButton(config.showExpandButton);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WRAP, WRAP,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = config.gravity | Gravity.TOP;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(root, params);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeBubble();
        super.onDestroy();
    }

    private void removeBubble() {
        if (root != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(root);
            root = null;
        }
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private LinearLayout row(View... views) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (View view : views) {
            row.addView(view);
        }
        return row;
    }

    private Button button(String tag, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setTag(tag);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private TextView counter(String tag) {
        TextView text = new TextView(this);
        text.setTag(tag);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setWidth(dp(WidgetService.WIDTH_ONE_COUNTER));
        return text;
    }

    /** A disabled counter is hidden; a stopped one shows a grey square. */
    protected void setCounters(int[] values) {
        for (int i = 0; i < counters.length; i++) {
            boolean stopped = values[i] == WidgetService.COUNTER_STOPPED;
            counters[i].setText(stopped ? "■" : String.valueOf(values[i]));
            counters[i].setTextColor(stopped ? Color.GRAY : Color.BLACK);
            counters[i].setVisibility(values[i] == WidgetService.COUNTER_DISABLED ? View.GONE : View.VISIBLE);
        }
    }

    protected void setTimerOn(boolean on) {
        timer.setText(on ? "Timer on" : "Timer off");
        timer.setBackgroundColor(on ? 0xFF4CAF50 : Color.LTGRAY);
    }

    protected void setLoading(boolean isLoading) {
        loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    protected void showSecondaryCounter(boolean show) {
        row2.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showExpandButton(boolean show) {
        expandButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void toggleExpansionVisibility() {
        expandable.setVisibility(expandable.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    protected void updateBubbleIcon(Drawable icon) {
        bubble.setImageDrawable(icon);
    }

    protected void restoreBubbleIcon() {
        bubble.setImageDrawable(config.bubbleIcon);
    }

    /** The count shows as a badge on the bubble while it is above 0. */
    protected void increaseNotificationCounterBy(int amount) {
        notificationCounter += amount;
        badge.setText(String.valueOf(notificationCounter));
        badge.setVisibility(notificationCounter > 0 ? View.VISIBLE : View.GONE);
    }

    protected void decreaseNotificationCounterBy(int amount) {
        increaseNotificationCounterBy(-amount);
    }

    protected Context getContext() {
        return this;
    }
}
