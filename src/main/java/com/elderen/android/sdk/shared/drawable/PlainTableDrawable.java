/*
 * Builds a background for table rows that changes with the view's state. Each state is a
 * LayerDrawable with a grey rectangle under a fill rectangle. Selected and pressed rows are filled
 * with the shared pressed colour, and every other state uses the caller's background colour.
 */
package com.elderen.android.sdk.shared.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;

import androidx.core.content.ContextCompat;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;

public class PlainTableDrawable {
    /**
     * Resolved once, when the class loads, so ElderenPlatform must already hold a context before
     * this class is first used.
     */
    private static final int pressed_color = ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.nat_card_pressed);

    /**
     * Each call builds new shape, layer and state-list objects, so every row receives its own
     * drawable instance.
     */
    public static StateListDrawable get(Context context, int backgroundColor) {
        ShapeDrawable normalBorder = new ShapeDrawable(new RectShape());
        normalBorder.setDither(true);
        normalBorder.getPaint().setColor(0xffcccccc);
        ShapeDrawable normalFill = new ShapeDrawable(new RectShape());
        normalFill.setDither(true);
        normalFill.getPaint().setColor(backgroundColor);
        LayerDrawable ld_normal = new LayerDrawable(new Drawable[]{
                normalBorder,
                normalFill
        });

        ShapeDrawable pressedBorder = new ShapeDrawable(new RectShape());
        pressedBorder.setDither(true);
        pressedBorder.getPaint().setColor(0xffcccccc);
        ShapeDrawable pressedFill = new ShapeDrawable(new RectShape());
        pressedFill.setDither(true);
        pressedFill.getPaint().setColor(pressed_color);
        LayerDrawable ld_pressed = new LayerDrawable(new Drawable[]{
                pressedBorder,
                pressedFill
        });

        // A StateListDrawable uses the first state set that matches. The empty set at the end
        // matches any state, so it must stay last, or selected and pressed rows would show the
        // normal fill.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, ld_pressed);
        states.addState(new int[]{android.R.attr.state_pressed}, ld_pressed);
        states.addState(new int[]{}, ld_normal);
        return states;
    }
}
