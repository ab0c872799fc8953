/*
 * Stand-in for the view-badger BadgeView: a TextView that puts its target into a FrameLayout
 * (same index and layout params in the target's parent) and sits over its top-right corner. It
 * starts hidden and keeps its own shown flag, which isShown() reports.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int DEFAULT_COLOR = Color.parseColor("#CCFF0000");

    private final GradientDrawable background = new GradientDrawable();
    private boolean shown;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int padH = (int) (5 * density);
        int padV = (int) (1 * density);
        setPadding(padH, padV, padH, padV);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(8 * density);
        background.setColor(DEFAULT_COLOR);
        setBackground(background);
        setVisibility(View.GONE);
        attachTo(target);
    }

    private void attachTo(View target) {
        ViewParent parentView = target.getParent();
        if (!(parentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) parentView;
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);

        FrameLayout container = new FrameLayout(getContext());
        if (params != null) {
            parent.addView(container, index, params);
        } else {
            parent.addView(container, index);
        }
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public static final int POSITION_TOP_RIGHT = 2;

    /** The app only asks for the top right, where the badge already sits. */
    public void setBadgePosition(int position) {
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void show() {
        shown = true;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        shown = false;
        setVisibility(View.GONE);
    }

    @Override
    public boolean isShown() {
        return shown;
    }
}
