/*
 * Converts between book names from the bible_books string array and their 1-based positions. The
 * constructor's type argument chooses what is loaded: the name-to-position map, the ordered list,
 * or both. An unknown type loads neither.
 */
package customclasses;

import android.content.Context;

import com.cybetia.bibleme.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BibleBook {
    public static final int GET_INDEX = 0;
    public static final int GET_BOOK = 1;
    public static final int GET_BOTH = 2;
    private HashMap<String, Integer> bibleMap;
    private List<String> bibleList;
    private final Context mContext;

    /**
     * Only the structures for the chosen type are filled. With GET_BOOK, getIndex always returns
     * -1; with GET_INDEX, getBook throws because the list is empty.
     */
    public BibleBook(Context context, int type) {
        this.bibleMap = new HashMap<>();
        this.bibleList = new ArrayList<>();
        this.mContext = context;

        switch (type) {
            case GET_BOTH:
                loadBooks();
                loadIndex();
            break;
            case GET_BOOK:
                loadBooks();
            break;
            case GET_INDEX:
                loadIndex();
            break;
        }
    }

    private void loadIndex() {
        String[] bookArray = mContext.getResources().getStringArray(R.array.bible_books);
        for (int i = 0; i < bookArray.length; ++i) {
            bibleMap.put(bookArray[i].toLowerCase(), i + 1);
        }
    }

    private void loadBooks() {
        String[] bookArray = mContext.getResources().getStringArray(R.array.bible_books);
        Collections.addAll(bibleList, bookArray);
    }

    /**
     * Case-insensitive lookup: "genesis" finds the name stored as "Genesis". Unknown names give
     * -1.
     */
    public int getIndex(String book) {
        if (bibleMap.get(book.toLowerCase()) != null) {
            return bibleMap.get(book.toLowerCase());
        } else {
            return -1;
        }
    }

    /**
     * Takes a 1-based index, so 1 returns the first name; 0 or a value past the end throws
     * IndexOutOfBoundsException.
     */
    public String getBook(int index) {
        return bibleList.get(index - 1);
    }
}
