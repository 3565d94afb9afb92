/*
 * Builds a dialog for entering or editing a verse with a reference, a body and a comment. Book
 * names from bible_books feed autocomplete on the reference field. The import button starts an
 * AsyncCloudVerse task with the reference text and the dialog's view. isFormatted checks the
 * reference against the form "book chapter:from" or "book chapter:from-to". It returns the book's
 * 1-based position when the reference parses and -1 when it does not.
 */
package customclasses;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cybetia.bibleme.R;

import talraria.AsyncCloudVerse;

public class CloudVerseDialog extends AlertDialog.Builder {
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;
    private AutoCompleteTextView textReference;
    private TextView textBody;
    private TextView textComment;
    private Context context;

    public CloudVerseDialog(final Context context, int theme, int mode) {
        super(context, theme);
        this.context = context;

        View addItemView = View.inflate(context, R.layout.cloud_add_verse, null);
        textReference = addItemView.findViewById(R.id.cloud_verse_reference);
        textBody = addItemView.findViewById(R.id.cloud_verse_body);
        textComment = addItemView.findViewById(R.id.cloud_verse_comment);

        String[] bookArray = context.getResources().getStringArray(R.array.bible_books);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.white_spinner, bookArray);

        if (textReference != null) {
            textReference.setAdapter(adapter);
            textReference.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // After a book suggestion is picked, a trailing space is added and the cursor
                    // moved to the end so the chapter can be typed straight after it.
                    textReference.setText(String.format("%s ", textReference.getText().toString()));
                    textReference.setSelection(textReference.getText().toString().length());
                }
            });
        }

        View buttonImport = addItemView.findViewById(R.id.cloud_verse_import);
        buttonImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = textReference.getText().toString();

                // The context is cast to Activity only when the button is clicked, so a
                // non-Activity context fails with ClassCastException at that moment.
                AsyncCloudVerse cloudVerse = new AsyncCloudVerse((Activity) context, addItemView);
                cloudVerse.execute(string);
            }
        });

        setView(addItemView);

        if (mode == MODE_ADD) {
            setTitle(R.string.cloud_activity_neww_verse);
        } else {
            setTitle(R.string.cloud_activity_edit_verse);
        }

        setPositiveButton(android.R.string.yes, null);
        setNegativeButton(android.R.string.no, null);
    }

    public void setTextReference(String string) {
        textReference.setText(string);
    }

    public void setTextBody(String string) {
        textBody.setText(string);
    }

    public void setTextBody(int resource) {
        textBody.setText(resource);
    }

    public void setTextComment(String string) {
        textComment.setText(string);
    }

    public String getTextReference() {
        return textReference.getText().toString();
    }

    public String getTextBody() {
        return textBody.getText().toString();
    }

    public String getTextComment() {
        return textComment.getText().toString();
    }

    /**
     * Traced with "john 3:16-18", assuming the array holds John: the space is at 4, the colon at 6
     * and the hyphen at 9. The chapter is "3", the verses run from "16" to "18", and John's
     * position comes back. "john 3:16" uses 16 as both ends.
     */
    public int isFormatted() {

        String book = "";
        String hold = "";
        String verseF = "";
        String verseT = "";
        int bookLength = 0;
        int book_int = -1;
        int firstPos;
        int secondPos;
        int thirdPos;
        String references = getTextReference().toLowerCase();
        boolean exists = false;

        firstPos = references.indexOf(" ");
        secondPos = references.indexOf(":");
        thirdPos = references.indexOf("-");

        // Rejects a reference with no space or no colon, or with either one as the first
        // character.
        if (firstPos < 1 || secondPos < 1) {

            return -1;

        } else {

            String[] bibleBooks = context.getResources().getStringArray(R.array.bible_books);

            // The first array entry whose lowercase name starts the reference wins. If a name that
            // is a prefix of a later one comes earlier in the array, it matches first.
            for (int i = 0; i < bibleBooks.length; ++i) {
                hold = bibleBooks[i];
                bookLength = hold.length();

                if (references.length() >= bookLength) {

                    // Only the start of the reference is compared, so the text after the book name
                    // is not checked here.
                    if (references.substring(0, bookLength).equals(hold.toLowerCase())) {
                        exists = true;
                        book_int = i + 1;
                        break;
                    }

                }
            }

            if (!exists) {
                return -1;
            }

            book = references.substring(0, bookLength);

            int chapter;
            int vfrom;
            int vto;

            try {
                // The chapter starts one character after the book name. "john  3:16", with two
                // spaces, gives " 3", which fails to parse and returns -1. A hyphen before the
                // colon makes substring throw, which also gives -1.
                hold = references.substring(bookLength + 1, secondPos);

                if (thirdPos > 0) {
                    verseF = references.substring(secondPos + 1, thirdPos);
                    verseT = references.substring(thirdPos + 1);
                } else {
                    verseF = references.substring(secondPos + 1);
                    verseT = verseF;
                }

                chapter = Integer.parseInt(hold);
                vto = Integer.parseInt(verseT);
                vfrom = Integer.parseInt(verseF);
            } catch (Exception e) {
                return -1;
            }
            // A range that runs backwards, such as 3:18-16, is rejected; equal ends are allowed.
            if (vto < vfrom) {
                return -1;
            }

            return book_int;
        }


    }


}
