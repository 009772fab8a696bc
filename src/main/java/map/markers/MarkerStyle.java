/*
 * Defines named marker styles, each pairing a shape with two colors, and renders each into a small
 * tile bitmap on first request. A static block fills the shared name-keyed registry when the class
 * loads. getBitmap picks a drawing routine by shape and caches the result in the bitmap field.
 * getAllStyles walks the registry, forcing that rendering, and keeps only styles whose bitmap
 * could be created.
 */
package map.markers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MarkerStyle {
	public static StyleRegistry REGISTRY = new StyleRegistry();
	public int strokeColor, fillColor;
	public Shape shape;
	public String name;

	public enum Shape {
		SQUARE, CIRCLE, SOLID
	}

	static {
		// Registration order is the order getAllStyles returns, since the registry is a
		// LinkedHashMap.
		REGISTRY
			.register(new MarkerStyle("default", Shape.CIRCLE, Color.parseColor("#a8c9f0"), Color.parseColor("#4881C3")));
		REGISTRY.register(new MarkerStyle("circle_yellow_darker", Shape.CIRCLE, Color.parseColor("#f7c58d"),
				Color.parseColor("#E29035")));
		REGISTRY.register(
			new MarkerStyle("circle_green_darker", Shape.CIRCLE, Color.parseColor("#a5de8e"), Color.parseColor("#3E993C")));
		REGISTRY.register(
			new MarkerStyle("circle_red_darker", Shape.CIRCLE, Color.parseColor("#f29d9d"), Color.parseColor("#C34E4E")));

	}
	public static ArrayList<MarkerStyle> getAllStyles() {
		ArrayList<MarkerStyle> styles = new ArrayList<>();
		for (MarkerStyle style : REGISTRY.values()) {
			Bitmap b = style.getBitmap();
			// A null bitmap means drawing ran out of memory; such a style is left out, and because
			// nothing is cached a later call tries again.
			if (b != null) styles.add(style);
		}
		return styles;
	}
	/**
	 * Returns null when no style is registered under the key.
	 */
	public static MarkerStyle findByName(String key) {
		return REGISTRY.get(key);
	}
	
	public static class StyleRegistry extends LinkedHashMap<String, MarkerStyle> {
		public void register(MarkerStyle style) {
			// A second style with an existing name replaces the first but keeps the first one's
			// place in iteration order.
			super.put(style.name, style);
		}
	}
	public Bitmap bitmap;
	
	public static Bitmap createSquareBitmap(int bgColor, int filledColor, int cellSize) {
		Bitmap output;
		// Two-by-two checkerboard: the filled color sits on one diagonal and the background on the
		// other.
		int[] data = new int[] {
				bgColor, filledColor, filledColor, bgColor
		};
		try {
			output = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
			output.setPixels(data, 0, 2, 0, 0, 2, 2);
			// Scaling without filtering keeps cell edges sharp; with cellSize 3 the tile becomes 6
			// by 6.
			output = Bitmap.createScaledBitmap(output, output.getWidth() * cellSize, cellSize * output.getWidth(), false);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		return output;
	}
	public static Bitmap createSolidBitmap(int bgColor, int radius) {
		Bitmap output = null;
		int size = radius * 4;

		
		try {
			output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			canvas.drawColor(bgColor);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return output;
		}
		return output;
	}

	public static Bitmap createCircleBitmap(int bgColor, final int filledColor, final int radius) {
		Bitmap output = null;
		int size = radius * 4;

		try {

			output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			canvas.drawColor(bgColor);
			paint.setColor(filledColor);
			// One dot in the centre plus quarter dots at the four corners, so repeated tiles form
			// an even dot grid; radius 3 gives a 12 by 12 tile with its centre at 6,6.
			canvas.drawCircle(size / 2, size / 2, radius, paint);
			canvas.drawCircle(0, 0, radius, paint);
			canvas.drawCircle(size, 0, radius, paint);
			canvas.drawCircle(size, size, radius, paint);
			canvas.drawCircle(0, size, radius, paint);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return output;
		}
		return output;
	}

	public String getName() {
		return this.name;
	}

	public Bitmap getBitmap() {
		if (bitmap != null) return bitmap;

		if (shape == Shape.CIRCLE) {
			// The fill color becomes the tile background and the stroke color the shape drawn on
			// it; every shape uses size 3.
			bitmap = createCircleBitmap(fillColor, strokeColor, 3);
		} else if (shape == Shape.SQUARE) {
			bitmap = createSquareBitmap(fillColor, strokeColor, 3);
		} else if (shape == Shape.SOLID) {
			bitmap = createSolidBitmap(fillColor, 3);
		}

		return bitmap;
	}

	public MarkerStyle(String name, Shape shape, int fillColor, int strokeColor) {
		this.name = name;
		this.shape = shape;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;

	}

}
