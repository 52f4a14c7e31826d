package com.SolsaZa.Ilissa;

import android.content.res.Resources;
import android.widget.ImageView;

/** Shows a drawable resource in an image view. */
final class ImageHelper {
    private ImageHelper() {
    }

    static void loadImage(ImageView view, Resources resources, int drawableId) {
        if (view != null) view.setImageDrawable(resources.getDrawable(drawableId));
    }
}
