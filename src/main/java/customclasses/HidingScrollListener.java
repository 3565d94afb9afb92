/*
 * Slides a view down out of the way when a RecyclerView scrolls down far enough, and slides it
 * back when the list scrolls up. onScrolled keeps a running distance in the direction that would
 * change state. Once a threshold is passed it calls onHide or onShow and flips controlsVisible.
 */
package customclasses;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

public class HidingScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Pixels scrolled down while visible before hiding; SHOW_THRESHOLD is the upward, negative
     * distance needed while hidden before showing again.
     */
    private static final int HIDE_THRESHOLD = 70;
    private static final int SHOW_THRESHOLD = -20;
    private View mView;

    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    public HidingScrollListener(View view) {
        mView = view;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Thresholds are checked before the current dy is added, so the toggle fires on the event
        // after the limit is crossed. For example, while visible with dy 40 each time, the total
        // goes 40, then 80, and the third event hides. The counter resets to 0 so counting
        // restarts in the new state.
        if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
            onHide(mView);
            controlsVisible = false;
            scrolledDistance = 0;
        }
        else if (scrolledDistance < SHOW_THRESHOLD && !controlsVisible) {
            onShow(mView);
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // Only movement toward the opposite state accumulates; scrolling up while visible adds
        // nothing.
        if ((controlsVisible && dy>0) || (!controlsVisible && dy<0)) {
            scrolledDistance += dy;
        }
    }

    private void onHide(View viewButtons) {
        viewButtons.animate().translationY(-viewButtons.getHeight()).setInterpolator(new AccelerateInterpolator(2));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewButtons.getLayoutParams();
        int fabBottomMargin = lp.bottomMargin;
        // A positive translation moves the view down by its own height plus its bottom margin.
        viewButtons.animate().translationY(viewButtons.getHeight()+ fabBottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
    }

    private void onShow(View viewButtons) {
        viewButtons.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
        viewButtons.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }
}
