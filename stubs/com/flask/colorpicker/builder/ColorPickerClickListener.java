// Stand-in for the QuadFlask colorpicker library's ColorPickerClickListener
// (com.flask.colorpicker.builder), written for this project from its callers. Not the real library.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {

    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
