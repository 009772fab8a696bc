/*
 * Groups appearance settings (background drawable, text size, typeface and colour) for four text
 * roles plus an extra background, readable only through getters. A nested Builder creates one
 * instance up front, and build hands that same instance back.
 */
package ads;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

/**
 * Holds background, text size, typeface and text colour for four text styles
 * (primary, secondary, tertiary and quaternary) plus an extra background.
 */
public class DialogStyle {

    private ColorDrawable primaryBackground;
    private float primarySize;
    private Typeface primaryTypeface;
    /**
     * Colours are plain ints, so an unset colour reads as 0; unset drawables and typefaces read as
     * null and unset sizes as 0.0.
     */
    private int primaryColor;
    private ColorDrawable secondaryBackground;
    private float secondarySize;
    private Typeface secondaryTypeface;
    private int secondaryColor;
    private ColorDrawable tertiaryBackground;
    private float tertiarySize;
    private Typeface tertiaryTypeface;
    private int tertiaryColor;
    private ColorDrawable quaternaryBackground;
    private float quaternarySize;
    private Typeface quaternaryTypeface;
    private int quaternaryColor;
    private ColorDrawable extraBackground;


    /**
     * Getters return the stored references themselves, so changing a returned drawable changes it
     * for every holder of this style.
     */
    public ColorDrawable getPrimaryBackground() {
        return primaryBackground;
    }

    public float getPrimarySize() {
        return primarySize;
    }

    public Typeface getPrimaryTypeface() {
        return primaryTypeface;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public ColorDrawable getExtraBackground() {
        return extraBackground;
    }

    public ColorDrawable getSecondaryBackground() {
        return secondaryBackground;
    }

    public float getSecondarySize() {
        return secondarySize;
    }

    public Typeface getSecondaryTypeface() {
        return secondaryTypeface;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public ColorDrawable getTertiaryBackground() {
        return tertiaryBackground;
    }

    public float getTertiarySize() {
        return tertiarySize;
    }

    public Typeface getTertiaryTypeface() {
        return tertiaryTypeface;
    }

    public int getTertiaryColor() {
        return tertiaryColor;
    }

    public ColorDrawable getQuaternaryBackground() {
        return quaternaryBackground;
    }

    public float getQuaternarySize() {
        return quaternarySize;
    }

    public Typeface getQuaternaryTypeface() {
        return quaternaryTypeface;
    }

    public int getQuaternaryColor() {
        return quaternaryColor;
    }

    /**
     * Builder for {@code DialogStyle}.
     */
    public static class Builder{

        /**
         * The style object is created once, when the builder is created, not when build is called.
         */
        private DialogStyle style = new DialogStyle();

        /**
         * Builds the style.
         *
         * @return The DialogStyle object.
         */
        public DialogStyle build(){
            // Returns the same object every time, so two build calls on one Builder yield one
            // shared DialogStyle rather than separate copies.
            return style;
        }
    }
}
