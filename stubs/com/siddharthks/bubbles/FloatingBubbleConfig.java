/*
 * Collects bubble options through a chained Builder, where each setter writes one option into a
 * single config object held by that builder and returns the builder. build() returns that same
 * object, not a copy, so setter calls made after build() still change it. The fields are
 * package-private, so only classes in this package read them.
 */
package com.siddharthks.bubbles;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for the floating-bubble library's configuration, written for this project: the options
 * that WidgetService sets, kept by the Builder and read by the FloatingBubbleService stand-in.
 */
public class FloatingBubbleConfig {
    Drawable bubbleIcon, removeBubbleIcon, bubbleExpansionIcon;
    View expandableView;
    int bubbleIconDp, removeBubbleIconDp, paddingDp, borderRadiusDp, expandableColor, triangleColor, gravity, touchClickTime;
    boolean timerOn, physicsEnabled, moveBubbleOnTouch, showExpandButton;
    View.OnClickListener onPlusClicked, onMinusClicked, onPlus2Clicked, onMinus2Clicked, onTimerClicked, onOpenAppClicked, onExpandClicked;
    int[] currentValues;

    public static class Builder {
        private final FloatingBubbleConfig config = new FloatingBubbleConfig();

        public Builder bubbleIcon(Drawable icon) { config.bubbleIcon = icon; return this; }
        public Builder removeBubbleIcon(Drawable icon) { config.removeBubbleIcon = icon; return this; }
        public Builder bubbleExpansionIcon(Drawable icon) { config.bubbleExpansionIcon = icon; return this; }
        public Builder expandableView(View view) { config.expandableView = view; return this; }
        public Builder bubbleIconDp(int dp) { config.bubbleIconDp = dp; return this; }
        public Builder removeBubbleIconDp(int dp) { config.removeBubbleIconDp = dp; return this; }
        public Builder paddingDp(int dp) { config.paddingDp = dp; return this; }
        public Builder borderRadiusDp(int dp) { config.borderRadiusDp = dp; return this; }
        public Builder expandableColor(int color) { config.expandableColor = color; return this; }
        public Builder triangleColor(int color) { config.triangleColor = color; return this; }
        public Builder gravity(int gravity) { config.gravity = gravity; return this; }
        public Builder touchClickTime(int time) { config.touchClickTime = time; return this; }
        public Builder timerOn(boolean on) { config.timerOn = on; return this; }
        public Builder physicsEnabled(boolean enabled) { config.physicsEnabled = enabled; return this; }
        public Builder moveBubbleOnTouch(boolean move) { config.moveBubbleOnTouch = move; return this; }
        public Builder setShowExpandButton(boolean show) { config.showExpandButton = show; return this; }
        public Builder setCurrentValues(int[] values) { config.currentValues = values; return this; }
        public Builder onPlusClicked(View.OnClickListener listener) { config.onPlusClicked = listener; return this; }
        public Builder onMinusClicked(View.OnClickListener listener) { config.onMinusClicked = listener; return this; }
        public Builder onPlus2Clicked(View.OnClickListener listener) { config.onPlus2Clicked = listener; return this; }
        public Builder onMinus2Clicked(View.OnClickListener listener) { config.onMinus2Clicked = listener; return this; }
        public Builder onTimerClicked(View.OnClickListener listener) { config.onTimerClicked = listener; return this; }
        public Builder onOpenAppClicked(View.OnClickListener listener) { config.onOpenAppClicked = listener; return this; }
        public Builder onExpandClicked(View.OnClickListener listener) { config.onExpandClicked = listener; return this; }

        public FloatingBubbleConfig build() { return config; }
    }
}
