/*
 * A dialog builder holding one EditText inside a FrameLayout with side margins, for single-line
 * text entry. Option setters such as setPreText, disableTextColor and disableCancelButton must be
 * called before buildDialog, which reads them once. setInputType and getEditText need buildDialog
 * to have run, because the EditText is created there. enableKeyboard and disableOutsideCancel act
 * on the Dialog after it has been created.
 */
package customclasses;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cybetia.bibleme.R;

public class EditTextDialog extends AlertDialog.Builder {
    private EditText editText;
    private String preText;
    private Context context;
    private boolean disableTextColor;
    private boolean disableCancel;

    public EditTextDialog(Context context) {
        super(context);
        this.context = context;
    }

    public EditTextDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Creates a fresh EditText each time it is called, so text typed into an earlier build is not
     * kept.
     */
    public void buildDialog() {
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (!disableTextColor) {
            editText.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        if (!TextUtils.isEmpty(preText)) {
            editText.setText(preText);
            // Puts the cursor after the prefilled text so typing extends it.
            editText.setSelection(editText.getText().length());
        }

        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.cloud_dialog_margins));
        params.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.cloud_dialog_margins));
        editText.setLayoutParams(params);
        container.addView(editText);

        setView(container);

        // Unless disabled, adds a negative button with no listener, which closes the dialog with
        // nothing else done.
        if (!disableCancel) {
            setNegativeButton(android.R.string.no, null);
        }
    }

    /**
     * Replaces the default input type set in buildDialog; it has an effect only if called after
     * buildDialog.
     */
    public void setInputType(int type) {
        editText.setInputType(type);
    }

    /**
     * Asks for the soft keyboard to show when the dialog's window gets focus.
     */
    public void enableKeyboard(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void disableOutsideCancel(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(false);
    }

    public void disableTextColor() {
        disableTextColor = true;
    }

    public void disableCancelButton() {
        disableCancel = true;
    }

    public String getEditText() {
        return editText.getText().toString();
    }

    public void setPreText(String string) {
        preText = string;
    }
}
