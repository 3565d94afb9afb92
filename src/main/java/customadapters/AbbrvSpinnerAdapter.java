/*
 * Spinner adapter whose items are full names while the closed spinner shows the abbreviation at
 * the same index; ArrayAdapter's own dropdown rendering still lists the names.
 */
package customadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AbbrvSpinnerAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private String[] bookAbbrvs;
    private int mResource;

    public AbbrvSpinnerAdapter(Context context, int resource, String[] names, String[] abbrvs) {
        super(context, resource, names);
        mContext = context;
        mResource = resource;
        bookAbbrvs = abbrvs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
        }

        // The inflated resource must itself be a TextView, and abbrvs must be at least as long as
        // names, because the same position indexes both.
        TextView textView_single = ((TextView) convertView);

        String textItem = bookAbbrvs[position];
        if (textItem != null) {
            textView_single.setText(textItem);
        }

        return convertView;
    }
}
