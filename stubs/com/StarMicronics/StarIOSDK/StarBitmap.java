/*
 * Stand-in for StarBitmap of Star Micronics' StarIO SDK sample code, which is not served. Written
 * from what model.Printer calls: a bitmap turned into Star raster lines, as the printer maker's
 * command manual documents them. stubs/standin/StarPrinter reads these lines back.
 */
package com.StarMicronics.StarIOSDK;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A bitmap made monochrome for a raster printer: scaled down to maxWidth dots when wider, each
 * pixel black when its luminance is below half, then written as Star raster lines: 'b' nL nH and
 * the line's bytes, MSB first, 1 = black. The app asks for no dithering.
 */
public class StarBitmap {

	private final int mWidth;
	private final int mHeight;
	/** Luminance 0 (black) .. 255 (white), row by row, after scaling. */
	private final int[] mLuminance;

	/**
	 * supportDithering is ignored here, and pixels are always thresholded at luminance 128; the
	 * SDK's StarBitmap dithers when the flag is true.
	 */
	public StarBitmap(Bitmap picture, boolean supportDithering, int maxWidth) {
		int w = picture.getWidth();
		int h = picture.getHeight();
		int[] pixels = new int[w * h];
		picture.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] lum = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			lum[i] = luminance(pixels[i]);
		}
		if (w > maxWidth) {
			int sh = Math.max(1, (int) Math.round((double) h * maxWidth / w));
			lum = scale(lum, w, h, maxWidth, sh);
			w = maxWidth;
			h = sh;
		}
		mWidth = w;
		mHeight = h;
		mLuminance = lum;
	}

	/**
	 * The raster lines of the image; each run of all-white lines is sent as one vertical move
	 * (ESC * r Y n NUL, n dots) instead (the app always asks to skip blank lines).
	 */
	public byte[] getImageRasterDataForPrinting(boolean skipBlankLines) {
		// skipBlankLines is ignored here, so blank runs are always collapsed; the SDK's class
		// writes every line when the flag is false.
		boolean[] black = monochrome();
		int bytesPerLine = (mWidth + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] line = new byte[bytesPerLine];
		int blank = 0;
		for (int y = 0; y < mHeight; y++) {
			boolean empty = true;
			for (int i = 0; i < bytesPerLine; i++) {
				int b = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = i * 8 + bit;
					if (x < mWidth && black[y * mWidth + x]) {
						b |= 0x80 >> bit;
					}
				}
				line[i] = (byte) b;
				if (b != 0) {
					empty = false;
				}
			}
			if (empty) {
				blank++;
				continue;
			}
			if (blank > 0) {
				verticalMove(out, blank);
				blank = 0;
			}
			out.write('b');
			out.write(bytesPerLine & 0xff);
			out.write((bytesPerLine >> 8) & 0xff);
			out.write(line, 0, bytesPerLine);
		}
		if (blank > 0) {
			verticalMove(out, blank);
		}
		return out.toByteArray();
	}

	private static void verticalMove(ByteArrayOutputStream out, int dots) {
		byte[] b = ("\u001b*rY" + dots).getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, b.length);
		out.write(0);
	}

	private boolean[] monochrome() {
		boolean[] black = new boolean[mWidth * mHeight];
		for (int i = 0; i < black.length; i++) {
			black[i] = mLuminance[i] < 128;
		}
		return black;
	}

	/** Luminance of a pixel laid over white paper. */
	private static int luminance(int color) {
		int a = Color.alpha(color);
		int l = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return (l * a + 255 * (255 - a)) / 255;
	}

	/** Box-filter scaling of a luminance image. */
	private static int[] scale(int[] src, int sw, int sh, int dw, int dh) {
		int[] dst = new int[dw * dh];
		for (int y = 0; y < dh; y++) {
			int y0 = y * sh / dh;
			int y1 = Math.max(y0 + 1, (y + 1) * sh / dh);
			for (int x = 0; x < dw; x++) {
				int x0 = x * sw / dw;
				int x1 = Math.max(x0 + 1, (x + 1) * sw / dw);
				long sum = 0;
				for (int yy = y0; yy < y1; yy++) {
					for (int xx = x0; xx < x1; xx++) {
						sum += src[yy * sw + xx];
					}
				}
				dst[y * dw + x] = (int) (sum / ((y1 - y0) * (x1 - x0)));
			}
		}
		return dst;
	}
}
