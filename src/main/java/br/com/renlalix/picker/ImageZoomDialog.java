/*
 * Displays a single drawable full screen in a translucent dialog with no title bar.
 */
package br.com.renlalix.picker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import br.com.renlalix.R;

public class ImageZoomDialog
        extends Dialog {
    ImageView imageView;

    public ImageZoomDialog(Context context, Drawable drawable) {
        // The translucent theme lets the screen behind show around the image.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        init(drawable);
    }

    public ImageZoomDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        init(null);
    }

    protected void init(Drawable drawable) {
        View contentView = View.inflate(getContext(), R.layout.image_zoom_dialog, null);
        imageView = (ImageView) contentView.findViewById(R.id.image);
        // A null drawable leaves whatever image the layout defines, and setImage can supply one
        // later.
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
        setContentView(contentView);
    }

    public void setImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
