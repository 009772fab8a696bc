/*
 * Tracks, per colour number, how many areas are coloured against the total, and orders items so
 * that unfinished numbers come before finished ones, each group by ascending colorId.
 */
package app.soldetor;

/**
 * Progress of one colour number: how many of its areas are coloured out of its total.
 */
public class ColorNumberItem implements Comparable<ColorNumberItem> {
    public int colorId;
    public int color;
    public int total, coloredCount;

    /**
     * The boxed arguments are unboxed into int fields, so a null argument throws
     * NullPointerException here.
     */
    public ColorNumberItem(Integer colorId, Integer color) {
        this.colorId = colorId;
        this.color = color;
    }

    public int getColorId() {
        return colorId;
    }

    public int getColor() {
        return color;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getColoredCount() {
        return coloredCount;
    }

    public void setColoredCount(int coloredCount) {
        this.coloredCount = coloredCount;
    }

    public boolean isFinished() {
        // A total of 0 counts as finished at once, since 0 >= 0.
        return coloredCount >= total;
    }

    /**
     * Coloured share from 0 to 1.
     */
    public float getProgress() {
        // Multiplying by 1f forces float division, so 3 coloured of 12 gives 0.25 rather than the
        // integer 0.
        return 1f * coloredCount / total;
    }

    public float getPercent() {
        return getProgress() * 100;
    }

    /**
     * Unfinished numbers first, each group in ascending number.
     */
    @Override
    public int compareTo(ColorNumberItem o) {
        // For example, a finished item with id 2 against an unfinished item with id 5 returns 1,
        // so id 5 sorts first.
        if (isFinished() != o.isFinished()) return isFinished() ? 1 : -1;
        return Integer.compare(colorId, o.colorId);
    }

    @Override
    public String toString() {
        return "ColorNumberItem{" + colorId + ": " + coloredCount + "/" + total + "}";
    }
}
