/*
 * Tells whether a typed key and another key are next to each other on a keyboard described by the
 * keyboard_aoe string array. The array is read once at construction into a map from lowercase key
 * text to its 1-based position, so the array order fixes the geometry: positions 1-10, 11-20,
 * 21-29 and 30-36 form four rows. isInArea looks up both keys and finds the key's row and whether
 * it sits at a row end. It then hands off to one parse method per row, which tests the offsets
 * that reach the keys on the same row and the rows above and below.
 */
package customclasses;

import android.content.Context;

import com.cybetia.bibleme.R;

import java.util.HashMap;

public class AOEKeyboard {
    /**
     * Lowercase key text to its 1-based position in the array; if the array holds the same text
     * twice (case ignored), the later position wins.
     */
    private final HashMap<String, Integer> keyMap = new HashMap<>();
    private final Context mContext;

    public AOEKeyboard(Context context) {
        mContext = context;
        loadIndex();
    }

    /**
     * Positions start at 1 so that the row bounds used by isInArea (1, 11, 21, 30) match the
     * array's first, eleventh, twenty-first and thirtieth entries.
     */
    private void loadIndex() {
        String[] keys = mContext.getResources().getStringArray(R.array.keyboard_aoe);
        for (int i = 0; i < keys.length; i++) {
            keyMap.put(keys[i].toLowerCase(), i + 1);
        }
    }

    /**
     * Returns false when either string is not in the array. The comparison ignores case.
     */
    public boolean isInArea(String key, String position) {
        String keyLower = key.toLowerCase();
        String posLower = position.toLowerCase();

        if (!keyMap.containsKey(keyLower) || !keyMap.containsKey(posLower)) {
            return false;
        }

        int keyPosition = keyMap.get(keyLower);
        int posPosition = keyMap.get(posLower);

        boolean validLeft = true;
        boolean validRight = true;

        // Positions 1, 11, 21 and 30 are the first keys of the four rows, so a key there has no
        // left neighbour.
        if (keyPosition == 1 || keyPosition == 11 || keyPosition == 21 || keyPosition == 30) {
            validLeft = false;
        }

        // Positions 10, 20, 29 and 36 are the last keys of the rows; without this check, key 10
        // would count position 11 on the next row as its right neighbour.
        if (keyPosition == 10 || keyPosition == 20 || keyPosition == 29 || keyPosition == 36) {
            validRight = false;
        }

        // The parse methods get the inverted flags, so their "!atLeftEdge" test is true when the
        // key is not at its row's left edge.
        if (keyPosition >= 1 && keyPosition <= 10) {
            return parseOne(keyPosition, posPosition, !validLeft, !validRight);
        } else if (keyPosition >= 11 && keyPosition <= 20) {
            return parseTwo(keyPosition, posPosition, !validLeft, !validRight);
        } else if (keyPosition >= 21 && keyPosition <= 29) {
            return parseThree(keyPosition, posPosition, !validLeft, !validRight);
        } else if (keyPosition >= 30 && keyPosition <= 36) {
            return parseFour(keyPosition, posPosition, !validLeft, !validRight);
        }

        // Reached only when the array has more than 36 entries and the key lies past position 36;
        // any known position then counts as in the area.
        return true;
    }

    /**
     * Top row: the key directly below is ten positions on, plus the same-row neighbours. For key
     * 5, positions 15, 4 and 6 pass.
     */
    private boolean parseOne(int keyPosition, int posPosition, boolean atLeftEdge, boolean atRightEdge) {
        if (posPosition == keyPosition + 10) return true;
        if (!atLeftEdge && isLeft(keyPosition, posPosition)) return true;
        return !atRightEdge && isRight(keyPosition, posPosition);
    }

    /**
     * Second row: ten back is the key above, and nine or ten on are the two keys below in the
     * nine-key row. For key 12, positions 2, 11, 13, 21 and 22 pass.
     */
    private boolean parseTwo(int keyPosition, int posPosition, boolean atLeftEdge, boolean atRightEdge) {
        if (posPosition == keyPosition - 10) return true;
        if (!atLeftEdge && isLeft(keyPosition, posPosition)) return true;
        if (!atRightEdge && isRight(keyPosition, posPosition)) return true;
        // At left edge key 11, plus nine would be 20, the end of its own row, so this offset is
        // blocked there; plus ten at right edge key 20 would be 30 on the fourth row.
        if (!atLeftEdge && posPosition == keyPosition + 9) return true;
        return !atRightEdge && posPosition == keyPosition + 10;
    }

    /**
     * Third row: nine and ten back reach the two keys above. For key 25, positions 24, 26, 16 and
     * 15 pass, and so does 33 below.
     */
    private boolean parseThree(int keyPosition, int posPosition, boolean atLeftEdge, boolean atRightEdge) {
        if (!atLeftEdge && isLeft(keyPosition, posPosition)) return true;
        if (!atRightEdge && isRight(keyPosition, posPosition)) return true;
        if (posPosition == keyPosition - 9) return true;
        if (posPosition == keyPosition - 10) return true;
        // The single downward offset is allowed only away from both row ends. Key 21 plus eight is
        // 29, on its own row, and key 29 plus eight is 37, past the last key.
        return !atLeftEdge && !atRightEdge && posPosition == keyPosition + 8;
    }

    /**
     * Fourth row: eight back is the one key above. For key 31, position 23 passes, as do 30 and
     * 32.
     */
    private boolean parseFour(int keyPosition, int posPosition, boolean atLeftEdge, boolean atRightEdge) {
        if (posPosition == keyPosition - 8) return true;
        if (!atLeftEdge && isLeft(keyPosition, posPosition)) return true;
        return !atRightEdge && isRight(keyPosition, posPosition);
    }

    private boolean isLeft(int keyPosition, int posPosition) {
        return (keyPosition - 1) == posPosition;
    }

    private boolean isRight(int keyPosition, int posPosition) {
        return (keyPosition + 1) == posPosition;
    }
}
