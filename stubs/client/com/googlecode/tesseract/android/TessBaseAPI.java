// Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI (native Tesseract for Android):
// hands the image on to Debian's `tesseract` command (packages tesseract-ocr, tesseract-ocr-eng).
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.leptonica.android.Pixa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TessBaseAPI {
	private static final String TAG = "TessBaseAPI";
	private String tessdata;
	private String language;
	private File image;
	private boolean ended;

	/** datapath holds tessdata/<language>.traineddata; false when that file is missing. */
	public boolean init(String datapath, String language) {
		File data = new File(new File(datapath, "tessdata"), language + ".traineddata");
		// A missing data file gives false here, where tess-two throws IllegalArgumentException. A
		// language such as "eng+chi" is looked for as one file, not split at '+'.
		if (!data.isFile()) {
			Log.e(TAG, "no language data at " + data);
			end();
			return false;
		}
		this.tessdata = data.getParent();
		this.language = language;
		ended = false;
		return true;
	}

	public void setImage(Bitmap bitmap) {
		clear();
		try {
			image = File.createTempFile("ocr", ".png");
			FileOutputStream out = new FileOutputStream(image);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "image not written", e);
			clear();
		}
	}

	/** Word boxes of the image (the TSV rows of level 5), empty without an image. */
	public Pixa getWords() {
		ArrayList<Rect> rects = new ArrayList<Rect>();
		for (String row : run(true).split("\n")) {
			String[] f = row.split("\t");
			if (f.length >= 12 && "5".equals(f[0]) && f[11].trim().length() > 0) {
				int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
				rects.add(new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9])));
			}
		}
		return new Pixa(rects);
	}

	public String getUTF8Text() {
		return run(false).trim();
	}

	/** Forgets the image. */
	public void clear() {
		if (ended) {
			throw new IllegalStateException();
		}
		if (image != null) {
			image.delete();
			image = null;
		}
	}

	/** Releases the engine; init makes it usable again. */
	public void end() {
		if (!ended) {
			clear();
		}
		tessdata = null;
		ended = true;
	}

	/** The recognised text, or with tsv its table of boxes (rows of level, numbers, box, confidence, text). */
	private String run(boolean tsv) {
		if (image == null || tessdata == null) {
			return "";
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList("tesseract", image.getPath(), "stdout",
				"--tessdata-dir", tessdata, "-l", language, "--psm", "6"));
		if (tsv) {
			cmd.addAll(Arrays.asList("-c", "tessedit_create_txt=0", "-c", "tessedit_create_tsv=1"));
		}
		try {
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			InputStream in = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			p.waitFor();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "tesseract failed", e);
			return "";
		}
	}
}
