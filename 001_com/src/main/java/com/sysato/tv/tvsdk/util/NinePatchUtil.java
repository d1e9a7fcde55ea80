/*
 * Turns a raw nine-patch image, whose one-pixel border marks stretch areas and padding, into a
 * bitmap that carries a nine-patch chunk. buildChunk writes a 32-byte header, the x and y
 * dividers, and one colour word per region, then fills the count bytes and lets applyPadding write
 * the padding. decodeNinePatch crops the border and attaches the chunk through reflection, and
 * readPadding reads the padding back out.
 */
package com.sysato.tv.tvsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class NinePatchUtil {
	/**
	 * Reads a little-endian int from the four bytes at start; it is the inverse of writeChunkInt.
	 */
	private static int readChunkInt(byte[] chunksdata, int start) {

		byte[] chunks = chunksdata;
		int i = start;
		int i0 = chunks[i + 0] & 0xff;
		int i1 = chunks[i + 1] & 0xff;
		int hexInt = (i0 | (i1 << 8));
		i0 = chunks[i + 2] & 0xff;
		hexInt |= (i0 << 16);
		i0 = chunks[i + 3] & 0xff;
		hexInt |= (i0 << 24);

		return hexInt;

	}

	public static Bitmap decodeNinePatch(InputStream in) throws IOException {
		// The stream must decode to an image, because buildChunk reads its pixels.
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		byte[] chunk = buildChunk(bitmap);
		if (NinePatch.isNinePatchChunk(chunk)) {
			try {
				// 如果是ninepatch， 就将这些等信息加入到android中
				Bitmap patched = Bitmap.createBitmap(bitmap, 1, 1,
						bitmap.getWidth() - 2, bitmap.getHeight() - 2);
				// The cropped copy already holds the needed pixels, so the source bitmap is
				// recycled.
				bitmap.recycle();

				// Setting the hidden mNinePatchChunk field attaches the chunk; if the field does
				// not exist, the method returns null.
				Field f = patched.getClass().getDeclaredField("mNinePatchChunk");
				f.setAccessible(true);
				f.set(patched, chunk);
				return patched;
			} catch (NoSuchFieldException e) {

				return null;
			} catch (IllegalAccessException e) {

				return null;
			}
		} else {
			return bitmap;
		}

	}

	/**
	 * 在生成Patches的时候，会 生成 padding信息
	 * 
	 * @param inputBitmap
	 * @param chunks
	 *            待处理的padding信息
	 */
	private static void applyPadding(Bitmap inputBitmap, byte[] chunks) {
		// find left and right of padding布局

		// 获得宽度
		int[] rgb = new int[inputBitmap.getWidth() - 2];

		// 在rgb中写入图片的内容
		inputBitmap.getPixels(rgb, 0, rgb.length, 1,
				inputBitmap.getHeight() - 1, rgb.length, 1);

		// 黑色作为分隔标记
		int i;
		for (i = 0; i < rgb.length; i++) {
			// Opaque black is the marker colour of a nine-patch border.
			if (Color.BLACK == rgb[i]) {
				// Left padding is the index of the first black pixel on the bottom row; if no
				// pixel is black, the field keeps the 0 written by buildChunk.
				writeChunkInt(chunks, 12, i);
				break;
			}

		}

		// 将偏移量同时赋到右边保存
		for (i = rgb.length - 1; i >= 0; i--) {
			if (Color.BLACK == rgb[i]) {
				// Counted from the right end: with 10 pixels and the last black one at index 7,
				// right padding is 10-7-1 = 2.
				writeChunkInt(chunks, 16, rgb.length - i - 1);
				break;
			}

		}

		rgb = new int[inputBitmap.getHeight() - 2];
		// Reads height-2 pixels of the rightmost column, starting at the top row.
		inputBitmap.getPixels(rgb, 0, 1, inputBitmap.getWidth() - 1, 0, 1,
				rgb.length);

		for (i = 0; i < rgb.length; i++) {
			if (Color.BLACK == rgb[i]) {

				writeChunkInt(chunks, 20, i);
				break;
			}

		}

		for (i = rgb.length - 1; i >= 0; i--) {
			if (Color.BLACK == rgb[i]) {
				writeChunkInt(chunks, 24, rgb.length - i - 1); // 左右分别是 12 16， 上下分别是20，24
				break;
			}

		}
	}

	private static void writeStreamInt(OutputStream os, int value)
			throws IOException {
		// Writes the lowest byte first, to match readChunkInt, so 0x01020304 becomes 04 03 02 01.
		os.write(value >> 0 & 0xff);
		os.write(value >> 8 & 0xff);
		os.write(value >> 16 & 0xff);
		os.write(value >> 24 & 0xff);
	}

	private static void writeChunkInt(byte[] chunk, int offset, int value) {
		chunk[offset + 0] = (byte) (value >> 0);
		chunk[offset + 1] = (byte) (value >> 8);
		chunk[offset + 2] = (byte) (value >> 16);
		chunk[offset + 3] = (byte) (value >> 24);
	}

	/**
	 * 读入
	 */
	public static void readPadding(byte[] chunks, Rect padding) {
		padding.left = readChunkInt(chunks, 12);
		padding.right = readChunkInt(chunks, 16);
		padding.top = readChunkInt(chunks, 20);
		padding.bottom = readChunkInt(chunks, 24);
	}

	/**
	 * 静态方法，一张Bitmap， 返回 填充信息；分别写入bos中
	 */
	public static byte[] buildChunk(Bitmap bitmap) throws IOException {
		// 宽度高度
		int base = bitmap.getWidth();
		int alt = bitmap.getHeight();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// jni chunk
		for (int i = 0; i < 32; i++) {
			// Reserves a zeroed header that holds the count bytes 0 to 3 and the padding fields.
			bos.write(0);
		}

		int[] rgb = new int[base - 2];
		bitmap.getPixels(rgb, 0, base, 1, 0, base - 2, 1); // 横向，图的指定部分

		boolean hasLeft = (rgb[0] == Color.BLACK);
		boolean hasRight = (rgb[rgb.length - 1] == Color.BLACK);

		int last = 0;
		int rc = 0;

		// x
		int first = 0; // 第几个点
		// A divider is written at each index where the pixel differs from the previous one, and
		// the scan starts as if the previous pixel were 0. For example, the row [0,0,B,B,0] writes
		// 2 and 4, giving rc=2 and x_divs=3.
		for (int i : rgb) {
			if (last != i) {
				rc++;
				writeStreamInt(bos, first); // 第几个像素
				last = i;
			}
			first = first + 1;
		}

		// A black run that reaches the end has no closing change, so its end, rgb.length, is
		// written here.
		if (hasRight) {
			rc++;
			writeStreamInt(bos, rgb.length);
		}

		// 统计
		int x_divs = rc + 1;
		// A black run touching either edge removes one region from the count.
		if (hasLeft) {
			x_divs--;
		}

		if (hasRight) {
			x_divs--;
		}
		int xCount = rc;

		// y
		rgb = new int[alt - 2];
		bitmap.getPixels(rgb, 0, 1, 0, 1, 1, alt - 2); // 纵向，图的指定部分
		first = 0;
		last = 0;
		rc = 0;

		hasLeft = (rgb[0] == Color.BLACK);
		hasRight = (rgb[rgb.length - 1] == Color.BLACK);
		for (int i : rgb) {
			if (last != i) {
				rc++;
				writeStreamInt(bos, first); // 第几个像素
				last = i;
			}
			first = first + 1;
		}

		if (hasRight) {
			rc++;
			writeStreamInt(bos, rgb.length);
		}
		int y_divs = rc + 1;
		if (hasLeft) {
			y_divs--;
		}

		if (hasRight) {
			y_divs--;
		}
		// 每个区域的颜色
		int color = 1;
		// Writes one word per region, x_divs*y_divs in all, each set to 1.
		for (int i = 0; i < x_divs * y_divs; i++) {
			writeStreamInt(bos, color);
		}

		byte[] chunks = bos.toByteArray();
		// 12 16 20 24是padding
		chunks[0] = 1;
		// The byte casts keep only the low 8 bits of each count, and chunk[2] takes the y count
		// from rc.
		chunks[1] = (byte) xCount;
		chunks[2] = (byte) rc;
		chunks[3] = (byte) (x_divs * y_divs);
		applyPadding(bitmap, chunks);
		return chunks;
	}
}
