/*
 * Manages a stack of screen components, each pushed under an int id, and drives their input,
 * ticks, network updates and painting. The push and pop paths keep the screens and idStack lists
 * in step and record dirty rectangles through pushBuffer. paint() later draws the stack into the
 * FrameBuffer for each rectangle, starting from findActiveIndex (or from 0 after a pop), and hands
 * the result to renderWithFade, which presents one frame or a transition animation. Packets of
 * types 16, 18, 37 and 38 update the palette, the tiles, single screens and the memory mode.
 * showWidgetById and confirmPending share the pending fields to show placeholder 101 until a
 * missing widget arrives.
 */
package unnamed;

public final class ScreenManager implements NetworkListener, TimeoutListener {
	/**
	 * Captured at class load; elapsedMillis measures from here.
	 */
	private static final long startTime = System.currentTimeMillis();
	/**
	 * Running union of all pending dirty rectangles, in the same int[6] form as a buffers entry.
	 */
	private int[] scratch = new int[6];
	/**
	 * Up to three pending dirty rectangles with x, y, width and height in slots 0 to 3; only the
	 * first bufferCount entries are live.
	 */
	private int[][] buffers;
	private int bufferCount = 0;
	private final int[][] tiles;
	private final int[] palette;
	/**
	 * Bytes requested from the registry before painting: 40000 normally, raised in large mode.
	 */
	private int memoryBudget = 40000;
	private boolean animating = false;
	private int lastKey = 0;
	private int[] snapshot = null;
	private final Logger errorReporter;
	private FrameBuffer graphics = null;
	private boolean largeMode = false;
	/**
	 * Transition type of the latest dirty rectangle; paint() passes it to renderWithFade, where 1,
	 * 2 and 3 animate.
	 */
	private int transitionMode = 0;
	/**
	 * Set when an isHidden() top is popped off a lower screen, so the next paint() draws from
	 * index 0 instead of from the active index.
	 */
	private boolean justPopped = false;
	private final ClientSession listener;
	private int tickCount = 0;
	private boolean scrollActive = false;
	private int dragStart;
	private int dragY;
	private Component activeWidget;
	private long lastEventTime;
	private final ResourceCache registry;
	private int viewHeight;
	/**
	 * screens and idStack are parallel stacks: entry i of idStack is the id under which screen i
	 * was pushed, and every push and pop updates both.
	 */
	private final IntList idStack = new IntList();
	private final ObjectList screens = new ObjectList();
	private int viewWidth;
	/**
	 * Allocated lazily by getPixelBuffer and dropped whenever a type 38 packet changes cachedSize.
	 */
	private int[] cachedPixels;
	private int cachedSize = 0;
	private final int[] tempBuffer = new int[6];
	private final EventDispatcher waiter;
	/**
	 * One eighth of the view width at construction, e.g. 30 for a 240-wide view; slide transitions
	 * move by this much per frame.
	 */
	private final int fadeStep;
	private final ClientCanvas surface;
	private boolean active = false;
	/**
	 * Set while showWidgetById waits for a registry item; cleared by confirmPending, clearPending
	 * or resetPending.
	 */
	private Integer pendingId = null;
	private Integer pendingTimeoutId = null;
	private int pendingArg = 0;
	private int fadeLevel = 0;

	public ScreenManager(Logger errorReporter, ResourceCache registry,
			ClientCanvas surface, ClientSession listener, EventDispatcher waiter) {
		this.errorReporter = errorReporter;
		this.surface = surface;
		this.registry = registry;
		this.listener = listener;
		this.waiter = waiter;
		// Three rectangle slots of six ints each, used by pushBuffer.
		this.buffers = new int[3][];
		int i = this.buffers.length;
		while (--i >= 0)
			this.buffers[i] = new int[6];
		Component.setLogger(errorReporter);
		this.palette = new int[256];
		this.palette[0] = 2;
		// Entries 1 and 2 are opaque black and white in ARGB; other entries stay 0 until a type 16
		// packet sets them.
		this.palette[1] = 0xff000000;
		this.palette[2] = 0xffffffff;
		this.tiles = new int[256][];
		// resize() must run before fadeStep is derived, because it sets viewWidth and creates the
		// first FrameBuffer.
		resize();
		this.fadeStep = this.viewWidth >> 3;
	}

	public final void updateVisible() {
		if (!this.active || this.screens.isEmpty())
			return;
		// Screens below the active index get no tick.
		int i = findActiveIndex();
		for (int j = i; j < this.screens.size(); j++)
			getScreen(j).onTick(elapsedMillis());
	}

	public final void clearPending() {
		this.pendingId = null;
		this.pendingTimeoutId = null;
		this.pendingArg = 0;
	}

	/**
	 * Returns true when the registry already had the item and it was shown. Otherwise it pushes
	 * placeholder screen 101, remembers id and arg, and starts a 20 s timeout; confirmPending
	 * later swaps in the real widget.
	 */
	public final boolean showWidgetById(int id, int arg) {
		boolean widgetExists = false;
		Component widget = this.registry.getItem(id, true);
		if (widget == null) {
			this.pendingId = new Integer(id);
			this.pendingArg = arg;
			pushById(101);
			this.pendingTimeoutId = new Integer(this.waiter
					.schedule(this, 20000L));
		} else {
			showWidgetOrPush(id, widget, arg);
			widgetExists = true;
		}
		return widgetExists;
	}

