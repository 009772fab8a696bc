package res;

import com.syrovio.paint.coloring.R;

/**
 * The attributes ViewRoundProgress reads, by index: background colour, check icon, corner radius,
 * progress colour, progress, text size and rounded corners.
 */
public final class StyleableAttrs {
    public static final int[] attrs = R.styleable.ViewRoundProgress;
}
