/*
 * Maps a spoken number word to a digit string so it can be compared with typed digits. setStrings
 * stores both texts, needConvert tells whether the heard text needs mapping, and parseNumber maps
 * it. setStrings must run first, because the other two read the stored fields.
 */
package customclasses;

import android.text.TextUtils;

public class VoiceDigitParser {

    private String testString;
    private String convertString;

    public void setStrings (String test, String convert) {
        testString = test;
        convertString = convert;
    }

    /**
     * Checks run in order and the first match wins. For example, "Four" lowercases to "four",
     * contains "fo" and yields "4". Text that matches nothing comes back unchanged, in its
     * original case.
     */
    public String parseNumber() {
        String conStr = convertString.toLowerCase();
        if (conStr.contains("one") || conStr.contains("first")) {
            return "1";
        } else if (conStr.contains("two")) {
            return "2";
        } else if (conStr.contains("three")) {
            return "3";
        } else if (conStr.contains("fo")) {
            return "4";
        } else if (conStr.contains("five")) {
            return "5";
        } else if (conStr.contains("six")) {
            return "6";
        } else if (conStr.contains("seven")) {
            return "7";
        } else if (conStr.contains("eight")) {
            return "8";
        } else if (conStr.contains("nine")) {
            return "9";
        } else {
            return convertString;
        }
    }

    public boolean needConvert() {
        return (TextUtils.isDigitsOnly(testString) && !TextUtils.isDigitsOnly(convertString));
    }

    public boolean startsWith(String text, String prefix) {
        // An empty prefix skips the loop and returns true.
        if (text.length() < prefix.length()) {
            return false;
        } else {
            for (int i = 0; i < prefix.length(); i++) {
                if (prefix.charAt(i) != text.charAt(i)) {
                    return false;
                }
            }
        }
        return true;
    }
}