	/**
	 * Pops, with a redraw, only when the top id matches and the top's getIndex() is true.
	 */
	public final boolean dismissTop(int id) {
		if (getTopId() == id) {
			Component widget = getTop();
			if (widget.getIndex()) {
				popScreen(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes keep and every screen above it, redrawing once at the end: stack A,B,C with keep B
	 * leaves A. If keep is absent, indexOfScreen returns the size and only the top is popped.
	 */
	public final void dismissAbove(Component keep) {
		int idx = indexOfScreen(keep);
		int i = this.screens.size() - 1;
		while (i > idx) {
			popScreen(false);
			i--;
		}
		popScreen(true);
	}

	public final void popIfReady(boolean fromTop) {
		Component widget = getTop();
		if (widget != null && widget.getIndex())
			popScreen(fromTop);
	}

	public final void showLoading(String message, boolean animate) {
		// The three frames pad the dots to equal length so the animated text keeps its width.
		String[] msg = new String[3];
		msg[0] = new StringBuffer().append(message).append(".  ").toString();
		msg[1] = new StringBuffer().append(message).append(".. ").toString();
		msg[2] = new StringBuffer().append(message).append("...").toString();
		Component loading = createDialog(msg[2], animate ? msg : null);
		// Code 100 with arg 0 replaces the whole stack and queues a full redraw with transition
		// type 0, unless an active top is kept.
		pushWidgetWithArg(loading, 100, 0);
	}

	public final void pushById(int id) {
		Component item = this.registry.getItem(id, true);
		if (item == null) {
			this.errorReporter.logMessage((short) 5, (short) 21, Integer
					.toHexString(id));
			return;
		}
		// Avoids stacking the same id twice in a row.
		if (getTopId() != id)
			pushWidget(item, id);
	}

	/**
	 * Builds a full-surface info screen with the message above room for three title-font lines.
	 * The soft key either exits (command type 1) or opens help (type 6 carrying the help string),
	 * and it is added only when registry.getState() is not -1.
	 */
	public final void showInfo(String message, String help) {
		int w = this.surface.getWidth();
		int h = this.surface.getHeight();
		Component container = new Component(0, 0, w, h, this);
		container.splitSpace(1);
		container.setPackedB0(1);
		container.setPackedB1(1);
		container.setPackedB2(1);
		container.setPackedB3(1);
		container.active = true;
		Font title = this.registry.getPage(1);
		if (title != null) {
			int lineHeight = title.height;
			TextElement label = new TextElement(message, 1, 0, 0, w, h - lineHeight
					* 3);
			label.setColorIndex(2);
			label.setHAlign((short) 0);
			container.addChild(label);
		}
		int i = 0;
		// Runs once, storing the default command in slot 0; the soft-key branch below overwrites
		// that slot.
		while (i < 1) {
			container.storeCommand(0, (byte) 0, (short) 1, null);
			i++;
		}
		int palIndex = this.registry.getState();
		if (palIndex != -1) {
			TextElement softKey;
			if (help == null) {
				softKey = createButton("Press * to exit", palIndex, (short) 42,
						(short) 1, (byte) 2);
				container.storeCommand(0, (byte) 1, (short) 1, null);
			} else {
				softKey = createButton("Press * for help", palIndex, (short) 42,
						(short) 1, (byte) 2);
				PacketBuffer buf = new PacketBuffer();
				buf.putString(help);
				buf.putBoolean(true);
				container.storeCommand(0, (byte) 6, (short) 1, buf.getData());
			}
			container.addChild(softKey);
		}
		showWidgetOrPush(98, container, 0);
	}

	/**
	 * Screens whose getIndex() is true stack on top; others replace the whole stack and use arg as
	 * the redraw transition type.
	 */
	public final void showWidgetOrPush(int id, Component widget, int arg) {
		if (widget.getIndex())
			pushWidget(widget, id);
		else
			pushWidgetWithArg(widget, id, arg);
	}

	public final void showUpgradePrompt(String message, short downloadTag,
			short exitTag) {
		Component dialog = createDialog("A new version\nis available,\nclick to upgrade",
				(String[]) null);
		int palIndex = this.registry.getState();
		if (palIndex != -1) {
			PacketBuffer buf = new PacketBuffer();
			buf.putString(message);
			buf.putBoolean(true);
			// Slot 0 carries message as the command payload; slot 1 is a plain type 1 command with
			// code 2.
			dialog.storeCommand(0, (byte) 6, (short) 1, buf.getData());
			dialog.storeCommand(1, (byte) 1, (short) 2, null);
			// A zero downloadTag puts the label on command slot 0 instead of adding a separate
			// button.
			if (downloadTag == 0) {
				dialog.clampSpan(1);
				dialog.storeText(0, (short) 1, "Download", false);
			} else {
				int soft = palIndex;
				TextElement softKey = createButton("Download", soft, downloadTag,
						(short) 1, (byte) 0);
				dialog.addChild(softKey);
			}
			if (exitTag != 0) {
				int soft = palIndex;
				TextElement softKey = createButton("Exit", soft, exitTag, (short) 2,
						(byte) 1);
				dialog.addChild(softKey);
			}
		}
		showWidgetOrPush(102, dialog, 0);
	}

	public final void redraw() {
		redrawFrom(0);
	}

	/**
	 * Scans the screens above widget in stack order; each one that straddles the current bottom
	 * lowers it to its posY, clamped at 0. E.g. viewHeight 320 and a screen at posY 280 with
	 * height 40 give 280. An absent widget yields viewHeight.
	 */
	public final int getBottomLimit(Component widget) {
		int bottom = this.viewHeight;
		int idx = indexOfScreen(widget);
		for (int i = idx + 1; i > 0 && i < this.screens.size() && bottom > 0;) {
			Component w = getScreen(i++);
			int wBottom = w.posY + w.getHeight();
			if (wBottom >= bottom && w.posY < bottom)
				bottom = Math.max(w.posY, 0);
		}
		return bottom;
	}

	/**
	 * Mirrors getBottomLimit: each screen above that spans the current top pushes it down to its
	 * own bottom, capped at viewHeight; a screen at posY 0 with height 30 gives 30.
	 */
	public final int getTopLimit(Component widget) {
		int top = 0;
		int idx = indexOfScreen(widget);
		for (int i = idx + 1; i > 0 && i < this.screens.size()
				&& top < this.viewHeight;) {
			Component w = getScreen(i++);
			int wBottom = w.posY + w.getHeight();
			if (w.posY <= top && wBottom > top)
				top = Math.min(this.viewHeight, wBottom);
		}
		return top;
	}

	public final Component getBaseScreen() {
		if (this.screens.isEmpty())
			return null;
		return (Component) this.screens.get(0);
	}

	public final int getLastKey() {
		return this.lastKey;
	}

	public final FrameBuffer getGraphics() {
		return this.graphics;
	}

	public final Component getPrevious(Component current) {
		int idx = indexOfScreen(current);
		if (idx <= 0 || idx >= this.screens.size())
			return null;
		return getScreen(idx - 1);
	}

	public final ClientSession getListener() {
		return this.listener;
	}

	public final ResourceCache getAssets() {
		return this.registry;
	}

	public final int[] getSnapshot() {
		return this.snapshot;
	}

	/**
	 * Searches from the top, so the topmost matching entry's id wins; returns -1 when absent.
	 */
	public final int getIdOf(Component widget) {
		for (int i = this.screens.size() - 1; i >= 0; i--) {
			Component w = getScreen(i);
			if (w == widget)
				return this.idStack.get(i);
		}
		return -1;
	}

	public final Component getTop() {
		int count = this.screens.size();
		if (count == 0)
			return null;
		return (Component) this.screens.get(count - 1);
	}

	public final int getTopId() {
		int count = this.idStack.size();
		if (count == 0)
			return -1;
		return this.idStack.get(this.idStack.size() - 1);
	}

	public final ClientCanvas getCanvas() {
		return this.surface;
	}

	/**
	 * Screens below the top are notified with the graphics reset before each call; the range from
	 * findActiveIndex up is then notified.
	 */
	public final void onFileLoaded(int fileId) {
		if (!this.active)
			return;
		int size = this.screens.size();
		for (int i = 0; i < size - 1; i++) {
			Component w = getScreen(i);
			this.graphics.reset();
			w.onIndexChanged(fileId);
		}
		this.graphics.reset();
		int activeIdx = findActiveIndex();
		for (int i = activeIdx; i < this.screens.size(); i++) {
			Component w = getScreen(i);
			w.onIndexChanged(fileId);
		}
	}

	public final boolean topAccepts(int id) {
		Component top = getTop();
		if (top != null)
			return top.hasDependentId(id);
		return false;
	}

	public final boolean contains(Component widget) {
		return this.screens.contains(widget);
	}

	public final void onPacket(int type, PacketBuffer buf) {
		switch (type) {
		case 16: {
			// Palette update: count pairs of a one-byte index and an int color; a byte index
			// always fits the 256-entry palette.
			short count = buf.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				short index = buf.readUnsignedByte();
				int color = buf.readInt();
				this.palette[index] = color;
			}
			return;
		}
		case 18: {
			short tileId = buf.readUnsignedByte();
			short left = buf.readUnsignedByte();
			short top = buf.readUnsignedByte();
			short right = buf.readUnsignedByte();
			short bottom = buf.readUnsignedByte();
			// Margins 1,1,1,1 give 3*3=9 pixels and a 13-int array whose first four ints are the
			// margins.
			int count = (left + right + 1) * (top + bottom + 1);
			// With too few bytes left the tile is not stored and code 2/20 is logged.
			if (count < buf.remaining()) {
				int[] tile = new int[count + 4];
				int pos = 0;
				tile[pos++] = left;
				tile[pos++] = top;
				tile[pos++] = right;
				tile[pos++] = bottom;
				int n = count;
				while (--n >= 0)
					tile[pos++] = buf.readInt();
				this.tiles[tileId] = tile;
				break;
			}
			this.errorReporter.logCode((short) 2, (short) 20);
			return;
		}
		case 37: {
			int screenId = buf.readInt();
			boolean visible = false;
			int i;
			// Prefers a visible screen with that id, searching from the active index up; otherwise
			// asks the registry with false instead of the true used by the show paths.
			for (i = findActiveIndex(); i < this.screens.size(); i++) {
				if (this.idStack.get(i) == screenId) {
					visible = true;
					break;
				}
			}
			Component target;
			if (visible)
				target = getScreen(i);
			else
				target = this.registry.getItem(screenId, false);
			if (target != null) {
				// Skips one byte before handing the rest to the screen.
				buf.readByte();
				target.applyUpdate(buf);
				return;
			}
			break;
		}
		case 38: {
			// Bit 0 selects large mode, which budgets four bytes per view pixel plus 10000;
			// 240x320 gives 317200.
			boolean large = (buf.readByte() & 1) != 0;
			int size = buf.readInt();
			if (this.largeMode != large) {
				this.largeMode = large;
				if (this.largeMode)
					this.memoryBudget = (this.viewHeight * this.viewWidth << 2) + 10000;
				else
					this.memoryBudget = 40000;
			}
			// A new size drops the cached pixel array; getPixelBuffer reallocates it on next use.
			if (this.cachedSize != size) {
				this.cachedSize = size;
				this.cachedPixels = null;
			}
			return;
		}
		default:
			this.errorReporter.logCode((short) 2, (short) 110);
			break;
		}
	}

	/**
	 * Lists the four types onPacket handles; any other type reaching onPacket is logged with code
	 * 2/110.
	 */
	public final void registerTypes(IntList types) {
		types.add(16);
		types.add(18);
		types.add(37);
		types.add(38);
	}

	/**
	 * Delivers to the first screen above sender whose id matches. Screens at or below sender are
	 * never searched, and nothing happens if sender is not on the stack.
	 */
	public final void forwardCommand(Component sender, int id, byte type,
			byte[] data) {
		int idx = indexOfScreen(sender);
		for (int i = idx + 1; i < this.screens.size(); i++) {
			if (id == this.idStack.get(i)) {
				getScreen(i).handleKey(type, data);
				return;
			}
		}
	}

	/**
	 * Only the top screen gets keys; exceptions it throws are logged instead of propagating.
	 */
	public final void keyPressed(int key) {
		this.lastKey = key;
		Component top = getTop();
		if (top != null)
			try {
				top.canAccept(key);
			} catch (Exception e) {
				this.errorReporter.logMessage((short) 1, (short) 14, e
						.getMessage());
			}
	}

	public final void keyRepeated(int key) {
		Component top = getTop();
		if (top != null)
			try {
				top.runDependent(key);
			} catch (Exception e) {
				this.errorReporter.logMessage((short) 1, (short) 111, e
						.getMessage());
			}
	}

	public final void notifyTop(int code) {
		Component top = getTop();
		if (top != null)
			top.runAction(code);
	}

	/**
	 * Draws nothing until a dirty rectangle is pending. Each pending rectangle is set as the clip
	 * and the stack is drawn from startIdx up; bufferCount drops to 0 by the end.
	 */
	public final void paint() {
		if (!this.active || this.bufferCount <= 0 || this.screens.isEmpty())
			return;
		boolean repaintFromZero = false;
		int startIdx;
		if (this.justPopped) {
			repaintFromZero = true;
			startIdx = 0;
			this.justPopped = false;
		} else {
			startIdx = findActiveIndex();
			repaintFromZero = false;
		}
		// A size change makes every old rectangle stale, so one full-view rectangle replaces them.
		if (resize()) {
			RectUtil.setRect(this.buffers[0], 0, 0, this.viewWidth,
					this.viewHeight);
			RectUtil.copyInts(this.buffers[0], this.scratch);
			this.bufferCount = 1;
		}
		// Transitions start at fadeLevel 3 for type 3 and otherwise at width minus fadeStep
		// (240-30=210); animating is set so renderWithFade loops.
		if (this.transitionMode != 0) {
			this.graphics.beginFrame();
			if (this.transitionMode == 3) {
				this.fadeLevel = 3;
			} else {
				this.fadeLevel = this.graphics.getWidth() - this.fadeStep;
			}
			this.animating = true;
			this.graphics.endFrame();
		}
		this.graphics.setBlend(false);
		for (int i = this.bufferCount; --i >= 0;) {
			this.graphics.reset();
			FrameBuffer g = this.graphics;
			int[] buf = this.buffers[i];
			g
					.setClipRect(buf[0], buf[1], buf[2],
							buf[3]);
			// The budget is raised while painting and restored to 40000 afterwards.
			this.registry.ensureMemory(this.memoryBudget);
			for (int ci = startIdx; ci < this.screens.size(); ci++) {
				Component widget = getScreen(ci);
				// When repainting from 0 after a pop, non-focusable screens get their offset reset
				// first.
				if (repaintFromZero && !widget.isFocusable())
					this.graphics.resetOffset();
				widget.layoutInto(this.graphics, this.palette);
			}
			this.bufferCount -= 1;
		}
		this.registry.ensureMemory(40000);
		if (this.transitionMode != 0)
			this.graphics.endFrame();
		renderWithFade(this.transitionMode);
	}

	/**
	 * A drag becomes a scroll once it moves more than viewHeight/60 (5 px on a 320-high view) or
	 * once 500 ms have passed since the press; until then small moves are ignored. Each step
	 * scrolls by the distance since the last y and adds one to tickCount.
	 */
	public final void dragTo(int y) {
		if (!this.scrollActive) {
			int dy = Math.abs(y - this.dragY);
			if (dy <= this.viewHeight / 60
					&& System.currentTimeMillis() - this.lastEventTime <= 500L)
				return;
		}
		this.scrollActive = true;
		if (this.activeWidget != null) {
			this.activeWidget.scrollBy(this.dragY - y, 1);
			this.dragY = y;
			this.tickCount += 1;
		}
	}

	/**
	 * Hit-tests from the top down, comparing y with getLeftEdge and getRightEdge. The search stops
	 * at the first screen whose isHidden() is false, so screens below it never receive the drag.
	 */
	public final void beginDrag(int x, int y) {
		this.lastEventTime = System.currentTimeMillis();
		this.dragY = y;
		this.dragStart = y;
		this.scrollActive = false;
		this.tickCount = 0;
		int topIdx = this.screens.size() - 1;
		Component found = null;
		for (int i = topIdx; i >= 0; i--) {
			Component candidate = getScreen(i);
			if (y < candidate.getRightEdge()
					&& y >= candidate.getLeftEdge()) {
				found = candidate;
				break;
			}
			if (!candidate.isHidden())
				break;
		}
		this.activeWidget = found;
		if (this.activeWidget != null)
			this.activeWidget.removeChild(x, y);
	}

	/**
	 * A scroll released at least 100 ms and under 500 ms after the press adds a fling: the average
	 * step (dragStart-y)/(tickCount+1) is scrolled twice more. With dragStart 200, y 100 and
	 * tickCount 4: dy is 20, so scrollBy(20,2) then scrollBy(10,5). activateAt learns whether the
	 * gesture scrolled.
	 */
	public final void endDrag(int x, int y) {
		if (this.activeWidget != null) {
			boolean saved = this.scrollActive;
			if (this.scrollActive
					&& System.currentTimeMillis() - this.lastEventTime >= 100L) {
				this.activeWidget.scrollBy(this.dragY - y, 1);
				if (System.currentTimeMillis() - this.lastEventTime < 500L) {
					this.tickCount += 1;
					int dy = this.dragStart - y;
					dy /= this.tickCount;
					this.activeWidget.scrollBy(dy, this.tickCount >> 1);
					this.activeWidget.scrollBy(dy >> 1, this.tickCount);
				}
				this.dragY = y;
			}
			this.scrollActive = false;
			this.activeWidget.activateAt(x, y, saved);
			this.activeWidget = null;
		}
	}

	public final void repaintAll() {
		redrawFrom(0);
	}

	/**
	 * Records the lower screen's right edge before removal so that a change can trigger
	 * refreshLayout. Returns the removed screen, or null on an empty stack; the soft keys follow
	 * the new top.
	 */
	private Component popScreen(boolean redraw) {
		Component top = getTop();
		int count = this.screens.size();
		Component below = this.screens.size() >= 2 ? getScreen(count - 2) : null;
		int belowEdge = below == null ? -1 : below.getRightEdge();
		if (top != null) {
			this.screens.removeAt(count - 1);
			this.idStack.removeAt(count - 1);
			if (below != null && top.isHidden()) {
				if (redraw && below.getRightEdge() != belowEdge)
					below.refreshLayout();
				this.justPopped = true;
			}
		}
		if (redraw)
			redrawFrom(0);
		if (below != null)
			updateSoftKeys(below);
		return top;
	}

	public final void resetPending() {
		this.pendingId = null;
		this.pendingArg = 0;
		this.pendingTimeoutId = null;
	}

	public final void readWidgetState(int id, PacketBuffer buf) {
		int i = this.screens.size();
		while (--i >= 0)
			if (this.idStack.get(i) == id) {
				Component w = getScreen(i);
				w.dispatchToChild(buf);
				return;
			}
	}

	/**
	 * Acts when id matches the pending id or when fromDialog is set. The pending state is cleared
	 * and the screen popped only if placeholder 101 is on top; the widget is then shown with the
	 * saved arg.
	 */
	public final void confirmPending(int id, Component widget,
			boolean fromDialog) {
		boolean matched = (this.pendingId != null)
				&& (this.pendingId.intValue() == id);
		if (!fromDialog && !matched)
			return;
		int prevArg = this.pendingArg;
		if (getTopId() == 101) {
			this.pendingId = null;
			this.pendingArg = 0;
			this.pendingTimeoutId = null;
			popScreen(false);
		}
		showWidgetOrPush(id, widget, prevArg);
	}

	/**
	 * Only queues a full redraw when the top id matches; the stack is left unchanged.
	 */
	public final void popIfTopId(int id) {
		if (getTopId() == id) {
			redrawFrom(0);
		}
	}

	public final void setActive(boolean flag) {
		this.active = flag;
		if (flag)
			redrawFrom(0);
	}

	/**
	 * Logs the pending id when its wait expires; the pending state stays set.
	 */
	public final void onTimeout(int timeoutId) {
		if ((this.pendingTimeoutId != null) && (timeoutId == this.pendingTimeoutId.intValue()))
			this.errorReporter.logMessage((short) 3, (short) 107, this.pendingId
					.toString());
	}

	public final void showLoadingIfTop(String message, boolean transition) {
		if (getTopId() == 100)
			showLoading(message, transition);
	}

	public final boolean hasPending() {
		return (this.pendingId != null) ? true : false;
	}

	/**
	 * Adds a dirty rectangle. With all three slots used, everything collapses into slot 0 as their
	 * union. Otherwise the new rectangle merges into an existing one when their union's area is
	 * under 1.2 times their summed areas: two adjacent 10x10 rectangles give 200 < 240 and merge,
	 * while two far apart in a 100x10 union give 1000 and stay separate. transitionType replaces
	 * any earlier one.
	 */
	private void pushBuffer(int x, int y, int width, int height,
			int transitionType) {
		if (this.bufferCount == this.buffers.length) {
			RectUtil.setRect(this.buffers[1], x, y, width,
					height);
			RectUtil.unionRect(this.scratch, this.buffers[1],
					this.buffers[0]);
			RectUtil.copyInts(this.buffers[0],
					this.scratch);
			this.bufferCount = 1;
		} else {
			RectUtil.setRect(this.buffers[this.bufferCount], x, y,
					width, height);
			boolean absorbed = false;
			// The first rectangle becomes the running union in scratch.
			if (this.bufferCount == 0) {
				RectUtil.copyInts(this.buffers[0],
						this.scratch);
			} else {
				RectUtil.copyInts(this.scratch,
						this.tempBuffer);
				RectUtil.unionRect(this.tempBuffer,
						this.buffers[this.bufferCount], this.scratch);
				// merge into an existing rect when the union is not much larger than both
				for (int i = 0; (i < this.bufferCount) && (!absorbed); i++) {
					RectUtil.unionRect(this.buffers[i],
							this.buffers[this.bufferCount], this.tempBuffer);
					if (this.tempBuffer[3] * this.tempBuffer[2] < 6
							* (this.buffers[i][3] * this.buffers[i][2] + this.buffers[this.bufferCount][3]
									* this.buffers[this.bufferCount][2]) / 5) {
						RectUtil.copyInts(this.tempBuffer,
								this.buffers[i]);
						absorbed = true;
					}
				}
			}
			if (!absorbed)
				this.bufferCount += 1;
		}
		this.transitionMode = transitionType;
	}

	/**
	 * Reveals widget rows at the bottom of the region in steps. Without a pattern, fillBand
	 * prepares the rows above and the widget is painted into the bottom strip. With a pattern, the
	 * widget is painted once offscreen, and each entry blits the next that many rows and presents
	 * a frame. The entries must sum to at most tileHeight; for width 100 and pattern {10,10,10}
	 * the source offsets are 0, 1000 and 2000.
	 */
	protected final void drawTiled(int offsetX, int offsetY, int width,
			int height, int[] tilePattern, int tileHeight, Component widget) {
		if (tilePattern == null) {
			this.graphics.fillBand(offsetX, offsetY + tileHeight, width,
					height - tileHeight, tileHeight);
			this.graphics.reset();
			this.graphics.setClipRect(offsetX, offsetY + height - tileHeight,
					width, tileHeight);
			widget.paint(this.graphics, 0, 0, this.palette);
			renderWithFade(0);
			return;
		}
		// Requests four bytes per offscreen pixel plus 15000 before allocating.
		int totalMemory = (width * tileHeight << 2) + 15000;
		this.registry.ensureMemory(totalMemory);
		FrameBuffer tempGraphics = new FrameBuffer(width, tileHeight,
				this.tiles, this.errorReporter);
		widget.paint(tempGraphics, -offsetX, -offsetY - height + tileHeight,
				this.palette);
		int srcOffset = 0;
		for (int i = 0; i < tilePattern.length; i++) {
			int tileH = tilePattern[i];
			this.graphics.fillBand(offsetX, offsetY + tileH, width, height
					- tileH, tileH);
			this.graphics.reset();
			this.graphics.blitRows(offsetX, offsetY + height - tileH,
					tempGraphics.getPixels(), srcOffset, width, tileH, false);
			srcOffset += width * tileH;
			renderWithFade(0);
		}
	}

	/**
	 * Works like drawTiled, but rows appear at the top of the region and are taken backwards from
	 * the end of the offscreen copy.
	 */
	protected final void drawTiledReverse(int offsetX, int offsetY, int width,
			int height, int[] tilePattern, int tileHeight, Component widget) {
		if (tilePattern == null) {
			this.graphics.shiftBandDown(offsetX, offsetY, width, height
					- tileHeight, tileHeight);
			this.graphics.reset();
			this.graphics.setClipRect(offsetX, offsetY, width, tileHeight);
			widget.paint(this.graphics, 0, 0, this.palette);
			renderWithFade(0);
			return;
		}
		int totalMemory = (width * tileHeight << 2) + 15000;
		this.registry.ensureMemory(totalMemory);
		FrameBuffer tempGraphics = new FrameBuffer(width, tileHeight,
				this.tiles, this.errorReporter);
		widget.paint(tempGraphics, -offsetX, -offsetY, this.palette);
		int srcOffset = width * tileHeight;
		for (int i = tilePattern.length; --i >= 0;) {
			int tileH = tilePattern[i];
			this.graphics.shiftBandDown(offsetX, offsetY, width, height
					- tileH, tileH);
			srcOffset -= width * tileH;
			this.graphics.reset();
			this.graphics.blitRows(offsetX, offsetY,
					tempGraphics.getPixels(), srcOffset, width, tileH, false);
			renderWithFade(0);
		}
	}

	/**
	 * Int milliseconds since class load; the value wraps negative after about 24.8 days.
	 */
	static int elapsedMillis() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	final int[] getPixelBuffer() {
		if (this.cachedPixels == null) {
			this.registry.ensureMemory(this.cachedSize << 2);
			this.cachedPixels = new int[this.cachedSize];
		}
		return this.cachedPixels;
	}

	final void setClip(int x, int y, int width, int height) {
		pushBuffer(x, y, width, height, 0);
	}

	final boolean isFullscreen() {
		return this.largeMode;
	}

	/**
	 * A screen whose isHidden() is false first pops a ready top. An active top is lifted off, the
	 * new screen pushed under it, and the top restored, so it stays on top. Only when there is no
	 * active top does this redraw and update the soft keys.
	 */
	private void pushWidget(Component widget, int screenCode) {
		if (!widget.isHidden())
			popIfReady(false);
		Component top = getTop();
		int topCode = getTopId();
		if ((top != null) && (top.active)) {
			this.screens.removeAt(this.screens.size() - 1);
			this.idStack.removeAt(this.idStack.size() - 1);
		} else {
			top = null;
		}
		pushScreen(widget, screenCode);
		if (top == null) {
			if (!widget.isFocusable())
				this.graphics.resetOffset();
			redrawFrom(0);
			updateSoftKeys(widget);
		} else {
			pushScreen(top, topCode);
		}
	}

	/**
	 * Returns true when the FrameBuffer was created or recreated. An unchanged area reuses the old
	 * pixel array; a new area drops the snapshot and releases the old buffer before ensuring
	 * memory for the new one.
	 */
	private boolean resize() {
		int newHeight = this.surface.getHeight();
		int newWidth = this.surface.getWidth();
		if ((this.graphics != null) && (this.viewHeight == newHeight)
				&& (this.viewWidth == newWidth))
			return false;
		int prevArea = this.viewHeight * this.viewWidth;
		int newArea = newHeight * newWidth;
		this.viewHeight = newHeight;
		this.viewWidth = newWidth;
		if (newArea == prevArea) {
			this.graphics = new FrameBuffer(this.viewWidth, this.viewHeight,
					this.tiles, this.graphics.getPixels(),
					this.errorReporter);
		} else {
			if (this.largeMode)
				this.memoryBudget = (newArea << 2) + 10000;
			this.snapshot = null;
			this.graphics = null;
			this.registry.ensureMemory(newArea << 2);
			this.graphics = new FrameBuffer(this.viewWidth, this.viewHeight,
					this.tiles, this.errorReporter);
		}
		return true;
	}

	/**
	 * Builds a full-screen dialog: an element with index 101 in the top half, the text below it
	 * four body-font lines tall with optional frames in lines, and commands 1 and 2 in slots 0 and
	 * 1.
	 */
	private Component createDialog(String text, String[] lines) {
		int sw = this.surface.getWidth();
		int sh = this.surface.getHeight();
		Component container = new Component(0, 0, sw, sh, this);
		container.splitSpace(2);
		container.setPackedB0(1);
		container.setPackedB1(1);
		container.setPackedB2(1);
		container.setPackedB3(1);
		TextElement spinner = new TextElement(null, 0, 0, 0, sw,
				sh / 2);
		spinner.index = 101;
		container.addChild(spinner);
		Font body = this.registry.getPage(1);
		if (body != null) {
			int lineHeight = body.height;
			TextElement msg = new TextElement(text, 1, 0, sh / 2, sw,
					lineHeight << 2);
			msg.setColorIndex(2);
			msg.lines = lines;
			msg.setHAlign((short) 2);
			container.addChild(msg);
		}
		for (int i = 0; i < 2; i++)
			container.storeCommand(i, (byte) 0, (short) (i + 1), null);
		return container;
	}

	/**
	 * Assumes registry.getPage(palIndex) is non-null; callers check getState() first. Places a
	 * one-line button along the bottom edge; cmdSlot becomes its alignment and textId is stored in
	 * lineHeight.
	 */
	private TextElement createButton(String text, int palIndex, short textId,
			short commandCode, byte cmdSlot) {
		Font body = this.registry.getPage(palIndex);
		int lineHeight = body.height;
		int yPos = this.surface.getHeight() - lineHeight;
		TextElement button = new TextElement(text, palIndex, 0, yPos,
				this.surface.getWidth(), lineHeight);
		button.setColorIndex(2);
		button.setHAlign((short) cmdSlot);
		button.lineHeight = textId;
		button.setTagId(commandCode);
		return button;
	}

	/**
	 * Skips a screen whose id equals the top's. The previous top's right edge is read again after
	 * the add, and a change triggers refreshLayout when the new screen's isHidden() is true.
	 */
	private void pushScreen(Component widget, int screenCode) {
		if (getTopId() == screenCode)
			return;
		Component top = getTop();
		int rightEdge = top == null ? -1 : top.getRightEdge();
		this.screens.add(widget);
		this.idStack.add(screenCode);
		if ((top != null) && (widget.isHidden()) && (top.getRightEdge() != rightEdge))
			top.refreshLayout();
	}

	/**
	 * Presents frames until animating clears. Types 1 and 2 step fadeLevel down by fadeStep and
	 * clamp it to 0 (210,180,...,30,0: eight frames for width 240). Type 3 steps through 3,2,1,0,
	 * setting levels 64, 86 and 128. The frame at level 0 ends the frame and stops the loop.
	 */
	private void renderWithFade(int mode) {
		int modeApplied = mode;
		do {
			switch (modeApplied) {
			case 1:
				if (this.fadeLevel == 0)
					this.graphics.endFrame();
				else
					this.graphics.fadeIn(this.fadeStep, this.fadeLevel);
				break;
			case 2:
				if (this.fadeLevel == 0)
					this.graphics.endFrame();
				else
					this.graphics.fadeOut(this.fadeStep, this.fadeLevel);
				break;
			case 3:
				if (this.fadeLevel == 0)
					this.graphics.endFrame();
				else {
					this.graphics.setFadeStep(256 / (this.fadeLevel + 1));
					int fadeAmount;
					if (this.fadeLevel == 3)
						fadeAmount = 256 / (this.fadeLevel + 1);
					else
						fadeAmount = 256 - 256 * this.fadeLevel / 3
								- 256 / (this.fadeLevel + 1) + 85;
					this.graphics.setFadeLevel(fadeAmount);
				}
			}
			// Each presented frame is kept as the snapshot.
			this.snapshot = this.graphics.getPixels();
			this.surface.refreshScreen();
			int currentMode = modeApplied;
			if (!this.animating)
				break;
			if (this.fadeLevel <= 0)
				this.animating = false;
			else if (currentMode == 3)
				this.fadeLevel -= 1;
			else {
				this.fadeLevel -= this.fadeStep;
				if (this.fadeLevel <= 0)
					this.fadeLevel = 0;
			}
		} while (this.animating);
	}

	/**
	 * Returns the index of the highest screen whose isHidden() is false, stopping at 0; paint and
	 * ticks start here. An empty stack gives 0.
	 */
	private int findActiveIndex() {
		Component w = getTop();
		int idx = this.screens.size() - 1;
		if (w == null)
			return 0;
		while ((w.isHidden()) && (idx > 0))
			w = (Component) this.screens.get(--idx);
		return idx;
	}

	private Component getScreen(int i) {
		return (Component) this.screens.get(i);
	}

	/**
	 * Returns size(), not -1, when absent, so loops starting at idx+1 run zero times.
	 */
	private int indexOfScreen(Component w) {
		for (int i = 0; i < this.screens.size(); i++)
			if (getScreen(i) == w)
				return i;
		return this.screens.size();
	}

	private void redrawFrom(int type) {
		if (this.graphics != null)
			pushBuffer(0, 0, this.graphics.getWidth(),
					this.graphics.getHeight(), type);
	}

	/**
	 * Replaces the whole stack with widget, and an active former top is put back above it. The
	 * redraw, with arg as the transition type, and the soft-key update happen only when no top was
	 * kept.
	 */
	private void pushWidgetWithArg(Component widget, int screenCode,
			int arg) {
		Component top = getTop();
		int topCode = getTopId();
		boolean removed = (top != null) && (top.active);
		if (!removed)
			top = null;
		this.screens.clear();
		this.idStack.clear();
		this.screens.add(widget);
		this.idStack.add(screenCode);
		if (top == null) {
			redrawFrom(arg);
			updateSoftKeys(widget);
		} else {
			pushScreen(top, topCode);
		}
	}

	private void updateSoftKeys(Component widget) {
		String[] labels = widget.getSoftKeyLabels();
		byte[] types = widget.getSoftKeyTypes();
		this.surface.setSoftKeys(labels, types);
	}
}
