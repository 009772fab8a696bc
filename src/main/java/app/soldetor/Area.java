/*
 * Describes one colourable region. addPixel grows its bounding box from the first pixel passed to
 * the constructor, and the setters attach number, colour, filled state and label placement.
 * COMPARATOR orders regions by label size.
 */
package app.soldetor;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.Comparator;

/**
 * All map pixels that share one id (their ARGB colour in map.png). The bounding box is in map
 * pixels and inclusive: right and bottom are the last pixel, not one past it. The label (centre,
 * size) is in page pixels and comes from color_number_conf.json.
 */
public class Area {
    /**
     * Larger labels first, so drawNumbers can stop at the first one that is too small.
     */
    public static final Comparator<Area> COMPARATOR = new Comparator<Area>() {
        @Override
        public int compare(Area a, Area b) {
            // The arguments are swapped for descending order: sizes 3 and 5 compare as
            // Float.compare(5, 3), so the size 5 area sorts first.
            return Float.compare(b.size, a.size);
        }
    };

    public int index;
    public int left, top, right, bottom;
    public Integer number;
    public String label;
    public int color;
    public boolean colored = false;
    public PointF center;
    public float size, textSize, textOffset;

    public Area(int index, int x, int y) {
        this.index = index;
        left = right = x;
        top = bottom = y;
    }

    public void addPixel(int x, int y) {
        if (x < left) left = x;
        if (x > right) right = x;
        if (y < top) top = y;
        if (y > bottom) bottom = y;
    }

    public int width() {
        // Inclusive bounds add one: left 2 and right 4 give width 3.
        return right - left + 1;
    }

    public int height() {
        return bottom - top + 1;
    }

    public Rect bounds() {
        // Rect's right and bottom are exclusive, so this yields right + 1 and bottom + 1.
        return new Rect(left, top, left + width(), top + height());
    }

    public void setNumber(Integer number) {
        this.number = number;
        this.label = String.valueOf(number);
    }

    public void setColor(Integer color) {
        // Unboxed into the int field, so a null colour throws.
        this.color = color;
    }

    public void setColored(boolean colored) {
        this.colored = colored;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    /**
     * The label fits the circle of this radius around the centre: its text size is the radius, and
     * the baseline sits about half a digit's height below the centre.
     */
    public void setRadius(float radius) {
        this.textSize = radius;
        this.size = radius;
        // For example, radius 20 gives text size 20 and an offset of 7.
        this.textOffset = radius * 0.35f;
    }
}
