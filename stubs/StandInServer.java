// StandInServer: a stand-in for the product's server, for running and trying the client on this machine.
// It is NOT a rebuild of the real server. It speaks the protocol as the client in src/main/java implements it,
// holds a few test screens and computes every answer from what the client sends (no canned byte dumps).
//
// Start it from the project root (JDK 17, single-file source launch, no build step):
//   java stubs/StandInServer.java <socketPort> <httpPort> [--one-poller]
// It listens on 127.0.0.1 only and prints one line per message: "<-" in, "->" out, "=>" resent.

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class StandInServer {
	// screens (component ids) and files (image ids)
	static final int LOADING = 101, MENU = 200, FORM = 201, LIST = 202, IMAGE = 203, UPDATES = 204, POPUP = 205,
			SECOND = 206, RESULT = 210;
	static final int F_LOAD = 101, F_PHOTO = 300, F_THUMB_A = 302, F_THUMB_B = 303;
	// actions: the "t" of a submit command (type 2 data: int t, int id)
	static final int NAV = 1, FADE = 2, SLIDE = 3, BACK = 4, INFO = 5, UPGRADE = 6, RESET = 7, DROP = 8, SEND_FORM = 9,
			PICK = 10, U42 = 20, U37 = 21, U11 = 22, U38 = 23, U19 = 24, U23 = 25, U47 = 26, OPEN_POPUP = 27;
	static final String[] ACTION = { "?", "nav", "fade", "slide", "back", "info", "upgrade", "reset", "drop", "form",
			"pick", "?", "?", "?", "?", "?", "?", "?", "?", "?", "re-read(42)", "update(37)", "append(11)", "large(38)",
			"drop-screen(19)", "reset-cache(23)", "slots(47,49)", "popup" };
	// MIDP key codes (MicroEmulator: F1/F2 = soft keys -6/-7, Return = FIRE -5, BackSpace = -8)
	static final int K_UP = -1, K_DOWN = -2, K_LEFT = -3, K_RIGHT = -4, K_FIRE = -5, K_SOFT1 = -6, K_SOFT2 = -7,
			K_CLEAR = -8, K_POUND = 35;
	// command ids common to all screens
	static final int C_UP = 1, C_DOWN = 2, C_LEFT = 3, C_RIGHT = 4, C_FIRE = 5, C_EXIT = 6, C_REP_DOWN = 7,
			C_REP_UP = 8, C_MENU = 9;
	// data length of each command type as Component.argLengths has it (-1 = a length byte first)
	static final int[] ARG = { 0, 0, 8, 5, 0, -1, -1, 4, 0, 0, 0, 0, 0, 0, 0, -1, 4, 4, 4, 2, 1, 1, -1, 0, 0, 0, -1, 0,
			-1, -1 };
	static final int[][] PALETTE = { { 1, 0xFF000000 }, { 2, 0xFFFFFFFF }, { 3, 0xFF1A2A6C }, { 4, 0xFF3A7BD5 },
			{ 5, 0xFFD03030 }, { 6, 0xFF2E9E44 }, { 7, 0xFFF0A020 }, { 8, 0xFF808080 }, { 9, 0xFFE8EEF8 },
			{ 10, 0xFFB8CCE8 }, { 11, 0xFF6A3DA8 }, { 12, 0xFF1C8C8C }, { 13, 0xFF202830 }, { 14, 0xFFFFE060 },
			{ 15, 0xFFFFD890 }, { 16, 0xFFF09030 } };
	static final int CHUNK = 14000, HOLD_MS = 20000;

	static boolean onePoller;
	static int httpPort;
	static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
	static final Map<Long, Session> reborn = new ConcurrentHashMap<>(); // unknown id greeted -> the session made for it
	static final Map<Integer, byte[]> files = new HashMap<>();
	static final Random rnd = new Random();
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "timer");
		t.setDaemon(true);
		return t;
	});
	static Face page1, page2;
	static int sessionCount;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (args.length < 2) {
			System.err.println("usage: java stubs/StandInServer.java <socketPort> <httpPort> [--one-poller]");
			System.exit(2);
		}
		int socketPort = Integer.parseInt(args[0]);
		httpPort = Integer.parseInt(args[1]);
		onePoller = Arrays.asList(args).contains("--one-poller");
		page1 = new Face(1, page1Height(), java.awt.Font.PLAIN);
		page2 = new Face(2, 17, java.awt.Font.BOLD);
		files.put(F_PHOTO, imageFile(photo(168, 128), 14, 1f));
		files.put(F_THUMB_A, imageFile(thumb(40, 30, false), 6, 0.9f));
		files.put(F_THUMB_B, imageFile(thumb(40, 30, true), 6, 0.9f));
		files.put(F_LOAD, imageFile(spinner(48), 24, 0.9f));
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		ServerSocket sock = new ServerSocket(socketPort, 50, lo), http = new ServerSocket(httpPort, 50, lo);
		log("stand-in server: socket 127.0.0.1:" + socketPort + ", http 127.0.0.1:" + httpPort
				+ (onePoller ? ", one poller" : "") + "; page 1 h=" + page1.height + ", page 2 h=" + page2.height
				+ "; files " + F_PHOTO + "=" + files.get(F_PHOTO).length + "B " + F_THUMB_A + "="
				+ files.get(F_THUMB_A).length + "B " + F_LOAD + "=" + files.get(F_LOAD).length + "B");
		accept(http, StandInServer::serveHttp);
		accept(sock, StandInServer::serveSocket);
	}

	static void accept(ServerSocket ss, java.util.function.Consumer<Socket> h) {
		new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					new Thread(() -> h.accept(s)).start();
				} catch (IOException e) {
					log("accept failed: " + e);
				}
			}
		}).start();
	}

	static synchronized void log(String line) {
		System.out.printf("%tT.%<tL %s%n", System.currentTimeMillis(), line);
		System.out.flush();
	}

	// ---------------------------------------------------------------- bytes

	/** Big-endian writer; strings are a 16-bit byte length and UTF-8. */
	static final class B {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();

		B b(int v) { o.write(v); return this; }
		B s(int v) { return b(v >> 8).b(v); }
		B i(int v) { return s(v >> 16).s(v); }
		B l(long v) { return i((int) (v >> 32)).i((int) v); }
		B str(String v) { byte[] u = v.getBytes(StandardCharsets.UTF_8); s(u.length); return raw(u); }
		B raw(byte[] r) { o.write(r, 0, r.length); return this; }
		byte[] get() { return o.toByteArray(); }
	}

	static final class R {
		final byte[] p;
		int i;

		R(byte[] p, int i) { this.p = p; this.i = i; }
		int ub() { if (i >= p.length) throw new IllegalStateException("underflow"); return p[i++] & 255; }
		int s() { return (short) (ub() << 8 | ub()); }
		int us() { return ub() << 8 | ub(); }
		int i() { return us() << 16 | us(); }
		long l() { return (long) i() << 32 | (i() & 0xFFFFFFFFL); }
		String str() { int n = us(); if (i + n > p.length) throw new IllegalStateException("underflow");
			String v = new String(p, i, n, StandardCharsets.UTF_8); i += n; return v; }
	}

	static long readLong(byte[] p, int at) { return new R(p, at).l(); }

	static List<byte[]> split(byte[] body) {
		List<byte[]> l = new ArrayList<>();
		R r = new R(body, 0);
		while (body.length - r.i >= 2) {
			int n = r.us();
			if (n > body.length - r.i) break;
			l.add(Arrays.copyOfRange(body, r.i, r.i + n));
			r.i += n;
		}
		return l;
	}

	// ---------------------------------------------------------------- component trees

	/**
	 * One node of a component tree, written as the client's readFields read it: 0 = the screen (Component), 1 = label
	 * (TextElement), 2 = container, 3 = field (TextItem). Sizes are x, y, width, height.
	 */
	static final class N {
		final int type;
		int x, y, w, h, fl, border, aborder, g1, g2, ag1, ag2, img, aimg, key, link, tag;
		int color = 3, font = 1, ha = 0, va = 5, keyId, acolor;
		String text = "";
		int item, f2, ckey, max, caret1, caret2, vmax, vmin, next;
		String hint = "", clabel = "";
		int scroll = 16, split = 1, cfl, header, focusKey;
		final List<N> kids = new ArrayList<>();
		final List<int[]> cond = new ArrayList<>(), dep = new ArrayList<>();
		final List<Object[]> cmds = new ArrayList<>(), soft = new ArrayList<>();

		N(int type, int x, int y, int w, int h) { this.type = type; this.x = x; this.y = y; this.w = w; this.h = h; }
		N add(N n) { kids.add(n); return this; }
		N text(String t) { text = t; return this; }
		N focus() { fl |= 1; return this; }
		N key(int k) { key = k; return this; }
		N tag(int t) { tag = t; return this; }
		N link(int l) { link = l; return this; }
		N img(int i) { img = i; return this; }
		N border(int n, int alt) { border = n; aborder = alt; return this; }
		N grad(int a, int b) { g1 = a; g2 = b; return this; }
		N agrad(int a, int b) { ag1 = a; ag2 = b; return this; }
		N color(int c, int alt) { color = c; acolor = alt; return this; }
		N font(int f) { font = f; return this; }
		N align(int hz, int vt) { ha = hz; va = vt; return this; }
		N keyId(int k) { keyId = k; return this; }
		N field(int item, int f2, int max) { this.item = item; this.f2 = f2; this.max = max; return this; }
		N edit(int key, String label) { ckey = key; clabel = label; return this; }
		N selected(int textColor, int backColor) { caret1 = textColor; caret2 = backColor; return this; } // flag 0x10

		void write(B b) {
			int f = fl | (aborder != 0 ? 0x80 : 0) | (border != 0 ? 2 : 0) | (g2 != 0 ? 4 : 0) | (ag2 != 0 ? 8 : 0)
					| (img != 0 ? 0x10 : 0) | (aimg != 0 ? 0x20 : 0) | (key != 0 ? 0x100 : 0) | (link != 0 ? 0x200 : 0);
			b.s(x).s(y).s(w).s(h).s(f);
			if (aborder != 0) b.b(aborder);
			if (border != 0) b.b(border);
			if (g2 != 0) b.b(g1).b(g2);
			if (ag2 != 0) b.b(ag2).b(ag1); // the focused gradient comes end colour first
			if (img != 0) b.i(img);
			if (aimg != 0) b.i(aimg);
			if (key != 0) b.s(key);
			if (link != 0) b.s(link);
			b.s(tag);
			if (type == 1 || type == 3) {
				b.b(color).b(font).b(ha).b(va).s(keyId).b(acolor != 0 ? 2 : 0).str(text);
				if (acolor != 0) b.b(acolor);
			}
			if (type == 3) {
				b.b(item).s(f2);
				if ((f2 & 2) == 0) {
					if ((f2 & 0x200) != 0) b.str(hint);
					if ((f2 & 8) != 0) b.b(ckey).str(clabel);
					b.s(max);
					if ((f2 & 0x18) == 0x18) b.b(caret1).b(caret2);
				}
				if ((f2 & 0x40) != 0) b.s(vmax).s(vmin);
				if ((f2 & 0x100) != 0) b.s(next);
			}
			if (type == 0 || type == 2) {
				b.s(scroll).b(split).b(cfl).s(kids.size());
				for (N k : kids) {
					b.b(k.type);
					k.write(b);
				}
			}
			if (type == 0) {
				b.b(header).s(focusKey).s(cond.size());
				for (int[] c : cond) b.s(c[0]).s(c[1]);
				b.s(dep.size());
				for (int[] d : dep) b.s(d[0]).s(d[1]);
				b.b(cmds.size());
				for (Object[] c : cmds) {
					int t = (Integer) c[1];
					byte[] d = (byte[]) c[2];
					if (ARG[t] >= 0 && d.length != ARG[t]) throw new IllegalArgumentException("command " + c[0] + " type " + t);
					b.s((Integer) c[0]).b(t);
					if (ARG[t] < 0) b.b(d.length);
					b.raw(d);
				}
				b.s(soft.size());
				for (Object[] s : soft) b.s((Integer) s[0]).b((Integer) s[1]).str((String) s[2]);
			}
		}

		byte[] bytes() { B b = new B(); write(b); return b.get(); }
	}

	static byte[] sub(int t, int id) { return new B().i(t).i(id).get(); }

	/** Data of an update (command 22, message 37): flags 1 = text, 2 = image index. */
	static byte[] upd(int key, String text) { return new B().b(1).s(key).str(text).get(); }

	static void cmd(N root, int id, int type, byte[] data) { root.cmds.add(new Object[] { id, type, data == null ? new byte[0] : data }); }

	static void bind(N root, int key, int cmdId) { root.cond.add(new int[] { key, cmdId }); }

	/** A focusable, bordered item; FIRE looks its tag up as a key in the condition table, which runs command tag. */
	static N button(N parent, N root, int x, int y, int w, int h, String text, int key, int cmdId, int type, byte[] data) {
		N b = new N(1, x, y, w, h).text(text).focus().key(key).tag(cmdId).border(1, 2).grad(9, 10).agrad(15, 16)
				.color(3, 1);
		parent.add(b);
		cmd(root, cmdId, type, data);
		bind(root, cmdId, cmdId);
		return b;
	}

	// ---------------------------------------------------------------- sessions

	static final class Out {
		final int cmd, seq;
		final byte[] payload;
		final String what;

		Out(int cmd, int seq, byte[] payload, String what) { this.cmd = cmd; this.seq = seq; this.payload = payload; this.what = what; }
	}

	static final class Conn {
		final Socket so;
		final OutputStream out;
		Session session;

		Conn(Socket so) throws IOException { this.so = so; out = new BufferedOutputStream(so.getOutputStream()); }

		synchronized boolean write(byte[] p) {
			try {
				out.write(p.length >> 8);
				out.write(p.length);
				out.write(p);
				out.flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() { try { so.close(); } catch (IOException e) { } }
	}

	static int nextIn(int s) { return s >= 61999 ? 1 : s + 1; } // the client numbers 1..61999
	static int nextOut(int s) { return s >= 62000 ? 1 : s + 1; } // the client accepts 1..62000

	static final class Session {
		final long id;
		final String name;
		final boolean http;
		final long born = System.currentTimeMillis();
		long clientId;
		int w = 176, h = 220;
		long earlySince;
		int lastIn, greetSeq = -1, skipSeq = -1, outSeq, control, current = MENU, appended, thumb = F_THUMB_A, rereads;
		boolean large, dropped;
		Conn conn;
		final TreeMap<Integer, byte[]> early = new TreeMap<>();
		final ArrayDeque<Out> unacked = new ArrayDeque<>();
		final List<byte[]> outbox = new ArrayList<>();
		final Map<Integer, byte[]> dynamic = new HashMap<>();
		final Map<Integer, Long> glyphs = new HashMap<>();

		Session(long id, boolean http) { this.id = id; this.http = http; name = "s" + (++sessionCount); }

		// ------------------------------------------------ sending

		void send(int cmd, byte[] payload, String what) {
			Out o = new Out(cmd, outSeq = nextOut(outSeq), payload, what);
			unacked.add(o);
			deliver(o, false);
		}

		void deliver(Out o, boolean resend) {
			byte[] p = new B().b(o.cmd).i(lastIn << 16 | o.seq).raw(o.payload).get();
			log(name + (resend ? " => #" : " -> #") + o.cmd + " seq=" + o.seq + " ack=" + lastIn + " " + o.what);
			if (http) {
				outbox.add(p);
				notifyAll();
			} else if (conn != null && !conn.write(p)) {
				conn = null;
			} else if (conn == null) {
				log(name + "    (no connection: kept for resending)");
			}
		}

		synchronized void requeue(List<byte[]> ps) {
			outbox.addAll(0, ps);
			log(name + " http answer lost: " + ps.size() + " packet(s) put back");
		}

		void acked(int ack) {
			while (!unacked.isEmpty() && ack != 0 && (ack - unacked.peek().seq + 62000) % 62000 < 31000)
				unacked.poll();
		}

		void show(int screen, int transition) {
			send(2, new B().i(screen).b(transition).get(), "show screen " + screen + " transition " + transition);
			if (screen != POPUP) current = screen;
		}

		void component(int id, boolean confirmed, int flags, byte[] tree) {
			send(11, new B().i(id).b(0).b(confirmed ? 1 : 0).i(flags).raw(tree).get(), "component " + id
					+ " kind=0 confirmed=" + confirmed + " flags=" + flags + " (" + tree.length + " bytes)");
		}

		void dismissLoading() { send(4, new B().i(LOADING).get(), "dismiss screen " + LOADING); }

		void later(int screen, int seconds) {
			timer.schedule(() -> {
				synchronized (this) {
					if (!dropped) show(screen, 0);
				}
			}, seconds, TimeUnit.SECONDS);
		}

		// ------------------------------------------------ receiving

		/** A packet other than the greeting: ordered by its number, then processed. */
		void receive(byte[] p) {
			int cmd = p[0] & 255, aseq = new R(p, 9).i(), ack = aseq >>> 16, seq = aseq & 0xFFFF;
			acked(ack);
			String head = name + " <- #" + cmd + " seq=" + seq + " ack=" + ack + " " + describe(cmd, p, 13);
			if (seq == 0) {
				log(head);
				process(cmd, p);
			} else if (seq == nextIn(lastIn)) {
				log(head);
				lastIn = seq;
				process(cmd, p);
				drain();
			} else if ((seq - nextIn(lastIn) + 61999) % 61999 < 30000) {
				log(head + "  [early, buffered: expecting " + nextIn(lastIn) + "]");
				if (early.isEmpty()) watchGap();
				early.put(seq, p);
				if (early.size() >= 100) skipGap(0);
			} else {
				log(head + "  [old, dropped: expecting " + nextIn(lastIn) + "]");
			}
		}

		/**
		 * The client drops its oldest queued packets, sent or not, beyond 100 (StreamBuffer.enqueue), so a gap can stay
		 * for good: after 3 s, or with 100 packets waiting, go on from the first one that came.
		 */
		void watchGap() {
			earlySince = System.currentTimeMillis();
			timer.schedule(() -> {
				synchronized (this) {
					skipGap(3000);
				}
			}, 3100, TimeUnit.MILLISECONDS);
		}

		void skipGap(long age) {
			if (early.isEmpty() || System.currentTimeMillis() - earlySince < age) return;
			int e = nextIn(lastIn), first = e, best = Integer.MAX_VALUE;
			for (int k : early.keySet()) {
				int d = (k - e + 61999) % 61999;
				if (d < best) { best = d; first = k; }
			}
			log(name + "    [gap] client packets " + e + ".." + (first == 1 ? 61999 : first - 1) + " never came: skipped");
			lastIn = first == 1 ? 61999 : first - 1;
			drain();
			if (!early.isEmpty()) watchGap();
		}

		void drain() {
			while (true) {
				int e = nextIn(lastIn);
				byte[] q = early.remove(e);
				if (q != null) {
					lastIn = e;
					process(q[0] & 255, q);
				} else if (skipSeq == e) {
					lastIn = e;
					skipSeq = -1;
				} else {
					return;
				}
			}
		}

		void process(int cmd, byte[] p) {
			R r = new R(p, 13);
			switch (cmd) {
			case 2 -> {
				int screen = r.i(), id = r.i(), t = r.i(), focus = r.s(), n = r.us();
				List<Integer> items = new ArrayList<>();
				List<String> values = new ArrayList<>();
				for (int i = 0; i < n; i++) {
					items.add(r.i());
					values.add(r.str());
				}
				submit(screen, id, t, focus, items, values);
			}
			case 3 -> {
				int id = r.i();
				byte[] tree = tree(id);
				if (tree == null) log(name + "    (no component " + id + ")");
				else component(id, false, id == LOADING ? 12 : 8, tree);
			}
			case 9 -> file(r.i(), r.i());
			case 10 -> {
				if (conn != null) conn.close();
			}
			case 36 -> glyph(r.i(), r.i());
			default -> {
			} // 8, 32, 39, 44, 48: the log line is all
			}
		}

		void file(int id, int part) {
			byte[] f = files.get(id);
			if (f == null) {
				log(name + "    (no file " + id + ")");
				return;
			}
			int parts = (f.length + CHUNK - 1) / CHUNK;
			for (int p = part; p < parts && p <= (part == 0 ? 1 : part); p++) {
				int off = p * CHUNK, n = Math.min(CHUNK, f.length - off);
				boolean last = p == parts - 1;
				send(21, new B().i(id).i(p).i(f.length).i(n).b(last ? 1 : 0).raw(Arrays.copyOfRange(f, off, off + n))
						.get(), "file " + id + " part " + p + "/" + parts + " " + n + " of " + f.length + " bytes"
								+ (last ? " last" : ""));
			}
		}

		void glyph(int page, int ch) {
			Face face = page == 1 ? page1 : page == 2 ? page2 : null;
			Long at = glyphs.get(page << 16 | ch);
			if (face == null || at != null && System.currentTimeMillis() - at < 3000) return;
			glyphs.put(page << 16 | ch, System.currentTimeMillis());
			int adv = face.advance((char) ch);
			send(15, new B().b(page).b(face.height).s(1).s(ch).b(adv).b(1).raw(face.bitmap((char) ch)).get(),
					"font page " + page + " glyph '" + (char) ch + "' (" + ch + ") advance " + adv + " height " + face.height);
		}

		// ------------------------------------------------ the greeting

		void greet(boolean resumed, int seq, int ack, Conn c) {
			if (c != null && conn != c) {
				if (conn != null) conn.close();
				conn = c;
				c.session = this;
			}
			if (http) control |= 4 | (onePoller ? 8 : 0);
			if (!resumed) {
				lastIn = seq;
				outSeq = ack;
				send(1, new B().l(id).l(clientId).get(), "greeting answer session=" + id + " client=" + clientId);
				B pal = new B().b(PALETTE.length);
				for (int[] e : PALETTE) pal.b(e[0]).i(e[1]);
				send(16, pal.get(), "palette " + PALETTE.length + " colours");
				send(18, tile(1, 3, 1, 0xFF7088B0), "border tile 1 (7x7, 1px)");
				send(18, tile(2, 3, 2, 0xFF1A2A6C), "border tile 2 (7x7, 2px)");
				send(18, tile(3, 4, 2, 0xFFFFFFFF), "border tile 3 (9x9, 2px)");
				B m = new B().b(2).b(page2.height).s(95);
				for (char ch = 32; ch < 127; ch++) m.s(ch).b(page2.advance(ch)).b(1).raw(page2.bitmap(ch));
				send(15, m.get(), "font page 2: 95 ASCII glyphs, height " + page2.height + " (others come on request 36)");
				component(LOADING, false, 12, tree(LOADING));
				show(MENU, 0);
			} else {
				acked(ack);
				skipSeq = seq;
				drain(); // the answer acknowledges the greeting when it is next in order
				for (Out o : unacked) deliver(o, true);
				send(1, new B().l(id).l(clientId).get(), "greeting answer (resumed) session=" + id + " client=" + clientId);
				show(current, 0);
			}
		}

		// ------------------------------------------------ what the user picked

		void submit(int screen, int id, int t, int focus, List<Integer> items, List<String> values) {
			switch (t) {
			case NAV -> show(id, 0);
			case FADE -> show(id, 3);
			case SLIDE -> show(id, 1);
			case BACK -> show(id, 2);
			case INFO -> {
				// the client keeps this on top of any later screen: only * (open the help URL and leave) gets out
				send(5, new B().str("Info from the stand-in server.\nPress * to open the help page; this leaves the client.")
						.str("http://127.0.0.1:" + httpPort + "/help").get(), "info with help URL");
			}
			case UPGRADE -> {
				send(6, new B().str("http://127.0.0.1:" + httpPort + "/client.jad").s('*').s(K_POUND).get(),
						"upgrade offer: Download on *, Exit on #");
				later(MENU, 6);
			}
			case RESET -> {
				if (http) {
					control |= 2;
					log(name + "    (reset: control packet 28 flag 2 goes first in this answer)");
				} else {
					log(name + "    (reset on the socket channel: closing the connection)");
					if (conn != null) conn.close();
				}
			}
			case DROP -> {
				if (http) {
					dropped = true;
					sessions.remove(this.id);
					notifyAll();
					log(name + "    (dropped: the session is forgotten, its next request gets 404)");
				} else {
					log(name + "    (drop: closing the connection; the answer below waits for the resume)");
					if (conn != null) conn.close();
					conn = null;
					dismissLoading();
				}
			}
			case SEND_FORM -> {
				byte[] tree = result(items, values).bytes();
				dynamic.put(RESULT, tree);
				component(RESULT, true, 0, tree);
				current = RESULT;
			}
			case PICK -> {
				dismissLoading();
				send(37, new B().i(LIST).b(0).b(1).s(39).str("Picked row " + (focus - 99)).get(), "update screen " + LIST
						+ ": title = picked row " + (focus - 99));
			}
			case U42 -> {
				rereads++;
				N u = updates();
				N title = u.kids.get(0), status = u.kids.get(1);
				if (rereads % 2 == 1) {
					title.grad(5, 7).text("Updates (42 #" + rereads + ")");
					status.color(5, 0).grad(14, 15).text("42: title and status re-read from the server");
				}
				send(42, reread(UPDATES, u, 0, 1), "re-read children 0 and 1 of screen " + UPDATES);
				dismissLoading();
			}
			case U37 -> {
				dismissLoading(); // first, so Updates is on top when 37 changes it
				send(37, new B().i(UPDATES).b(0).b(1).s(60).str(String.format("37: text set at %tT", System.currentTimeMillis()))
						.get(), "update screen " + UPDATES + ": status text");
				thumb = thumb == F_THUMB_A ? F_THUMB_B : F_THUMB_A;
				send(37, new B().i(UPDATES).b(0).b(2).s(61).i(thumb).get(), "update screen " + UPDATES + ": image = file " + thumb);
			}
			case U11 -> {
				B b = new B().i(UPDATES).b(1).b(0).i(0).b(3).s(2);
				for (int k = 0; k < 2; k++) {
					int y = (UPDATE_ITEMS.length + appended) * 16;
					b.b(1);
					new N(1, 2, y, w - 8, 15).text("Appended row " + (++appended)).focus().key(300 + appended)
							.color(6, 2).agrad(12, 6).write(b);
				}
				send(11, b.get(), "component " + UPDATES + " kind=1: append 2 rows to child 3 (now " + appended + ")");
				dismissLoading();
			}
			case U38 -> {
				large = !large;
				send(38, new B().b(large ? 1 : 0).i(w * h).get(), "large display mode " + (large ? "on" : "off")
						+ ", pixel buffer " + w * h);
				show(IMAGE, 3);
			}
			case U19 -> {
				send(19, new B().i(LIST).get(), "drop cached screen " + LIST);
				dismissLoading();
			}
			case U23 -> {
				send(23, new byte[0], "cache reset");
				dismissLoading();
			}
			case U47 -> {
				send(47, new B().s(1).b(1).i(F_THUMB_A).b(0).get(), "slots: release file " + F_THUMB_A);
				send(49, new B().s(1).i(F_THUMB_A).i(0).b(0).get(), "slots: file " + F_THUMB_A + " value 0 type 0");
				dismissLoading();
			}
			case OPEN_POPUP -> component(POPUP, true, 0, tree(POPUP));
			default -> {
				log(name + "    (no action " + t + ": dismissing the loading screen)");
				dismissLoading();
			}
			}
		}

		/** Message 42 for some children of the root: their y relative to the previous sibling's bottom. */
		byte[] reread(int screen, N root, int... idx) {
			B b = new B().i(screen).b(0).s(idx.length);
			for (int i : idx) {
				N k = root.kids.get(i), prev = i == 0 ? null : root.kids.get(i - 1);
				int y = k.y;
				k.y = y - (prev == null ? 0 : prev.y + prev.h);
				b.s(i).b(0);
				k.write(b);
				k.y = y;
			}
			return b.get();
		}

		// ------------------------------------------------ screens

		byte[] tree(int id) {
			byte[] d = dynamic.get(id);
			if (d != null) return d;
			N r = switch (id) {
			case LOADING -> loading();
			case MENU -> menu();
			case FORM -> form();
			case LIST -> list();
			case IMAGE -> image();
			case UPDATES -> updates();
			case POPUP -> popup();
			case SECOND -> second();
			default -> null;
			};
			if (id == UPDATES) appended = 0;
			return r == null ? null : r.bytes();
		}

		/** A full screen: gradient background (also when focused: the root holds the focus), a title, arrows and FIRE. */
		N screen(String title, int bg1, int bg2) {
			N r = new N(0, 0, 0, w, h).grad(bg1, bg2).agrad(bg1, bg2);
			r.add(new N(1, 0, 0, w, 20).text(title).font(2).color(2, 0).align(2, 5).grad(3, 4).key(39));
			nav(r);
			return r;
		}

		void nav(N r) {
			int[][] keys = { { K_UP, C_UP, 11 }, { K_DOWN, C_DOWN, 10 }, { K_LEFT, C_LEFT, 9 }, { K_RIGHT, C_RIGHT, 8 },
					{ K_FIRE, C_FIRE, 12 } };
			for (int[] k : keys) {
				cmd(r, k[1], k[2], null);
				bind(r, k[0], k[1]);
			}
		}

		/** The soft keys: MIDP commands, and labels at the bottom that answer their key codes. */
		void bar(N r, String left, int lcmd, int lkey, String right, int rcmd) {
			r.add(new N(1, 0, h - 18, w / 2, 18).text(left).color(2, 0).align(0, 5).grad(13, 3).keyId(lkey).tag(lcmd));
			r.soft.add(new Object[] { lcmd, 1, left });
			if (right != null) {
				r.add(new N(1, w / 2, h - 18, w - w / 2, 18).text(right).color(2, 0).align(1, 5).grad(3, 13).keyId(K_SOFT2)
						.tag(rcmd));
				r.soft.add(new Object[] { rcmd, 0, right });
			}
		}

		N loading() {
			int lw = 110, lh = 40;
			N r = new N(0, (w - lw) / 2, (h - lh) / 2, lw, lh).border(3, 3).grad(3, 4).agrad(3, 4);
			r.header = 1 | 4; // pushed on top, and drawn over the screen below
			r.add(new N(1, 0, 0, lw, lh).text("Loading\u2026").color(2, 0).align(2, 5));
			return r;
		}

		N menu() {
			N r = screen("Brileza stand-in", 9, 10);
			r.add(new N(1, 0, 20, w, 31).text("\\1Font 1 \\2Font 2\\1, \\Fred \\Ggreen \\Eblue \\Horange \\Lpurple")
					.color(1, 0));
			String[] names = { "Form", "List", "Image", "Updates", "Fade", "Slide", "Info", "Upgrade", "Reset", "Drop" };
			int[][] acts = { { NAV, FORM }, { NAV, LIST }, { NAV, IMAGE }, { NAV, UPDATES }, { FADE, SECOND },
					{ SLIDE, SECOND }, { INFO, 0 }, { UPGRADE, 0 }, { RESET, 0 }, { DROP, 0 } };
			String[] hints = { "Fields: digits, text box, password, check box, range, hint, auto-advance",
					"30 rows: scrolling, bands, key repeat", "A JPEG with an alpha table over a gradient",
					"Messages 42, 37, 11, 38, 19, 23, 47, 49 and commands 15, 22, 26, 28, 29, 4",
					"Message 2 with transition 3 (fade)", "Message 2 with transition 1 (slide)",
					"Message 5: info with a help URL. The client keeps it on top: * opens the URL and leaves",
					"Message 6: upgrade offer; the menu comes back after 6 s",
					"HTTP: control packet 28 flag 2; socket: closes", "Socket: closes the connection; HTTP: forgets the session" };
			int cw = (w - 12) / 2;
			for (int i = 0; i < names.length; i++) {
				N b = button(r, r, 4 + (i % 2) * (cw + 4), 52 + (i / 2) * 20, cw, 18, (i + 1) % 10 + " " + names[i],
						10 + i, 1000 + i, 2, sub(acts[i][0], acts[i][1]));
				b.link(500 + i); // on focus the client runs command 500+i: it sets the hint line
				cmd(r, 500 + i, 22, upd(90, hints[i]));
				bind(r, 500 + i, 500 + i);
				bind(r, '0' + (i + 1) % 10, 1000 + i); // digits pick the items as well
			}
			r.add(new N(1, 2, 154, w - 4, 44).text("").key(90).color(11, 0));
			cmd(r, C_EXIT, 1, null);
			bar(r, "Exit", C_EXIT, K_SOFT1, "Select", C_FIRE);
			r.focusKey = 10;
			return r;
		}

		N field(int x, int y, int w, int item, int key, int f2, int max) {
			return new N(3, x, y, w, 18).focus().key(key).border(1, 2).grad(2, 9).agrad(14, 2).color(1, 1).field(item, f2, max);
		}

		N form() {
			N r = screen("Form", 9, 10);
			String[] labels = { "Digits", "Text", "Password", "Check", "10..250", "Nick", "PIN" };
			for (int i = 0; i < labels.length; i++) r.add(new N(1, 0, 22 + 22 * i, 64, 18).text(labels[i]).color(3, 0));
			int fx = 64, fw = w - fx - 4, y = 22;
			// editable digits, caret mode, 8 at most, BackSpace deletes
			r.add(field(fx, y, fw, 1, 21, 0x8 | 0x1000 | 0x10, 8).edit(K_CLEAR, "Clear").selected(2, 3));
			N text = field(fx, y + 22, fw, 2, 22, 0x100, 40).text("hello");
			text.next = 23;
			r.add(text); // opens the TextBox; after it the focus goes to the password
			r.add(field(fx, y + 44, fw, 3, 23, 0x1, 16)); // password (TextBox)
			r.add(field(fx, y + 66, fw, 4, 24, 0x2 | 0x4, 0)); // check box, checked
			N range = field(fx, y + 88, fw, 5, 25, 0x8 | 0x40 | 0x80 | 0x10, 3).edit(K_CLEAR, "Clear").selected(2, 3).text("42");
			range.vmax = 250;
			range.vmin = 10;
			r.add(range); // numbers 10..250, zero-padded to 3
			N nick = field(fx, y + 110, fw, 6, 26, 0x200, 20);
			nick.hint = "(press FIRE)";
			r.add(nick); // hint while empty and focused
			// moves on when full
			r.add(field(fx, y + 132, fw, 7, 27, 0x8 | 0x2000 | 0x10, 4).edit(K_CLEAR, "Clear").selected(2, 3));
			button(r, r, fx, y + 154, fw, 18, "Submit", 28, 1100, 2, sub(SEND_FORM, FORM));
			cmd(r, C_MENU, 2, sub(BACK, MENU));
			bar(r, "Back", C_MENU, K_CLEAR, "Submit", 1100); // the left label turns "Clear" while a field has text
			bind(r, K_SOFT1, C_MENU); // the left soft key as well
			r.focusKey = 21;
			return r;
		}

		N result(List<Integer> items, List<String> values) {
			N r = screen("Form received", 9, 10);
			int y = 22;
			for (int i = 0; i < items.size(); i++, y += 17)
				r.add(new N(1, 4, y, w - 8, 16).text("\\D" + items.get(i) + " = \\B" + values.get(i)).color(3, 0));
			button(r, r, 4, Math.min(y + 2, h - 40), w - 8, 18, "Back to the form", 40, 1600, 2, sub(NAV, FORM));
			cmd(r, C_MENU, 2, sub(BACK, MENU));
			bar(r, "Menu", C_MENU, K_SOFT1, "Select", C_FIRE);
			r.focusKey = 40;
			return r;
		}

		N list() {
			N r = screen("List: 30 rows", 9, 10);
			N c = new N(2, 0, 20, w, h - 38).focus().key(40).grad(2, 9).agrad(2, 9);
			c.scroll = 18;
			c.split = 3; // scrolls in bands
			c.cfl = 8;
			r.add(c);
			for (int i = 0; i < 30; i++)
				c.add(new N(1, 2, i * 18, w - 4, 17).text((i % 3 == 1 ? "\\F" : "") + "Row " + (i + 1)
						+ (i % 5 == 0 ? " \\2bold" : "")).focus().key(100 + i).tag(1200).color(3, 2).agrad(3, 4));
			cmd(r, 1200, 2, sub(PICK, LIST)); // every row: the focus key tells which
			bind(r, 1200, 1200);
			cmd(r, C_REP_DOWN, 23, null);
			cmd(r, C_REP_UP, 24, null);
			r.dep.add(new int[] { K_DOWN, C_REP_DOWN }); // key repeat
			r.dep.add(new int[] { K_UP, C_REP_UP });
			cmd(r, C_MENU, 2, sub(BACK, MENU));
			bar(r, "Back", C_MENU, K_SOFT1, "Pick", C_FIRE);
			r.focusKey = 100;
			return r;
		}

		N image() {
			N r = screen("Image", 11, 3);
			r.add(new N(1, 4, 24, w - 8, 128).img(F_PHOTO).key(50));
			r.add(new N(1, 0, 154, w, 44).text("JPEG with an alpha table (round corners) over a gradient")
					.color(2, 0).align(2, 5));
			cmd(r, C_MENU, 2, sub(BACK, MENU));
			bar(r, "Back", C_MENU, K_SOFT1, null, 0);
			return r;
		}

		static final String[] UPDATE_ITEMS = { "42: re-read fields", "37: text and image", "11: append rows",
				"38: large mode", "19: drop List", "23: reset cache", "47 and 49", "15: two commands", "22: set status",
				"26: target an item", "Popup: 28, 29, 4" };

		N updates() {
			N r = screen("Updates", 9, 10);
			r.add(new N(1, 0, 20, w - 46, 30).text("Status: ready").key(60).color(3, 0).grad(2, 9));
			r.add(new N(1, w - 44, 20, 42, 30).img(thumb).key(61));
			N c = new N(2, 0, 52, w, h - 72).focus().key(62).grad(9, 10).agrad(9, 10);
			c.scroll = 16;
			c.split = 2;
			c.cfl = 8;
			r.add(c); // child 3: message 11 kind 1 appends to it
			int[] acts = { U42, U37, U11, U38, U19, U23, U47 };
			for (int i = 0; i < UPDATE_ITEMS.length; i++) {
				int cmdId = 1300 + i, type = 2;
				byte[] data;
				if (i < acts.length) {
					data = sub(acts[i], UPDATES);
				} else if (i == 7) { // 15: several commands: set the status (1320), move the focus down (C_DOWN)
					cmd(r, 1320, 22, upd(60, "15 ran 22 then 10"));
					type = 15;
					data = new B().s(1320).s(C_DOWN).get();
				} else if (i == 8) {
					type = 22;
					data = upd(60, "22: status set by the client alone");
				} else if (i == 9) { // 26: an element by key (the container), then its command: 22 on the item
					type = 26;
					data = new B().s(62).b(22).raw(upd(70 + i, "26 reached me")).get();
				} else {
					data = sub(OPEN_POPUP, UPDATES);
				}
				button(c, r, 2, i * 16, w - 8, 15, UPDATE_ITEMS[i], 70 + i, cmdId, type, data);
			}
			cmd(r, C_MENU, 2, sub(BACK, MENU));
			bar(r, "Back", C_MENU, K_SOFT1, "Select", C_FIRE);
			r.focusKey = 70;
			return r;
		}

		N popup() {
			int pw = w - 24, ph = 102;
			N r = new N(0, 12, (h - ph) / 2, pw, ph).border(3, 3).grad(13, 3).agrad(13, 3);
			r.header = 1 | 4; // pushed over the Updates screen, which stays visible
			nav(r);
			r.add(new N(1, 0, 4, pw, 18).text("Popup").key(80).font(2).color(2, 0).align(2, 5));
			String[] names = { "28: set status below", "28+29: set my title", "Close (4)" };
			int[] types = { 28, 28, 4 };
			byte[][] data = { new B().b(22).raw(upd(60, "Status set from the popup (28)")).get(),
					new B().b(29).i(POPUP).b(22).raw(upd(80, "Title via 28+29")).get(), new byte[0] };
			for (int i = 0; i < 3; i++)
				button(r, r, 6, 26 + i * 24, pw - 12, 20, names[i], 81 + i, 1400 + i, types[i], data[i]);
			r.soft.add(new Object[] { 1402, 1, "Close" });
			r.soft.add(new Object[] { C_FIRE, 0, "Select" });
			bind(r, K_SOFT1, 1402); // MicroEmulator's full-screen canvas gives the soft keys as key codes
			bind(r, K_SOFT2, C_FIRE);
			r.focusKey = 81;
			return r;
		}

		N second() {
			N r = screen("Second screen", 11, 5);
			r.add(new N(1, 4, 22, w - 8, 58).text("Reached with message 2: transition 3 (fade) or 1 (slide).").color(2, 0));
			r.add(new N(1, 8, 82, w - 16, 40).text("\\2Gradient").color(2, 0).align(2, 5).grad(6, 12).border(1, 0));
			button(r, r, 8, 130, w - 16, 18, "Back (slide back)", 30, 1500, 2, sub(BACK, MENU));
			button(r, r, 8, 152, w - 16, 18, "Fade to the menu", 31, 1501, 2, sub(FADE, MENU));
			cmd(r, C_MENU, 2, sub(BACK, MENU));
			bar(r, "Back", C_MENU, K_SOFT1, "Select", C_FIRE);
			r.focusKey = 30;
			return r;
		}
	}

	// ---------------------------------------------------------------- decoding for the log

	static String describe(int cmd, byte[] p, int off) {
		R r = new R(p, off);
		try {
			switch (cmd) {
			case 2: {
				int sc = r.i(), id = r.i(), t = r.i(), f = r.s(), n = r.us();
				StringBuilder b = new StringBuilder("submit screen=" + sc + " id=" + id + " t=" + t + "("
						+ (t > 0 && t < ACTION.length ? ACTION[t] : "?") + ") focus=" + f + " values=" + n);
				for (int i = 0; i < n; i++) b.append(' ').append(r.i()).append("=\"").append(r.str()).append('"');
				return b.toString();
			}
			case 3: return "component request id=" + r.i();
			case 8: {
				int n = r.us();
				StringBuilder b = new StringBuilder("components dropped:");
				for (int i = 0; i < n; i++) b.append(' ').append(r.i());
				return b.toString();
			}
			case 9: return "file request id=" + r.i() + " part=" + r.i();
			case 10: return "closing";
			case 32: return "update (poll)";
			case 39: return "keep-alive";
			case 36: {
				int pg = r.i(), ch = r.i();
				return "glyph request page=" + pg + " char=" + ch + " '" + (char) ch + "'";
			}
			case 44: {
				r.s(); r.s(); r.s();
				return "frame report type=" + r.i() + " id=" + r.i() + " flags=" + r.i() + " x=" + r.i() + " y=" + r.i() + " value=" + r.i();
			}
			case 48: {
				int n = r.s(), op = r.ub();
				String[] ops = { "?", "query", "screen state", "connect", "no file cache", "re-request", "command" };
				String s = "cache report count=" + n + " op=" + op + "(" + (op < ops.length ? ops[op] : "?") + ")";
				if (op == 1 || op == 2 || op == 5 || op == 6) s += " id=" + r.i();
				return s;
			}
			default: return "unknown command, " + (p.length - off) + " bytes";
			}
		} catch (RuntimeException e) {
			return "(malformed: " + e.getMessage() + ")";
		}
	}

	// ---------------------------------------------------------------- the greeting, both channels

	static Session greeting(byte[] p, Conn c, boolean http) {
		R r = new R(p, 1);
		int version = r.i();
		long cid = r.l(), sid = r.l();
		int wh = r.i(), flags = r.s();
		r.l();
		int aseq = r.i(), ack = aseq >>> 16, seq = aseq & 0xFFFF;
		String platform;
		try {
			platform = r.str();
		} catch (RuntimeException e) {
			platform = "?";
		}
		Session s = sid == 0 ? null : sessions.get(sid);
		if (s == null && sid != 0) {
			Session b = reborn.get(sid);
			if (b != null && !b.dropped && System.currentTimeMillis() - b.born < 15000) s = b;
		}
		boolean resumed = s != null;
		if (!resumed) {
			long id;
			do id = rnd.nextLong() & 0x7FFFFFFFFFFFL; while (id == 0 || sessions.containsKey(id));
			s = new Session(id, http);
			s.clientId = cid != 0 ? cid : rnd.nextLong() & 0x7FFFFFFFFFFFL;
			sessions.put(id, s);
			if (sid != 0) reborn.put(sid, s);
		}
		synchronized (s) {
			String head = s.name + " <- #1 seq=" + seq + " ack=" + ack + " greeting v" + version + " client=" + cid
					+ " session=" + sid + " screen=" + (wh >>> 16) + "x" + (wh & 0xFFFF) + " flags=" + flags + " \""
					+ platform + "\" via " + (http ? "http" : "socket");
			if (resumed && seq == s.greetSeq) { // the same greeting again: only its number counts
				log(head + "  [repeated greeting]");
				if (seq == nextIn(s.lastIn)) {
					s.lastIn = seq;
					s.drain();
				}
				return s;
			}
			log(head + (resumed ? "  [resumes " + s.name + "]" : "  [new session " + s.id + "]"));
			s.greetSeq = seq;
			s.w = wh >>> 16;
			s.h = wh & 0xFFFF;
			s.greet(resumed, seq, ack, c);
		}
		return s;
	}

	// ---------------------------------------------------------------- socket channel

	static void serveSocket(Socket so) {
		Conn c;
		try {
			c = new Conn(so);
		} catch (IOException e) {
			return;
		}
		log("socket connection from " + so.getRemoteSocketAddress());
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream()))) {
			while (true) {
				byte[] p = new byte[in.readUnsignedShort()];
				in.readFully(p);
				if (p.length < 13) {
					log("socket: short packet of " + p.length + " bytes ignored");
					continue;
				}
				if ((p[0] & 255) == 1) {
					greeting(p, c, false);
					continue;
				}
				Session s = sessions.get(readLong(p, 1));
				if (s == null) {
					log("socket: #" + (p[0] & 255) + " for unknown session " + readLong(p, 1) + " ignored");
					continue;
				}
				synchronized (s) {
					s.receive(p);
				}
			}
		} catch (IOException e) {
		} finally {
			c.close();
			Session s = c.session;
			if (s != null) synchronized (s) {
				if (s.conn == c) s.conn = null;
			}
			log("socket connection closed" + (s != null ? " (" + s.name + ")" : ""));
		}
	}

	// ---------------------------------------------------------------- HTTP channel

	record Answer(int status, String type, byte[] body, Session session, List<byte[]> packets) {
	}

	static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) return b.length() == 0 ? null : b.toString();
			if (c != '\r') b.append((char) c);
		}
		return b.toString();
	}

	static void serveHttp(Socket so) {
		try (so) {
			InputStream in = new BufferedInputStream(so.getInputStream());
			OutputStream out = new BufferedOutputStream(so.getOutputStream());
			for (String req; (req = line(in)) != null;) {
				if (req.isEmpty()) continue;
				String[] rq = req.split(" ");
				int len = 0;
				boolean close = false;
				for (String hd; (hd = line(in)) != null && !hd.isEmpty();) {
					String lc = hd.toLowerCase(Locale.ROOT);
					if (lc.startsWith("content-length:")) len = Integer.parseInt(lc.substring(15).trim());
					if (lc.startsWith("connection:") && lc.contains("close")) close = true;
				}
				byte[] body = in.readNBytes(len);
				Answer a = rq[0].equals("POST") && rq.length > 1 ? post(rq[1], body) : get(rq.length > 1 ? rq[1] : "/");
				String head = "HTTP/1.1 " + a.status + (a.status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: "
						+ a.type + "\r\nContent-Length: " + a.body.length + "\r\n" + (close ? "Connection: close\r\n" : "")
						+ "\r\n";
				try {
					out.write(head.getBytes(StandardCharsets.ISO_8859_1));
					out.write(a.body);
					out.flush();
				} catch (IOException e) {
					if (a.session != null && !a.packets.isEmpty()) a.session.requeue(a.packets);
					throw e;
				}
				if (close) break;
			}
		} catch (IOException | RuntimeException e) {
			if (!(e instanceof SocketException || e instanceof EOFException)) log("http: " + e);
		}
	}

	static Answer get(String path) {
		String text = path.startsWith("/help") ? "Help page of the stand-in server: the client opened it with a type 6 command.\n"
				: path.endsWith(".jad") ? "The stand-in server has no client build to offer.\n" : null;
		log("http GET " + path + (text == null ? " -> 404" : " -> 200"));
		return text == null ? new Answer(404, "text/plain", new byte[0], null, List.of())
				: new Answer(200, "text/plain", text.getBytes(StandardCharsets.UTF_8), null, List.of());
	}

	static Answer post(String path, byte[] body) {
		boolean single = path.startsWith("/p/");
		List<byte[]> ps = split(body);
		boolean hasGreeting = ps.stream().anyMatch(p -> p.length > 0 && (p[0] & 255) == 1);
		Session s = null;
		boolean poll = false, busy = false;
		for (byte[] p : ps) {
			if (p.length < 13) continue;
			int cmd = p[0] & 255;
			if (cmd == 1) {
				s = greeting(p, null, true);
				busy = true;
				continue;
			}
			Session t = sessions.get(readLong(p, 1));
			if (t == null || !t.http) {
				log("http POST " + path + ": #" + cmd + " for unknown session " + readLong(p, 1)
						+ (hasGreeting ? ", skipped (a greeting follows)" : " -> 404"));
				if (hasGreeting) continue;
				return new Answer(404, "application/octet-stream", new byte[0], null, List.of());
			}
			s = t;
			if (cmd == 32) poll = true;
			else busy = true;
			synchronized (s) {
				s.receive(p);
			}
		}
		if (s == null) return new Answer(200, "application/octet-stream", new byte[0], null, List.of());
		synchronized (s) {
			if (s.dropped && busy) {
				log(s.name + " http POST " + path + " -> 404 (session forgotten)");
				return new Answer(404, "application/octet-stream", new byte[0], null, List.of());
			}
			long start = System.currentTimeMillis(), end = start + HOLD_MS;
			boolean hold = poll && !busy && !single;
			while (hold && s.outbox.isEmpty() && s.control == 0 && !s.dropped && System.currentTimeMillis() < end) {
				try {
					s.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
			B b = new B();
			if (s.control != 0) {
				byte[] c = new B().b(28).i(s.lastIn << 16).b(s.control).get();
				log(s.name + " -> #28 seq=0 ack=" + s.lastIn + " control flags=" + s.control
						+ ((s.control & 2) != 0 ? " (reset)" : "") + ((s.control & 4) != 0 ? " (server holds polls)" : "")
						+ ((s.control & 8) != 0 ? " (one poller)" : ""));
				b.s(c.length).raw(c);
				s.control = 0;
			}
			List<byte[]> sent = new ArrayList<>(s.outbox);
			for (byte[] q : sent) b.s(q.length).raw(q);
			s.outbox.clear();
			if (hold) log(s.name + " http poll " + path + " answered after " + (System.currentTimeMillis() - start)
					+ " ms with " + sent.size() + " packet(s)");
			return new Answer(200, "application/octet-stream", b.get(), s, sent);
		}
	}

	// ---------------------------------------------------------------- fonts

	static int page1Height() {
		for (String f : new String[] { "target/classes/r.mf", "src/main/resources/r.mf" }) {
			try {
				byte[] d = Files.readAllBytes(Paths.get(f));
				if (d.length > 1) return d[1] & 255;
			} catch (IOException e) {
			}
		}
		return 14;
	}

	/** A font page drawn with java.awt: the largest SansSerif whose ascent and descent fit the page height. */
	static final class Face {
		final int page, height, base;
		final java.awt.Font font;
		final java.awt.FontMetrics fm;

		Face(int page, int height, int style) {
			this.page = page;
			this.height = height;
			Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics();
			java.awt.Font f = null;
			java.awt.FontMetrics m = null;
			for (int size = 40; size > 4; size--) {
				f = new java.awt.Font(java.awt.Font.SANS_SERIF, style, size);
				m = g.getFontMetrics(f);
				if (m.getAscent() + m.getDescent() <= height) break;
			}
			font = f;
			fm = m;
			base = m.getAscent() + (height - m.getAscent() - m.getDescent()) / 2;
		}

		int advance(char c) { return font.canDisplay(c) ? Math.max(1, Math.min(255, fm.charWidth(c))) : height * 2 / 3; }

		/** height rows of ceil(advance / 8) bytes, the leftmost pixel in the top bit. */
		byte[] bitmap(char c) {
			int adv = advance(c), rb = (adv + 7) / 8;
			BufferedImage im = new BufferedImage(adv, height, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = im.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setColor(Color.WHITE);
			// TextItem's check box glyphs are drawn here: unchecked (U+2752) an empty box, checked (U+2751) a filled one
			if (c != '\u2751' && c != '\u2752' && font.canDisplay(c)) {
				g.setFont(font);
				g.drawString(String.valueOf(c), 0, base);
			} else {
				g.drawRect(1, 2, adv - 3, height - 5);
				if (c == '\u2751') g.fillRect(3, 4, adv - 6, height - 8);
			}
			byte[] bits = new byte[rb * height];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < adv; x++)
					if ((im.getRGB(x, y) & 0xFF) > 100) bits[y * rb + x / 8] |= 0x80 >> (x & 7);
			return bits;
		}
	}

	/** Message 18: a nine-part border tile with corners of radius n, a border of the given thickness, a clear inside. */
	static byte[] tile(int id, int n, int thick, int color) {
		B b = new B().b(id).b(n).b(n).b(n).b(n);
		for (int j = 0; j <= 2 * n; j++)
			for (int i = 0; i <= 2 * n; i++) {
				double px = Math.min(i, 2 * n - i) + 0.5, py = Math.min(j, 2 * n - j) + 0.5;
				int argb;
				if (px < n && py < n) {
					double d = Math.hypot(n - px, n - py);
					argb = d > n ? 0 : d > n - thick ? color : 0;
				} else {
					argb = px < thick || py < thick ? color : 0;
				}
				b.i(argb);
			}
		return b.get();
	}

	// ---------------------------------------------------------------- images

	/** The file layout: baseline JPEG, alpha runs (count 1..255, alpha), then tableLength, width, height, x, y. */
	static byte[] imageFile(BufferedImage im, int radius, float quality) throws IOException {
		int w = im.getWidth(), h = im.getHeight();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam prm = wr.getDefaultWriteParam();
		prm.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		prm.setCompressionQuality(quality);
		try (MemoryCacheImageOutputStream mo = new MemoryCacheImageOutputStream(jpeg)) {
			wr.setOutput(mo);
			wr.write(null, new IIOImage(im, null, null), prm);
		}
		wr.dispose();
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		int run = 0, cur = -1;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double px = x + 0.5, py = y + 0.5;
				double cx = Math.max(radius, Math.min(w - radius, px)), cy = Math.max(radius, Math.min(h - radius, py));
				int a = (int) Math.round(255 * Math.max(0, Math.min(1, radius - Math.hypot(px - cx, py - cy) + 0.5)));
				if (a == cur && run < 255) {
					run++;
				} else {
					if (run > 0) { t.write(run); t.write(cur); }
					cur = a;
					run = 1;
				}
			}
		t.write(run);
		t.write(cur);
		byte[] table = t.toByteArray();
		return new B().raw(jpeg.toByteArray()).raw(table).s(table.length).i(w).i(h).i(-1).i(-1).get();
	}

	static Graphics2D paint(BufferedImage im) {
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	/** A lake at sunset: sky, sun, mountains, water with reflections, pines, film grain. */
	static BufferedImage photo(int w, int h) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = paint(im);
		int horizon = h * 62 / 100;
		g.setPaint(new GradientPaint(0, 0, new Color(38, 60, 140), 0, horizon, new Color(250, 176, 112)));
		g.fillRect(0, 0, w, horizon);
		float sx = w * 0.68f, sy = horizon - h * 0.12f, sr = h * 0.3f;
		g.setPaint(new RadialGradientPaint(sx, sy, sr, new float[] { 0f, 0.18f, 0.22f, 1f }, new Color[] {
				new Color(255, 252, 230), new Color(255, 230, 150), new Color(255, 200, 110, 180), new Color(255, 160, 90, 0) }));
		g.fillRect(0, 0, w, horizon);
		int[][] ridges = { { 0, 40, 22, 30, 48, 52, 80, 34, 110, 50, 140, 28, 160, 44 },
				{ 0, 60, 30, 48, 60, 62, 95, 44, 125, 60, 160, 50 } };
		Color[][] tones = { { new Color(92, 70, 130), new Color(150, 110, 150) }, { new Color(50, 44, 90), new Color(90, 70, 120) } };
		for (int k = 0; k < 2; k++) {
			Polygon p = new Polygon();
			for (int i = 0; i < ridges[k].length; i += 2) p.addPoint(ridges[k][i] * w / 160, ridges[k][i + 1] * h / 120 + horizon - h / 2);
			p.addPoint(w, horizon);
			p.addPoint(0, horizon);
			g.setPaint(new GradientPaint(0, horizon - h / 3, tones[k][0], 0, horizon, tones[k][1]));
			g.fillPolygon(p);
		}
		g.setPaint(new GradientPaint(0, horizon, new Color(200, 140, 120), 0, h, new Color(20, 40, 80)));
		g.fillRect(0, horizon, w, h - horizon);
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 14; i++) {
			g.setColor(new Color(255, 220, 160, 150 - i * 9));
			int y = horizon + 3 + i * 3, half = (int) (14 - i * 0.7);
			g.drawLine((int) sx - half, y, (int) sx + half, y);
		}
		g.setColor(new Color(18, 30, 26));
		for (int i = 0; i < 6; i++) {
			int x = 6 + i * 11, top = horizon - 30 + (i % 3) * 6;
			g.fillPolygon(new int[] { x - 7, x, x + 7 }, new int[] { horizon + 2, top, horizon + 2 }, 3);
		}
		g.dispose();
		Random r = new Random(7);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = im.getRGB(x, y);
				int cr = clamp((c >> 16 & 255) + grain(r)), cg = clamp((c >> 8 & 255) + grain(r)), cb = clamp((c & 255) + grain(r));
				im.setRGB(x, y, cr << 16 | cg << 8 | cb);
			}
		return im;
	}

	static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

	static int grain(Random r) { return (int) (r.nextGaussian() * 16); }

	static BufferedImage thumb(int w, int h, boolean night) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = paint(im);
		g.setPaint(new GradientPaint(0, 0, night ? new Color(10, 16, 50) : new Color(60, 140, 230), 0, h,
				night ? new Color(40, 50, 110) : new Color(250, 210, 150)));
		g.fillRect(0, 0, w, h);
		g.setColor(night ? new Color(240, 240, 210) : new Color(255, 170, 40));
		g.fillOval(w / 2 - 8, h / 2 - 9, 16, 16);
		if (night) {
			g.setColor(new Color(10, 16, 50));
			g.fillOval(w / 2 - 3, h / 2 - 12, 15, 15);
		}
		g.setColor(night ? new Color(20, 30, 30) : new Color(40, 110, 50));
		g.fillRect(0, h - 7, w, 7);
		g.dispose();
		return im;
	}

	static BufferedImage spinner(int s) {
		BufferedImage im = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = paint(im);
		g.setPaint(new GradientPaint(0, 0, new Color(40, 80, 170), s, s, new Color(20, 30, 80)));
		g.fillRect(0, 0, s, s);
		for (int i = 0; i < 8; i++) {
			double a = Math.PI * 2 * i / 8;
			int v = 90 + i * 20;
			g.setColor(new Color(v, v, 255));
			g.fillOval((int) (s / 2 + Math.cos(a) * s * 0.3) - 4, (int) (s / 2 + Math.sin(a) * s * 0.3) - 4, 8, 8);
		}
		g.dispose();
		return im;
	}
}
