// Stand-in for the Android-Cling library's ViewTarget (com.dalredor.cling), written for this
// project from its callers. Not the real library.
package com.dalredor.cling;

import android.app.Activity;
import android.view.View;

/**
 * The view a cling points at: either a view given directly, or an id looked up in the activity
 * when the cling is shown (menu item views only exist after the menu is laid out).
 */
public class ViewTarget {

    private final Activity activity;
    private final int viewId;
    private final View view;

    public ViewTarget(Activity activity, int viewId) {
        this.activity = activity;
        this.viewId = viewId;
        this.view = null;
    }

    public ViewTarget(View view) {
        this.activity = null;
        this.viewId = View.NO_ID;
        this.view = view;
    }

    /** The target view, or null when it can't be found now. */
    View getView() {
        if (view != null) return view;
        return activity.findViewById(viewId);
    }
}
