/*
 * Static helpers with no shared state between calls. They cover floating-action-button scaling, a
 * network check, pending-intent flags, color generation, color formatting and text contrast,
 * pluralizing, and interval conversion. Also included are accent stripping, a preference-driven
 * regex prefix, and appending timestamped lines to a log file.
 */
package customclasses;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Random;
import java.util.regex.Pattern;

public class MiscMethods {
    public static void setCenteredFab(FloatingActionButton fab, int centered) {
        switch(centered) {
            // 0 fits the icon to the button; any other value centers it without scaling.
            case 0:
                fab.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default:
                fab.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    public static boolean isNetworkAvailable(Context mContext) {
        // A null context counts as offline, as does a missing ConnectivityManager or no connected
        // active network.
        if (mContext == null)
            return false;

        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;

        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni!=null && ni.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    public static int attachImmutableIntent(int flags) {
        // FLAG_IMMUTABLE is added only from API 23 up; on older versions the flags come back
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return flags;
    }

    public static int randomColor() {
        Random random = new Random();
        // Hue 0 to 359 with full saturation and value, so every result is a vivid, fully opaque
        // color.
        float hue = random.nextInt(360);

        float[] hsv = {hue, 1, 1};

        return Color.HSVToColor(hsv);
    }

    public static String formatColor(int color) {
        // The incoming alpha is dropped and replaced with FF. For example, 0x80123456 becomes
        // "#FF123456"; the six hex digits keep leading zeros.
        return "#FF" + String.format("%06X", (0xFFFFFF & color));
    }

    // get a color based on whether or not text should be black or white
    public static int getBestTextColor(int bgColor) {
        // Splits red, green and blue into values from 0 to 1, then linearizes each sRGB channel
        // and weights them into relative luminance, the measure WCAG contrast uses.
        double color[] = { (bgColor >> 16 & 0xFF) / 255.0, (bgColor >> 8 & 0xFF) / 255.0, (bgColor & 0xFF) / 255.0 };

        for(int i=0; i<color.length; i++) {
            if(color[i] <= 0.03928) {
                color[i] /= 12.92;
            } else {
                color[i] = Math.pow((color[i] + 0.055) / 1.055, 2.4);
            }
        }

        double luminance = ((0.2126 * color[0]) + (0.7152 * color[1]) + (0.0722 * color[2]));

        // Above 0.179 the background counts as light and gets mostly opaque black text. For
        // example, white gives luminance 1 and black text, while pure blue gives 0.0722 and white
        // text.
        return Color.parseColor(luminance > 0.179 ? "#D5000000" : "#D5FFFFFF");
    }

    public static String formatPlural(String word, int value) {
        // Only exactly 1 keeps the singular; 0 and negative values get "s".
        return value == 1 ? word : word + "s";
    }

    public static int findWeekMonth(int interval) {
        // Multiples of 28 days are read as whole 30-day months: 28 becomes 30 and 56 becomes 60.
        // Other values, such as 30, pass through unchanged.
        if (interval % 28 == 0)
            return (interval * 30) / 28;

        return interval;
    }

    /**
     * NFD splits letters from their accent marks. The pattern then removes every match.
     */
    public static String stripAccents(Pattern accentsPattern, String s) {
        String unaccented = Normalizer.normalize( s, Normalizer.Form.NFD);

        // A string that NFD leaves unchanged had nothing to decompose, so the regex pass is
        // skipped.
        if (unaccented.equals(s))
            return s;

        return accentsPattern.matcher(unaccented).replaceAll("");
    }

    public static String getPreferencedRegex(Context context, String regex, String prefName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String bookPrefix = prefs.getString(prefName, "");

        if (TextUtils.isEmpty(bookPrefix))
            return regex;

        // String.replace swaps every literal "^", so each occurrence gets the prefix. For example,
        // "^(\\d+)" with the prefix "X" becomes "^X(\\d+)".
        return regex.replace(
                "^",
                "^" + bookPrefix
        );
    }

    public static void appendLog(String text) {
        // The log sits at the root of external storage; creation and write failures are only
        // printed.
        File logFile = new File(Environment.getExternalStorageDirectory(), "running.log");
        if (!logFile.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Opened in append mode, so each call adds one line made of the BackupHandler date
            // string, a space and the text.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(BackupHandler.getDateString()).append(" ").append(text).append("\n");
            buf.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
