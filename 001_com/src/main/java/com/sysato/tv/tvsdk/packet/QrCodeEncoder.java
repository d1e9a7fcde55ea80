/*
 * Renders text as a QR code Bitmap using ZXing's MultiFormatWriter. Callers set Options through
 * chained setters, and build then hands that Options object to the private constructor. encode
 * reads size, colors, charset and margin from the object on each call, so later changes to it
 * affect later encodes. Each set module becomes darkColor and every other pixel lightColor.
 */
package com.sysato.tv.tvsdk.packet;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeEncoder {

	public static final String TAG = Decoder.class.getSimpleName();
	private final MultiFormatWriter writer;
	private final Options options;

	public static class Options {
		private int width;
		private int height;
		/**
		 * Opaque white and opaque black in ARGB.
		 */
		private int lightColor = 0xFFFFFFFF;
		private int darkColor = 0xFF000000;
		private String charset = "UTF-8";
		/**
		 * Any negative margin means no MARGIN hint is passed, leaving the writer's default quiet
		 * zone.
		 */
		private int margin = -1;

		public Options setLightColor(int lightColor) {
			this.lightColor = lightColor;
			return this;
		}

		public QrCodeEncoder build() {
			return new QrCodeEncoder(this);
		}

		public Options setDarkColor(int darkColor) {
			this.darkColor = darkColor;
			return this;
		}

		public Options setWidth(int width) {
			this.width = width;
			return this;
		}

		public Options setHeight(int height) {
			this.height = height;
			return this;
		}

		public Options setMargin(int margin) {
			this.margin = margin;
			return this;
		}
	}

	private QrCodeEncoder(Options options) {
		this.options = options;
		writer = new MultiFormatWriter();
	}

	public Bitmap encode(String content) {
		return encode(content, options.width, options.height);
	}

	public Bitmap encode(String content, int width, int height) {
		Bitmap bitmap = null;
		// Null or empty content throws, but a failure inside ZXing returns null after logging, so
		// callers must handle both outcomes.
		if (TextUtils.isEmpty(content)) {
			throw new IllegalArgumentException(
					"QRCode encode content CANNOT be empty");
		}
		long start = System.currentTimeMillis();
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
				EncodeHintType.class);

		hints.put(EncodeHintType.CHARACTER_SET, options.charset);
		if (options.margin >= 0) {
			hints.put(EncodeHintType.MARGIN, options.margin);
		}

		BitMatrix matrix;
		try {
			// The requested size is a minimum, since ZXing can return a larger matrix; the real
			// size is read back below.
			matrix = writer.encode(content, BarcodeFormat.QR_CODE, width,
					height, hints);
		} catch (Exception e) {
			Log.w(TAG, e);
			return null;
		}
		width = matrix.getWidth();
		height = matrix.getHeight();
		int[] pixels = new int[width * height];

		int y = 0;
		int x = 0;

		// Fills the pixels row by row at index y*width + x, so with width 200 the module at x 5, y
		// 3 lands at index 605.
		for (y = 0; y < height; y++) {
			final int offset = y * width;
			for (x = 0; x < width; x++) {
				pixels[offset + x] = matrix.get(x, y) ? options.darkColor
						: options.lightColor;
			}
		}

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The stride equals width, matching that row-major layout.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		long end = System.currentTimeMillis();
		Log.d(TAG, "QRCode encode in " + (end - start) + "ms");
		return bitmap;
	}

}
