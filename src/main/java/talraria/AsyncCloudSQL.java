/*
 * Base AsyncTask for cloud actions on a screen with a cloud toolbar. Before the work starts it
 * shows the toolbar's loading view and hides the refresh menu item, and after the work ends it
 * restores both, whatever the result. Here the background step does nothing and returns null. The
 * two dialog helpers show a cloud-error alert, one with a fixed no-server message and one with a
 * caller-supplied text.
 */
package talraria;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cybetia.bibleme.R;

import java.lang.ref.WeakReference;

public class AsyncCloudSQL extends AsyncTask<String, Boolean, Boolean> {
    private final WeakReference<Activity> mActivity;
    private final Menu menu;
    private WeakReference<View> loadingView;
    private MenuItem refreshIc;
    /**
     * Protected, so it is built through a subclass or from this package; the menu must already
     * contain the refresh item, since onPreExecute looks it up.
     */
    protected AsyncCloudSQL(Activity mActivity, Menu menu){
        this.mActivity = new WeakReference<>(mActivity);
        this.menu = menu;
    }

    @Override
    protected void onPreExecute() {
        Toolbar toolbar = mActivity.get().findViewById(R.id.cloud_toolbar);
        loadingView = new WeakReference<>(toolbar.findViewById(R.id.cloud_loading));
        refreshIc = menu.findItem(R.id.cloud_menu_refresh);
        loadingView.get().setVisibility(View.VISIBLE);
        refreshIc.setVisible(false);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        loadingView.get().setVisibility(View.GONE);
        refreshIc.setVisible(true);
    }

    @Override
    protected Boolean doInBackground(String... aVoid) {
        return null;
    }

    protected void showServerError(){
        new AlertDialog.Builder(mActivity.get())
                .setTitle(R.string.async_cloud_error)
                .setMessage(R.string.async_no_server)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void showError(String message){
        new AlertDialog.Builder(mActivity.get())
                .setTitle(R.string.async_cloud_error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
