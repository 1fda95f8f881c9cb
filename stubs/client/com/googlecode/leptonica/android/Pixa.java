// Stand-in for tess-two's com.googlecode.leptonica.android.Pixa (Leptonica's array of images with boxes):
// here only the word boxes that the TessBaseAPI stand-in reads from Debian's tesseract.
package com.googlecode.leptonica.android;

import android.graphics.Rect;

import java.util.ArrayList;

public class Pixa {
	private final ArrayList<Rect> boxes;

	public Pixa(ArrayList<Rect> boxes) {
		this.boxes = boxes;
	}

	/** The boxes in the order the engine found them. */
	public ArrayList<Rect> getBoxRects() {
		return new ArrayList<Rect>(boxes);
	}

	/** Releases the boxes; getBoxRects' copies stay usable. */
	public void recycle() {
		boxes.clear();
	}
}
