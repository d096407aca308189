/*
 * Has only the Context constructor, so layouts can not inflate it and it must be built in code.
 */
package com.elvorix.common;

import android.content.Context;
import android.widget.ImageView;

/** The loading image behind the launcher's views. */
public class ResizableImageView extends ImageView {
    public ResizableImageView(Context context) {
        super(context);
    }
}
