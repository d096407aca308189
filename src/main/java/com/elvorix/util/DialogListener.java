/*
 * Single-method callback that Log2.showDialog calls for whichever button is pressed.
 */
package com.elvorix.util;

/** Hears which button of a Log2 dialog was pressed (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
public interface DialogListener {
    void onClick(int button);
}
