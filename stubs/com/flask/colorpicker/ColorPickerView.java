// Stand-in for the QuadFlask colorpicker library's ColorPickerView (com.flask.colorpicker),
// written for this project from its callers. Not the real library.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A grid of colour swatches (the initial colour first, then evenly spaced hues), an optional
 * lightness slider and a preview of the resulting colour.
 */
public class ColorPickerView extends LinearLayout {

    /**
     * Only CIRCLE exists in this stub, while the library's WHEEL_TYPE also offers FLOWER.
     */
    public enum WHEEL_TYPE {
        CIRCLE
    }

    private static final int COLUMNS = 6;

    private final View preview;
    private final SeekBar lightness;
    private final float[] hsv = new float[3];
    private int alpha;
    private int selected;

    public ColorPickerView(Context context, int initialColor, int density, boolean lightnessSlider) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(16);
        setPadding(pad, pad, pad, 0);

        // The initial colour plus density * 2 - 1 hues fill two rows of swatches
        int count = Math.max(2, density * 2);
        // The library draws a colour wheel shaped by density, but this stub turns density into a
        // flat list of density * 2 swatches, at least 2: density 6 gives 12 swatches in two rows
        // of COLUMNS = 6.
        int[] colors = new int[count];
        colors[0] = initialColor;
        for (int i = 1; i < count; i++) {
            colors[i] = Color.HSVToColor(new float[]{360f * (i - 1) / (count - 1), 1f, 1f});
        }

        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row);
            }
            final int color = colors[i];
            View swatch = new View(context);
            swatch.setBackground(circle(color));
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseColor(color);
                }
            });
            LayoutParams lp = new LayoutParams(dp(40), dp(40));
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(swatch, lp);
        }

        lightness = new SeekBar(context);
        lightness.setMax(100);
        lightness.setVisibility(lightnessSlider ? VISIBLE : GONE);
        lightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                hsv[2] = progress / 100f;
                selected = Color.HSVToColor(alpha, hsv);
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LayoutParams sliderLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sliderLp.setMargins(0, dp(8), 0, dp(8));
        addView(lightness, sliderLp);

        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));

        setBaseColor(initialColor);
    }

    public int getSelectedColor() {
        return selected;
    }

    private void setBaseColor(int color) {
        // A swatch is taken exactly; only moving the slider recomputes the colour
        selected = color;
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        lightness.setProgress(Math.round(hsv[2] * 100));
        updatePreview();
    }

    private void updatePreview() {
        preview.setBackgroundColor(selected);
    }

    private GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setStroke(dp(1), Color.GRAY);
        return d;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
