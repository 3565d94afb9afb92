package customadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A spinner adapter whose closed row and dropdown rows both use the given layout. The layout takes
 * its text colour from the theme (?android:attr/textColorPrimary), and ArrayAdapter inflates the
 * dropdown rows with the theme the Spinner hands over for its popup, so the rows stay readable in
 * the dark theme and in dark dialogs. The layout's root view must be a TextView.
 */
public class ThemedSpinnerAdapter extends ArrayAdapter<String> {

    public ThemedSpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
        setDropDownViewResource(resource);
    }
}
