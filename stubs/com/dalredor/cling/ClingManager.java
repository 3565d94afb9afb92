// Stand-in for the Android-Cling library's ClingManager (com.dalredor.cling), written for this
// project from its callers. Not the real library.
package com.dalredor.cling;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its clings one after another in an overlay added over the activity's decor view. A tap on
 * the overlay is offered to the callbacks first; when they don't handle it, the next cling is
 * shown, and after the last one the manager stops.
 */
public class ClingManager {

    /** Click callbacks. Returning true from onClingClick means the click was handled. */
    public static abstract class Callbacks {

        /** Default handling: not handled, so the manager steps on to the next cling. */
        public boolean onClingClick(int position) {
            return false;
        }
    }

    private final Activity activity;
    private final List<Cling> clings = new ArrayList<>();
    private Callbacks callbacks;
    private ClingView overlay;
    private int position = -1;

    public ClingManager(Activity activity) {
        this.activity = activity;
    }

    public void addCling(Cling cling) {
        clings.add(cling);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void start() {
        if (overlay != null || clings.isEmpty()) return;

        overlay = new ClingView(activity);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOverlayClick();
            }
        });
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        position = 0;
        overlay.show(clings.get(position));
    }

    public void stop() {
        if (overlay == null) return;
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) parent.removeView(overlay);
        overlay = null;
        position = -1;
    }

    private void onOverlayClick() {
        int clicked = position;
        boolean handled = callbacks != null && callbacks.onClingClick(clicked);

        // Stopped or moved by the callback: nothing more to do
        if (handled || overlay == null || position != clicked) return;

        position++;
        if (position >= clings.size()) {
            stop();
        } else {
            overlay.show(clings.get(position));
        }
    }

    /**
     * Full-window overlay: dims everything except the target, outlines the target and places the
     * message card below the target (or above it when the target is in the lower half).
     */
    private static class ClingView extends FrameLayout {

        private final LinearLayout card;
        private final TextView titleView;
        private final TextView contentView;
        private final GradientDrawable cardBackground;
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path dimPath = new Path();
        private final Rect targetRect = new Rect();
        private final int margin;
        private Cling cling;
        private boolean hasTarget;

        ClingView(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);

            margin = dp(16);
            dimPaint.setColor(0xB0000000);
            dimPaint.setStyle(Paint.Style.FILL);
            outlinePaint.setColor(Color.WHITE);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(dp(3));

            card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(margin, margin, margin, margin);
            cardBackground = new GradientDrawable();
            cardBackground.setCornerRadius(dp(8));
            card.setBackground(cardBackground);

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            contentView.setPadding(0, dp(8), 0, 0);
            card.addView(titleView);
            card.addView(contentView);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            addView(card, lp);
        }

        void show(Cling cling) {
            this.cling = cling;
            titleView.setText(cling.title);
            contentView.setText(cling.content);
            titleView.setVisibility(cling.title == null ? GONE : VISIBLE);
            contentView.setVisibility(cling.content == null ? GONE : VISIBLE);
            cardBackground.setColor(cling.messageBackground);
            int textColor = isLight(cling.messageBackground) ? Color.BLACK : Color.WHITE;
            titleView.setTextColor(textColor);
            contentView.setTextColor(textColor);
            updateTarget();
            requestLayout();
            invalidate();
        }

        /** Reads the target's place relative to this overlay; true when it changed. */
        private boolean updateTarget() {
            View target = cling == null || cling.target == null ? null : cling.target.getView();
            boolean found = target != null && target.getWidth() > 0 && target.getHeight() > 0
                    && target.getWindowToken() != null;
            int left = 0, top = 0, right = 0, bottom = 0;
            if (found) {
                int[] own = new int[2];
                int[] loc = new int[2];
                getLocationInWindow(own);
                target.getLocationInWindow(loc);
                left = loc[0] - own[0];
                top = loc[1] - own[1];
                right = left + target.getWidth();
                bottom = top + target.getHeight();
            }
            boolean changed = found != hasTarget || targetRect.left != left || targetRect.top != top
                    || targetRect.right != right || targetRect.bottom != bottom;
            hasTarget = found;
            targetRect.set(left, top, right, bottom);
            return changed;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            updateTarget();

            int height = bottom - top;
            int cardHeight = card.getMeasuredHeight();
            int cardTop;
            if (hasTarget) {
                if (targetRect.centerY() < height / 2) {
                    cardTop = targetRect.bottom + margin;
                } else {
                    cardTop = targetRect.top - margin - cardHeight;
                }
            } else {
                cardTop = (height - cardHeight) / 2;
            }
            cardTop = Math.max(margin, Math.min(cardTop, height - cardHeight - margin));
            card.layout(card.getLeft(), cardTop, card.getRight(), cardTop + cardHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The target may move after the overlay was laid out: lay out again when it does
            if (updateTarget()) requestLayout();

            dimPath.reset();
            dimPath.setFillType(Path.FillType.EVEN_ODD);
            dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (hasTarget) {
                dimPath.addRect(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom,
                        Path.Direction.CW);
            }
            canvas.drawPath(dimPath, dimPaint);
            if (hasTarget) {
                canvas.drawRect(targetRect, outlinePaint);
            }
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    getResources().getDisplayMetrics());
        }

        private static boolean isLight(int color) {
            double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                    + 0.114 * Color.blue(color);
            return luminance > 160;
        }
    }
}
