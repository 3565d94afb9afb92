// Stand-in for the MDToast library (com.valdesekamdem.library.mdtoast), written for this project
// from its callers. Not the real library.
package com.valdesekamdem.library.mdtoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast whose text sits on a background coloured by its type.
 */
public class MDToast extends Toast {

    public static final int TYPE_INFO = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ERROR = 3;

    private MDToast(Context context) {
        super(context);
    }

    public static MDToast makeText(Context context, String message, int duration, int type) {
        MDToast toast = new MDToast(context);

        float density = context.getResources().getDisplayMetrics().density;
        int padH = (int) (16 * density);
        int padV = (int) (10 * density);

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(24 * density);
        background.setColor(colorFor(type));

        // The toast is only text on a rounded, coloured background. The MDToast library's own
        // layout also shows an icon for each type.
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(type == TYPE_WARNING ? Color.BLACK : Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setPadding(padH, padV, padH, padV);
        text.setBackground(background);

        toast.setView(text);
        toast.setDuration(duration);
        return toast;
    }

    private static int colorFor(int type) {
        switch (type) {
            case TYPE_SUCCESS:
                return 0xFF388E3C;
            case TYPE_WARNING:
                return 0xFFFFC107;
            case TYPE_ERROR:
                return 0xFFD32F2F;
            default:
                return 0xFF1976D2;
        }
    }
}
