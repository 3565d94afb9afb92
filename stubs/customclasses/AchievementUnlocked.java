// Stand-in for the third-party AchievementUnlocked popup that this app kept as
// customclasses.AchievementUnlocked, written for this project from its callers. Not the original.
package customclasses;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small popup with an icon, a title and a subtitle on a coloured card, shown at the bottom (or
 * top) of the screen for a few seconds, over the activity's decor view. A tap dismisses it early. The listener hears it being created,
 * expanding, shrinking and destroyed.
 */
public class AchievementUnlocked {

    public interface achievementListener {
        void onAchievementBeingDestroyed(AchievementUnlocked achievementUnlocked, boolean isShown);

        void onAchievementBeingCreated(AchievementUnlocked achievementUnlocked, boolean isShown);

        void onAchievementExpanding(AchievementUnlocked achievementUnlocked, boolean isShown);

        void onAchievementShrinking(AchievementUnlocked achievementUnlocked, boolean isShown);
    }

    private static final long SHOW_MILLIS = 3500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String title;
    private String subTitle;
    private int backgroundColor = Color.DKGRAY;
    private int titleColor = Color.WHITE;
    private int subtitleColor = Color.WHITE;
    private boolean alignTop = true;
    private Drawable icon;
    private achievementListener listener;
    private View popup;
    private boolean shown;
    private boolean dismissed;

    public AchievementUnlocked(Context context) {
        this.context = context;
    }

    public AchievementUnlocked setTitle(String title) {
        this.title = title;
        return this;
    }

    public AchievementUnlocked setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    public AchievementUnlocked setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public AchievementUnlocked setTitleColor(int color) {
        this.titleColor = color;
        return this;
    }

    public AchievementUnlocked setSubtitleColor(int color) {
        this.subtitleColor = color;
        return this;
    }

    public AchievementUnlocked alignTop(boolean alignTop) {
        this.alignTop = alignTop;
        return this;
    }

    public AchievementUnlocked setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public AchievementUnlocked build() {
        int pad = dp(12);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(pad, pad, pad * 2, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(dp(36));
        card.setBackground(background);

        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
            lp.setMargins(0, 0, pad, 0);
            card.addView(iconView, lp);
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texts.addView(titleView);
        TextView subTitleView = new TextView(context);
        subTitleView.setText(subTitle);
        subTitleView.setTextColor(subtitleColor);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        texts.addView(subTitleView);
        card.addView(texts);

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popup = card;
        return this;
    }

    public void setAchievementListener(achievementListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (popup == null) build();
        int gravity = (alignTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        int margin = dp(48);

        try {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
            lp.setMargins(margin / 2, margin, margin / 2, margin);
            ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(popup, lp);
            shown = true;
        } catch (RuntimeException e) {
            shown = false;
        }

        // Posted, so a listener set right after show() still hears every step
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAchievementBeingCreated(AchievementUnlocked.this, shown);
                    // Expanding is reported straight after created, with the card already at full
                    // size. Likewise, dismiss removes it at once after reporting shrinking. The
                    // AchievementUnlocked library animates the popup while it expands and shrinks;
                    // this stub has no animation.
                    listener.onAchievementExpanding(AchievementUnlocked.this, shown);
                }
                if (!shown) dismiss();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, SHOW_MILLIS);
    }

    /** Removes the popup; the listener hears shrinking and destroyed once. */
    private void dismiss() {
        if (dismissed) return;
        dismissed = true;
        handler.removeCallbacksAndMessages(null);

        if (listener != null) listener.onAchievementShrinking(this, shown);
        if (shown) {
            ViewGroup parent = (ViewGroup) popup.getParent();
            if (parent != null) parent.removeView(popup);
        }
        if (listener != null) listener.onAchievementBeingDestroyed(this, shown);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
