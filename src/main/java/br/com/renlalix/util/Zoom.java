/*
 * Draws a drawable as a square centred in the view and lets the D-pad resize it. zoomControler is
 * half the side length: onDraw derives the bounds from it, and onKeyDown grows or shrinks it by 10
 * and then redraws.
 */
package br.com.renlalix.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

public class Zoom extends View {

    private  Drawable image;

    /**
     * Half the side length in pixels, never below 10 after a key press; the starting value of 20
     * gives a 40 by 40 square.
     */
    private int zoomControler = 20;

    public Zoom(Context context) {
        super(context);
        // Focusable so that key events reach onKeyDown.
        setFocusable(true);
    }

    public Zoom(Context context, Drawable image) {
        super(context);

        this.image = image;
        setFocusable(true);
    }

    public Zoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public Zoom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (image != null) {
            // On a 100 by 60 view with zoomControler at 20, the bounds are left 30, top 10, right
            // 70 and bottom 50.
            image.setBounds(getWidth()/2 - zoomControler, getHeight()/2 - zoomControler, getWidth()/2 + zoomControler, getHeight()/2 + zoomControler);
            image.draw(canvas);
        }

    }

    /**
     * Only stores the drawable; it appears on the next draw of the view.
     */
    public void setImage(Drawable image) {
        this.image = image;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            zoomControler += 10;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            zoomControler -= 10;
        if (zoomControler < 10)
            zoomControler = 10;

        invalidate();

        // Only D-pad up and down are handled; any other key, such as Back, goes on to the activity.
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || super.onKeyDown(keyCode, event);
    }
}
