/*
 * Selects the whole word at or after a character position in an EditText and stores it as the
 * search string. The return value is the index where that word starts.
 */
package customclasses;

import android.widget.EditText;

public class StringPositioner {
    private String searchString;
    private int maxPos;

    /**
     * Positions at or above this value are clamped to maxPos - 1 before searching.
     */
    public StringPositioner(int _maxPos) {
        maxPos = _maxPos;
    }

    public int highlightToEnd(EditText editText, int position) {
        if (position >= maxPos)
            position = maxPos-1;

        String verseText = editText.getText().toString();

        // Spaces at the position move the search to the next word; trailing ones to the word before.
        while (position+1<verseText.length() && verseText.substring(position, position+1).equals(" "))
            position++;

        // A position of 0 searches from -1, finds no space, and the word starts at 0. Example: in
        // "in the beginning", position 4 finds spaces at 2 and 6, so it selects "the" and returns
        // 3.
        int sSpace = verseText.lastIndexOf(" ", position - 1);
        int eSpace = verseText.indexOf(" ", position);
        if (eSpace == -1) {
            eSpace = verseText.length();
        }

        searchString = verseText.substring(sSpace + 1, eSpace);
        editText.setTextIsSelectable(true);
        editText.requestFocus();
        editText.setSelection(sSpace + 1, eSpace);

        return sSpace + 1;
    }

    public String getSearchString() {
        return searchString;
    }
}
