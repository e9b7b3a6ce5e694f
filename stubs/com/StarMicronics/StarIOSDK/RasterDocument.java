/*
 * Stand-in for RasterDocument of Star Micronics' StarIO SDK sample code, which is not served.
 * Written from the Star raster command set as the printer maker's command manual documents it,
 * with only what model.Printer calls. stubs/standin/StarPrinter reads these commands back.
 */
package com.StarMicronics.StarIOSDK;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The commands that open and close one Star raster document (a page of raster lines made by
 * StarBitmap). Begin: ESC * r A (enter raster mode), then ESC * r Q/T/P/m l/m r/F/E n NUL
 * (quality, top margin, page length, left and right margin, FF mode and EOT mode; n in ASCII
 * decimal). End: ESC FF EOT (run the EOT mode: feed, cut) and ESC * r B (quit raster mode).
 */
public class RasterDocument {

	/** Print quality/speed, ESC * r Q n NUL. */
	public enum RasSpeed {
		/**
		 * Only Medium is defined here; the SDK's RasSpeed also offers Full and Low.
		 */
		Medium(1);

		final int value;

		RasSpeed(int value) {
			this.value = value;
		}
	}

	/** What happens at a page end (FF mode, ESC * r F n NUL) and at the document end (EOT mode, ESC * r E n NUL). */
	public enum RasPageEndMode {
		/**
		 * Only FeedAndFullCut exists here, where the SDK's enum has further page-end modes, such
		 * as partial cut or no cut.
		 */
		FeedAndFullCut(3);

		final int value;

		RasPageEndMode(int value) {
			this.value = value;
		}
	}

	/** Top margin, ESC * r T n NUL. */
	public enum RasTopMargin {
		Standard(2);

		final int value;

		RasTopMargin(int value) {
			this.value = value;
		}
	}

	private final RasSpeed mSpeed;
	private final RasPageEndMode mPageEndMode;
	private final RasPageEndMode mEndOfDocumentMode;
	private final RasTopMargin mTopMargin;
	private final int mPageLength;
	private final int mLeftMargin;
	private final int mRightMargin;

	/** pageLength 0 means continuous paper; margins are in dots. */
	public RasterDocument(RasSpeed speed, RasPageEndMode pageEndMode, RasPageEndMode endOfDocumentMode,
			RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin) {
		mSpeed = speed;
		mPageEndMode = pageEndMode;
		mEndOfDocumentMode = endOfDocumentMode;
		mTopMargin = topMargin;
		mPageLength = pageLength;
		mLeftMargin = leftMargin;
		mRightMargin = rightMargin;
	}

	public byte[] BeginDocumentCommandData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		raster(out, "A", null);
		raster(out, "Q", mSpeed.value);
		raster(out, "T", mTopMargin.value);
		raster(out, "P", mPageLength);
		raster(out, "ml", mLeftMargin);
		raster(out, "mr", mRightMargin);
		raster(out, "F", mPageEndMode.value);
		raster(out, "E", mEndOfDocumentMode.value);
		return out.toByteArray();
	}

	public byte[] EndDocumentCommandData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1b);
		out.write(0x0c);
		out.write(0x04);
		raster(out, "B", null);
		return out.toByteArray();
	}

	/** ESC * r, the command letters, then the parameter in ASCII decimal and NUL when there is one. */
	private static void raster(ByteArrayOutputStream out, String command, Integer n) {
		byte[] b = ("\u001b*r" + command).getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, b.length);
		if (n != null) {
			b = Integer.toString(n).getBytes(StandardCharsets.US_ASCII);
			out.write(b, 0, b.length);
			out.write(0);
		}
	}
}
