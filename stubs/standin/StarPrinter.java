/*
 * Stand-in for a Star LAN receipt printer (a TSP100-class raster printer reached through the
 * StarIO library over TCP), which is not here. It listens on a loopback address given to it
 * (127.0.0.x) on UDP 22222 (search / port query), TCP 9100 (data) and TCP 9101 (status), answers
 * the way shared/notes.md records the StarIO 2.10.1 library expects, and reads the commands it
 * receives: Star raster documents become PNG files, plain text becomes a text job, and the
 * drawer kick (BEL), buzzer (ESC GS BEL), cancel (CAN) and cut (ESC d n) commands become events.
 *
 * Plain Java (no Android, no other library), so it runs in a test's JVM or on its own:
 *   java -cp <classes> standin.StarPrinter [--search] OUT_DIR IP [IP ...]
 * starts one printer per IP, each writing its jobs under OUT_DIR/IP/.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StarPrinter {

	public static final int SEARCH_PORT = 22222;
	public static final int DATA_PORT = 9100;
	public static final int STATUS_PORT = 9101;

	/** A data connection idle this long is closed, so one stuck client cannot hold the printer. */
	private static final int IDLE_TIMEOUT_MS = 30000;

	private static final byte ESC = 0x1b, NUL = 0x00, ETB = 0x17, BEL = 0x07, CAN = 0x18, FF = 0x0c, EOT = 0x04;

	/** A printed page: a raster document turned back into an image. */
	public static class Page {
		public final int width;
		public final int height;
		/** The PNG written for this page. */
		public final File png;
		private final List<byte[]> rows;

		Page(int width, List<byte[]> rows, File png) {
			this.width = width;
			this.height = rows.size();
			this.rows = rows;
			this.png = png;
		}

		/** Number of black dots on the page. */
		public int blackDots() {
			int n = 0;
			for (byte[] row : rows) {
				for (byte b : row) {
					n += Integer.bitCount(b & 0xff);
				}
			}
			return n;
		}
	}

	/** One job: what one connection wrote between the library's start and end of a checked block (or in all, for a plain connection). */
	public static class Job {
		public final int number;
		/** The bytes as the app wrote them. */
		public final byte[] bytes;
		/** The raster pages, in order (a receipt with copies or payment slips has several). */
		public final List<Page> pages;
		/** The text printed outside raster mode ("text" printers), "" when none. */
		public final String text;
		/** Text file written for a text job, else null. */
		public final File textFile;
		/** Commands met in the job besides printing: "drawer", "buzzer m t1 t2", "cancel", "cut n". */
		public final List<String> events;

		Job(int number, byte[] bytes, List<Page> pages, String text, File textFile, List<String> events) {
			this.number = number;
			this.bytes = bytes;
			this.pages = Collections.unmodifiableList(pages);
			this.text = text;
			this.textFile = textFile;
			this.events = Collections.unmodifiableList(events);
		}

		/** The first page's PNG, or null for a job without raster data. */
		public File png() {
			return pages.isEmpty() ? null : pages.get(0).png;
		}

		public boolean isRaster() {
			return !pages.isEmpty();
		}

		public int count(String eventPrefix) {
			int n = 0;
			for (String e : events) {
				if (e.startsWith(eventPrefix)) {
					n++;
				}
			}
			return n;
		}

		@Override
		public String toString() {
			return "job " + number + ": " + bytes.length + " bytes, " + pages.size() + " page(s)"
					+ (text.isEmpty() ? "" : ", text " + text.length() + " chars") + (events.isEmpty() ? "" : ", " + events);
		}
	}

	/** Told of each job as it is kept (from the connection's thread). */
	public interface JobListener {
		void onJob(StarPrinter printer, Job job);
	}

	private final String mIp;
	private final File mOutDir;
	private static final String MODEL_NAME = "TSP143 (STR_T-001)";
	private final byte[] mMac;
	private boolean mAnswerBroadcast;

	/**
	 * These flags change only the reply on the status port; serveData still reads and keeps jobs
	 * while any is set, whereas a real printer that is offline, open or out of paper prints
	 * nothing.
	 */
	private volatile boolean mOffline, mCoverOpen, mPaperEmpty;
	private int mEtbCounter;

	private final List<Job> mJobs = new ArrayList<Job>();
	private int mJobCount, mDrawerKicks, mBuzzers, mCancels;
	private JobListener mListener;

	private volatile boolean mRunning;
	private DatagramSocket mUdp, mUdpBroadcast;
	private ServerSocket mData, mStatus;
	private final List<Thread> mThreads = new ArrayList<Thread>();

	/** A printer at ip (127.0.0.x), keeping its job files in outDir (made when missing). */
	public StarPrinter(String ip, File outDir) {
		mIp = ip;
		mOutDir = outDir;
		byte[] a = parseIp(ip);
		// Star's OUI, then the address's last three bytes
		mMac = new byte[] { 0x00, 0x11, 0x62, a[1], a[2], a[3] };
	}

	public String getIp() {
		return mIp;
	}

	public File getOutDir() {
		return mOutDir;
	}

	/** The MAC address the search reply carries, as aa:bb:cc:dd:ee:ff. */
	public String getMacAddress() {
		StringBuilder sb = new StringBuilder();
		for (byte b : mMac) {
			sb.append(sb.length() == 0 ? "" : ":").append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Also answer broadcast searches (StarIOPort.searchPrinter) by listening on 0.0.0.0:22222. Only
	 * of use inside a network namespace with an interface that carries broadcasts; call before start().
	 */
	public void setAnswerBroadcast(boolean answer) {
		mAnswerBroadcast = answer;
	}

	// ---- status the app reads

	public void setOffline(boolean offline) {
		mOffline = offline;
	}

	public void setCoverOpen(boolean coverOpen) {
		mCoverOpen = coverOpen;
	}

	public void setPaperEmpty(boolean paperEmpty) {
		mPaperEmpty = paperEmpty;
	}

	// ---- what was received

	public synchronized List<Job> getJobs() {
		return new ArrayList<Job>(mJobs);
	}

	public synchronized Job lastJob() {
		return mJobs.isEmpty() ? null : mJobs.get(mJobs.size() - 1);
	}

	/** Waits until at least count jobs are kept; true when they are. */
	public synchronized boolean waitForJobs(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (mJobs.size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		return true;
	}

	public synchronized int getDrawerKicks() {
		return mDrawerKicks;
	}

	public synchronized int getBuzzers() {
		return mBuzzers;
	}

	/** CAN commands (the app's reset sends CAN, then ESC d 0). */
	public synchronized int getCancels() {
		return mCancels;
	}

	public void setJobListener(JobListener listener) {
		mListener = listener;
	}

	// ---- life

	public synchronized void start() throws IOException {
		if (mRunning) {
			return;
		}
		mOutDir.mkdirs();
		InetAddress addr = InetAddress.getByName(mIp);
		try {
			mUdp = new DatagramSocket(null);
			mUdp.setReuseAddress(true);
			mUdp.bind(new InetSocketAddress(addr, SEARCH_PORT));
			if (mAnswerBroadcast) {
				mUdpBroadcast = new DatagramSocket(null);
				mUdpBroadcast.setReuseAddress(true);
				mUdpBroadcast.bind(new InetSocketAddress(SEARCH_PORT));
			}
			mData = new ServerSocket();
			mData.setReuseAddress(true);
			mData.bind(new InetSocketAddress(addr, DATA_PORT));
			mStatus = new ServerSocket();
			mStatus.setReuseAddress(true);
			mStatus.bind(new InetSocketAddress(addr, STATUS_PORT));
		} catch (IOException e) {
			closeAll();
			throw e;
		}
		mRunning = true;
		spawn("udp", new Runnable() {
			public void run() {
				serveSearch(mUdp, false);
			}
		});
		if (mUdpBroadcast != null) {
			spawn("udp-bcast", new Runnable() {
				public void run() {
					serveSearch(mUdpBroadcast, true);
				}
			});
		}
		spawn("data", new Runnable() {
			public void run() {
				serveData();
			}
		});
		spawn("status", new Runnable() {
			public void run() {
				serveStatus();
			}
		});
	}

	/** Closes every socket; the printer then refuses connections, as one switched off. start() again to switch on. */
	public void stop() {
		List<Thread> threads;
		synchronized (this) {
			mRunning = false;
			closeAll();
			threads = new ArrayList<Thread>(mThreads);
			mThreads.clear();
		}
		for (Thread t : threads) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void closeAll() {
		for (java.io.Closeable c : new java.io.Closeable[] { mUdp, mUdpBroadcast, mData, mStatus }) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}
		mUdp = null;
		mUdpBroadcast = null;
		mData = null;
		mStatus = null;
	}

	private void spawn(String name, Runnable r) {
		Thread t = new Thread(r, "StarPrinter-" + mIp + "-" + name);
		t.setDaemon(true);
		mThreads.add(t);
		t.start();
	}

	// ---- UDP 22222: search and port query

	private void serveSearch(DatagramSocket socket, boolean broadcast) {
		byte[] buf = new byte[1024];
		while (mRunning) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				// A request: "STR_BCAST" padded to 16, then "RQ" and a version
				if (p.getLength() < 18 || !startsWith(buf, 0, "STR_BCAST") || !startsWith(buf, 16, "RQ")) {
					continue;
				}
				byte[] reply = searchReply();
				socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!mRunning) {
					return;
				}
			}
		}
	}

	/** The 302-byte search reply (layout in shared/notes.md). */
	byte[] searchReply() {
		byte[] r = new byte[302];
		put(r, 0, "STR_BCAST");
		put(r, 16, "RS1.0.1");
		r[24] = (byte) (r.length >> 8);
		r[25] = (byte) r.length;
		put(r, 36, "TSP100LAN");
		put(r, 52, "V2.1");
		put(r, 60, "V2.1");
		System.arraycopy(mMac, 0, r, 78, 6);
		System.arraycopy(parseIp(mIp), 0, r, 88, 4);
		put(r, 92, "STATIC");
		System.arraycopy(new byte[] { (byte) 255, 0, 0, 0 }, 0, r, 108, 4);
		put(r, 140, "Star");
		put(r, 172, "STAR");
		byte[] model = MODEL_NAME.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(model, 0, r, 204, Math.min(model.length, 63));
		put(r, 268, "PRINTER");
		return r;
	}

	// ---- TCP 9101: status

	private void serveStatus() {
		while (mRunning) {
			Socket s;
			try {
				s = mStatus.accept();
			} catch (IOException e) {
				if (!mRunning) {
					return;
				}
				continue;
			}
			try {
				s.setSoTimeout(2000);
				InputStream in = s.getInputStream();
				// The query: 0x32 and fifty NULs
				int first = in.read();
				if (first == 0x32) {
					int got = 1;
					byte[] rest = new byte[64];
					try {
						s.setSoTimeout(200);
						while (got < 51) {
							int n = in.read(rest, 0, Math.min(rest.length, 51 - got));
							if (n < 0) {
								break;
							}
							got += n;
						}
					} catch (SocketTimeoutException e) {
						// answer what came
					}
					OutputStream out = s.getOutputStream();
					out.write(statusReply());
					out.flush();
					// let the library close first
					try {
						s.setSoTimeout(2000);
						while (in.read(rest) >= 0) {
							// drain
						}
					} catch (SocketTimeoutException e) {
						// close anyway
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				try {
					s.close();
				} catch (IOException e) {
					// closed
				}
			}
		}
	}

	/** 23 86 S1 00 00 S4 00 E 00: S1 0x08 offline, 0x20 cover open; S4 0x08 paper empty; E the ETB counter. */
	synchronized byte[] statusReply() {
		// Only offline, cover open and paper empty can be set, and every other status bit stays 0;
		// a real printer also reports conditions such as paper near end.
		int n = mEtbCounter;
		byte s1 = (byte) ((mOffline ? 0x08 : 0) | (mCoverOpen ? 0x20 : 0));
		byte s4 = (byte) (mPaperEmpty ? 0x08 : 0);
		byte e = (byte) (((n & 7) << 1) | ((n & 0x18) << 2));
		return new byte[] { 0x23, (byte) 0x86, s1, 0, 0, s4, 0, e, 0 };
	}

	// ---- TCP 9100: data, one connection at a time as a real printer

	private void serveData() {
		while (mRunning) {
			Socket s;
			try {
				s = mData.accept();
			} catch (IOException e) {
				if (!mRunning) {
					return;
				}
				continue;
			}
			Session session = new Session();
			try {
				s.setSoTimeout(IDLE_TIMEOUT_MS);
				InputStream in = s.getInputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) >= 0) {
					session.feed(buf, n);
				}
			} catch (SocketException e) {
				// reset or closed by stop()
			} catch (IOException e) {
				// idle or broken
			} finally {
				session.close();
				try {
					s.close();
				} catch (IOException e) {
					// closed
				}
			}
		}
	}

	/**
	 * Reads one data connection command by command. The library's own commands (NUL, ETB,
	 * ESC RS E n, ESC GS ETX a b c, and ESC * r B outside raster mode) drive the ETB counter and
	 * mark the checked block; ESC GS ETX 03 00 00 opens the job, the next ETB closes it. Bytes
	 * written on a connection without that mark (a "text" printer) are a job when it closes.
	 */
	private class Session {
		private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
		private boolean mInBlock;
		// the job being read
		private ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
		private ByteArrayOutputStream mText = new ByteArrayOutputStream();
		private List<Page> mPages = new ArrayList<Page>();
		private List<String> mEvents = new ArrayList<String>();
		// raster state
		private boolean mRaster;
		private List<byte[]> mRows = new ArrayList<byte[]>();
		private int mFfMode, mEotMode;

		void feed(byte[] buf, int n) {
			mPending.write(buf, 0, n);
			byte[] b = mPending.toByteArray();
			int pos = 0;
			while (pos < b.length) {
				int len = command(b, pos);
				if (len < 0) {
					break; // incomplete, wait for more
				}
				pos += len;
			}
			mPending.reset();
			mPending.write(b, pos, b.length - pos);
		}

		void close() {
			if (mBytes.size() > 0 || !mRows.isEmpty()) {
				finishJob();
			}
		}

		/** Handles the command at pos; returns its length, or -1 when it is not all here yet. */
		private int command(byte[] b, int pos) {
			int c = b[pos] & 0xff;
			int avail = b.length - pos;
			if (c == ETB) {
				if (mInBlock) {
					// end of the checked block: keep the job before the library sees the count
					mInBlock = false;
					finishJob();
				}
				synchronized (StarPrinter.this) {
					mEtbCounter = (mEtbCounter + 1) & 31;
				}
				return 1;
			}
			if (c == NUL) {
				keep(b, pos, 1, mInBlock);
				return 1;
			}
			if (c == ESC) {
				if (avail < 2) {
					return -1;
				}
				int c1 = b[pos + 1] & 0xff;
				if (c1 == 0x1e) { // ESC RS E n: ETB counter clear
					if (avail < 4) {
						return -1;
					}
					if (b[pos + 2] == 'E') {
						synchronized (StarPrinter.this) {
							mEtbCounter = 0;
						}
					}
					return 4;
				}
				if (c1 == 0x1d) {
					if (avail < 3) {
						return -1;
					}
					int c2 = b[pos + 2] & 0xff;
					if (c2 == 0x03) { // ESC GS ETX a b c: the library's block marks
						if (avail < 6) {
							return -1;
						}
						if (b[pos + 3] == 0x03) {
							mInBlock = true;
						}
						return 6;
					}
					if (c2 == BEL) { // ESC GS BEL m t1 t2: buzzer
						if (avail < 6) {
							return -1;
						}
						event("buzzer " + (b[pos + 3] & 0xff) + " " + (b[pos + 4] & 0xff) + " " + (b[pos + 5] & 0xff));
						synchronized (StarPrinter.this) {
							mBuzzers++;
						}
						keep(b, pos, 6, true);
						return 6;
					}
					keep(b, pos, 3, true);
					return 3;
				}
				if (c1 == '*') {
					return rasterCommand(b, pos);
				}
				if (c1 == FF) { // ESC FF NUL: run the FF mode; ESC FF EOT: run the EOT mode
					if (avail < 3) {
						return -1;
					}
					int mode = b[pos + 2] == EOT ? mEotMode : mFfMode;
					endPage(mode);
					keep(b, pos, 3, true);
					return 3;
				}
				if (c1 == 'd') { // ESC d n: cut
					if (avail < 3) {
						return -1;
					}
					event("cut " + (char) b[pos + 2]);
					keep(b, pos, 3, true);
					return 3;
				}
				keep(b, pos, 2, true);
				return 2;
			}
			if (mRaster && c == 'b') { // b nL nH data: one raster line
				if (avail < 3) {
					return -1;
				}
				int k = (b[pos + 1] & 0xff) | ((b[pos + 2] & 0xff) << 8);
				if (avail < 3 + k) {
					return -1;
				}
				mRows.add(Arrays.copyOfRange(b, pos + 3, pos + 3 + k));
				keep(b, pos, 3 + k, true);
				return 3 + k;
			}
			if (c == BEL) { // peripheral (cash drawer) drive
				event("drawer");
				synchronized (StarPrinter.this) {
					mDrawerKicks++;
				}
			} else if (c == CAN) {
				event("cancel");
				synchronized (StarPrinter.this) {
					mCancels++;
				}
			} else if (!mRaster && (c >= 0x20 || c == '\n' || c == '\r' || c == '\t')) {
				mText.write(c);
			}
			keep(b, pos, 1, true);
			return 1;
		}

		/** ESC * r ...: raster mode commands. */
		private int rasterCommand(byte[] b, int pos) {
			int avail = b.length - pos;
			if (avail < 4) {
				return -1;
			}
			if (b[pos + 2] != 'r') {
				keep(b, pos, 3, true);
				return 3;
			}
			int op = b[pos + 3];
			if (op == 'A') { // enter raster mode
				mRaster = true;
				keep(b, pos, 4, true);
				return 4;
			}
			if (op == 'B') { // quit raster mode; the library sends it first, outside any job
				boolean wasRaster = mRaster;
				endPage(-1);
				mRaster = false;
				keep(b, pos, 4, wasRaster);
				return 4;
			}
			// ESC * r X n NUL or ESC * r m l|r n NUL
			int start = pos + (op == 'm' ? 5 : 4);
			int end = start;
			while (end < b.length && b[end] != NUL) {
				end++;
			}
			if (end >= b.length) {
				return -1;
			}
			int n = 0;
			try {
				n = Integer.parseInt(new String(b, start, end - start, StandardCharsets.US_ASCII).trim());
			} catch (NumberFormatException e) {
				// keep 0
			}
			// Only Y, F and E take effect; quality, top margin, page length and the left and right
			// margins are parsed and dropped, so the PNG shows none of the margins a real printer
			// applies.
			if (op == 'Y') { // vertical move: n white lines
				for (int i = 0; i < n; i++) {
					mRows.add(new byte[0]);
				}
			} else if (op == 'F') {
				mFfMode = n;
			} else if (op == 'E') {
				mEotMode = n;
			}
			int len = end + 1 - pos;
			keep(b, pos, len, true);
			return len;
		}

		/** Closes the current raster page, if it holds lines; notes a cut when the mode is 3 (feed and full cut). */
		private void endPage(int mode) {
			if (mode == 3) {
				event("cut full");
			}
			if (mRows.isEmpty()) {
				return;
			}
			// trailing white lines are paper feed, not page
			int last = mRows.size();
			while (last > 0 && blank(mRows.get(last - 1))) {
				last--;
			}
			List<byte[]> rows = new ArrayList<byte[]>(mRows.subList(0, Math.max(last, 1)));
			mRows.clear();
			int widthBytes = 0;
			for (byte[] r : rows) {
				widthBytes = Math.max(widthBytes, r.length);
			}
			// The page is only as wide as its longest raster line (at least 8 dots), not the fixed
			// paper width of a real printer.
			mPages.add(new Page(Math.max(widthBytes * 8, 8), rows, null));
		}

		private void keep(byte[] b, int pos, int len, boolean content) {
			if (content) {
				mBytes.write(b, pos, len);
			}
		}

		private void event(String e) {
			mEvents.add(e);
		}

		private void finishJob() {
			endPage(-1);
			byte[] bytes = mBytes.toByteArray();
			String text = new String(mText.toByteArray(), StandardCharsets.UTF_8);
			List<Page> pages = mPages;
			List<String> events = mEvents;
			mBytes = new ByteArrayOutputStream();
			mText = new ByteArrayOutputStream();
			mPages = new ArrayList<Page>();
			mEvents = new ArrayList<String>();
			keepJob(bytes, pages, text, events);
		}
	}

	private void keepJob(byte[] bytes, List<Page> pages, String text, List<String> events) {
		int number;
		synchronized (this) {
			number = ++mJobCount;
		}
		String base = String.format(Locale.US, "job-%04d", number);
		List<Page> written = new ArrayList<Page>();
		File textFile = null;
		try {
			mOutDir.mkdirs();
			writeFile(new File(mOutDir, base + ".bin"), bytes);
			for (int i = 0; i < pages.size(); i++) {
				Page p = pages.get(i);
				File png = new File(mOutDir, base + (pages.size() == 1 ? "" : "-" + (i + 1)) + ".png");
				writeFile(png, png(p));
				written.add(new Page(p.width, p.rows, png));
			}
			if (!text.isEmpty() && pages.isEmpty()) {
				textFile = new File(mOutDir, base + ".txt");
				writeFile(textFile, text.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			System.err.println("StarPrinter " + mIp + ": cannot write " + base + ": " + e);
			if (written.size() < pages.size()) {
				written = pages;
			}
		}
		Job job = new Job(number, bytes, written, text, textFile, events);
		JobListener listener;
		synchronized (this) {
			mJobs.add(job);
			listener = mListener;
			notifyAll();
		}
		if (listener != null) {
			listener.onJob(this, job);
		}
	}

	// ---- PNG, 1-bit greyscale, written by hand (no java.awt)

	static byte[] png(Page page) throws IOException {
		int w = page.width;
		int rowBytes = (w + 7) / 8;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (byte[] row : page.rows) {
			raw.write(0); // filter: none
			for (int i = 0; i < rowBytes; i++) {
				int v = i < row.length ? row[i] & 0xff : 0;
				raw.write(~v & 0xff); // PNG greyscale: 0 black, raster: 1 black
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int32(ihdr, w);
		int32(ihdr, page.height);
		ihdr.write(1); // bit depth
		ihdr.write(0); // greyscale
		ihdr.write(0);
		ihdr.write(0);
		ihdr.write(0);
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	// ---- helpers

	private static boolean blank(byte[] row) {
		for (byte b : row) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	private static void writeFile(File f, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static boolean startsWith(byte[] b, int off, String s) {
		byte[] p = s.getBytes(StandardCharsets.US_ASCII);
		if (off + p.length > b.length) {
			return false;
		}
		for (int i = 0; i < p.length; i++) {
			if (b[off + i] != p[i]) {
				return false;
			}
		}
		return true;
	}

	private static void put(byte[] r, int off, String s) {
		byte[] p = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(p, 0, r, off, p.length);
	}

	private static byte[] parseIp(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("not an IPv4 address: " + ip);
		}
		byte[] a = new byte[4];
		for (int i = 0; i < 4; i++) {
			a[i] = (byte) Integer.parseInt(parts[i]);
		}
		return a;
	}

	/** java standin.StarPrinter [--search] OUT_DIR IP [IP ...]: one printer per IP, jobs in OUT_DIR/IP/, until killed. */
	public static void main(String[] args) throws Exception {
		List<String> a = new ArrayList<String>(Arrays.asList(args));
		boolean search = a.remove("--search");
		if (a.size() < 2) {
			System.err.println("usage: java standin.StarPrinter [--search] OUT_DIR IP [IP ...]");
			System.exit(2);
		}
		File out = new File(a.get(0));
		JobListener log = new JobListener() {
			public void onJob(StarPrinter printer, Job job) {
				System.out.println(printer.getIp() + " " + job + (job.png() != null ? " -> " + job.png() : "")
						+ (job.textFile != null ? " -> " + job.textFile : ""));
			}
		};
		for (String ip : a.subList(1, a.size())) {
			StarPrinter p = new StarPrinter(ip, new File(out, ip));
			p.setAnswerBroadcast(search);
			p.setJobListener(log);
			p.start();
			System.out.println("StarPrinter " + ip + " (" + p.getMacAddress() + ") on UDP " + SEARCH_PORT + ", TCP "
					+ DATA_PORT + "/" + STATUS_PORT + ", jobs in " + p.getOutDir());
		}
		Thread.currentThread().join();
	}
}
