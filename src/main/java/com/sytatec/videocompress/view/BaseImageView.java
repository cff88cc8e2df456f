/*
 * Passes both ways of building the view, in code and from a layout, straight to ImageView and adds
 * no behaviour.
 */
package com.sytatec.videocompress.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BaseImageView extends ImageView {

    public BaseImageView(Context context) {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
