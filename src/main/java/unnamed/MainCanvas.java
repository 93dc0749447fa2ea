/*
 * Full-screen MIDP canvas that paints a pixel snapshot from a ScreenManager and forwards key,
 * pointer and command events to an EventDispatcher. Text entry is handed to one of two native
 * TextBoxes; their Done command returns to the canvas, reactivates the screens and passes the
 * string to the dispatcher. Soft keys are rebuilt as MIDP Commands on each setSoftKeys call.
 * Hiding and showing the canvas disarms and rearms the session channel's timeout. setScreens must
 * come before any completed text entry, since commandAction uses the screens without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MainCanvas extends Canvas implements ClientCanvas, CommandListener {
    private final EventDispatcher dispatcher;
    private final Logger logger;
    private final HideListener hideListener;
    private final ClientSession session;
    private ScreenManager screens;
    private final Display display;
    /**
     * Two boxes so the sensitive one keeps the SENSITIVE constraint; both start at capacity 200,
     * the same fallback limit showTextInput uses.
     */
    private final TextBox textBox = new TextBox("", "", 200, TextField.ANY);
    private final TextBox sensitiveBox = new TextBox("", "", 200, TextField.SENSITIVE);
    /**
     * commandAction checks both the command and the source box, so each Done only completes input
     * from its own box.
     */
    private final Command doneCommand = new Command("Done", Command.OK, 1);
    private final Command sensitiveDoneCommand = new Command("Done", Command.OK, 1);
    /**
     * Indexed by soft key type code: 0 gives SCREEN, 1 gives BACK; any other code throws
     * ArrayIndexOutOfBoundsException in setSoftKeys.
     */
    private final static int[] commandTypes = new int[2];
    /**
     * Commands currently added for the soft keys; the command at index i is reported to the
     * dispatcher as soft key i.
     */
    private Command[] commands = null;
    /**
     * Item waiting for the result of the open text box; set by showTextInput and read when Done is
     * chosen.
     */
    private TextItem editedItem = null;

    // Maps soft key type codes to MIDP command types
    static {
        commandTypes[0] = Command.SCREEN;
        commandTypes[1] = Command.BACK;
    }

    public MainCanvas(EventDispatcher dispatcher, Logger logger,
                      ClientSession session, Display display, HideListener callback) {
        this.hideListener = callback;
        this.logger = logger;
        this.dispatcher = dispatcher;
        this.session = session;
        this.display = display;

        this.textBox.addCommand(doneCommand);
        this.textBox.setCommandListener(this);

        this.sensitiveBox.addCommand(sensitiveDoneCommand);
        this.sensitiveBox.setCommandListener(this);

        this.setFullScreenMode(true);
        this.setCommandListener(this);
    }

    public final void setScreens(ScreenManager screens) {
        this.screens = screens;
    }

    public final void refreshScreen() {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the caller returns with the
        // snapshot drawn.
        serviceRepaints();
    }

    public final void showCanvas() {
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    /**
     * The platform calls this whenever the canvas leaves the display, including when a text box
     * replaces it; showNotify undoes the disarm.
     */
    public final void hideNotify() {
        hideListener.onCanvasHidden();
        if (session.getChannel() != null) {
            session.getChannel().disarmTimeout();
        }
    }

    public final void showTextInput(String initialText,
                                    String title, TextItem listener, boolean useSensitive, int maxLength) {
        TextBox target = useSensitive ? sensitiveBox : textBox;
        // Over 2500 is capped at 2500, positive values are kept, zero or negative falls back to
        // 200; e.g. 3000 gives 2500, 80 gives 80, 0 gives 200.
        int limit = maxLength > 2500 ? 2500 :
                (maxLength > 0 ? maxLength : 200);

        // initialText must be non-null; longer text is cut, e.g. 300 chars with limit 200 keeps
        // the first 200, because TextBox.setString rejects text beyond the maximum size.
        String initial = initialText.length() > limit
                ? initialText.substring(0, limit) : initialText;

        // Capacity is set before the string so the text is checked against this call's limit, not
        // the previous one.
        target.setMaxSize(limit);
        target.setString(initial);
        target.setTitle(title);

        editedItem = listener;
        display.setCurrent(target);
    }

    public final void setSoftKeys(String[] softKeyText, byte[] softKeyTypes) {
        // Earlier soft keys are removed first so each call replaces them instead of adding to
        // them.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                removeCommand(commands[i]);
            }
        }

        // With null or empty text no commands are added, leaving no soft keys shown; softKeyTypes
        // must be at least as long as softKeyText.
        if (softKeyText != null && softKeyText.length > 0) {
            commands = new Command[softKeyText.length];

            for (int i = 0; i < softKeyText.length; i++) {
                Command cmd = new Command(
                        softKeyText[i],
                        commandTypes[softKeyTypes[i]],
                        1
                );
                commands[i] = cmd;
                addCommand(cmd);
            }
        }
    }

    /**
     * Wraps decodeImageRgb so bad image data, a too-small buffer or an out-of-range region is
     * logged and reported as false rather than thrown.
     */
    public final boolean decodeImageSafely(byte[] imageData,
                                           int imageSize, int width, int x, int y, int height, int[] rgbBuffer) {
        try {
            return decodeImageRgb(imageData, imageSize, width, x, y, height, rgbBuffer);
        } catch (Exception e) {
            logger.logException((short) 58, null, e);
            return false;
        }
    }

    /**
     * Decodes the first imageSize bytes and copies the width-by-height region at (x, y) into
     * rgbBuffer with scan length width; the buffer needs at least width*height ints, e.g. 16x8
     * needs 128.
     */
    public final boolean decodeImageRgb(byte[] imageData,
                                        int imageSize, int width, int x, int y, int height, int[] rgbBuffer) {
        Image image = Image.createImage(imageData, 0, imageSize);
        if (image == null) {
            logger.logCode((short) 2, (short) 58);
            return false;
        } else {
            image.getRGB(rgbBuffer, 0, width, x, y, width, height);
            return true;
        }
    }

    public final void commandAction(Command command, Displayable source) {
        boolean isTextInputDone = (command.equals(doneCommand) && source == textBox)
                || (command.equals(sensitiveDoneCommand) && source == sensitiveBox);

        if (isTextInputDone) {
            // Without a pending item the text is dropped and the text box stays current.
            if (editedItem != null) {
                // The canvas is shown and the screens reactivated before the text is dispatched.
                showCanvas();
                screens.setActive(true);
                dispatcher.textEntered(editedItem, ((TextBox) source).getString());
            }
        }

        if (commands != null) {
            // Soft key commands are matched with equals and reported to the dispatcher by array
            // index.
            for (int i = commands.length; --i >= 0; ) {
                if (command.equals(commands[i])) {
                    dispatcher.softKeyPressed(i);
                }
            }
        }
    }

    // Titles are ignored by this canvas
    public final void setTitle(String title) {
    }


    /**
     * Any Throwable from the dispatcher is caught so the platform's event callback returns
     * normally; the other input handlers follow the same pattern.
     */
    protected final void keyPressed(int keyCode) {
        try {
            dispatcher.keyPressed(keyCode);
        } catch (Throwable t) {
            return;
        }
    }

    protected final void keyReleased(int keyCode) {
        try {
            // Any release calls releaseHeldKey without passing the key code.
            dispatcher.releaseHeldKey();
        } catch (Throwable t) {
            return;
        }
    }

    protected final void keyRepeated(int keyCode) {
        try {
            dispatcher.keyRepeated(keyCode);
        } catch (Throwable t) {
            return;
        }
    }

    protected final void pointerDragged(int x, int y) {
        try {
            dispatcher.pointerDragged(x, y);
        } catch (Throwable t) {
            return;
        }
    }

    protected final void pointerPressed(int x, int y) {
        try {
            dispatcher.pointerPressed(x, y);
        } catch (Throwable t) {
            return;
        }
    }

    protected final void pointerReleased(int x, int y) {
        try {
            dispatcher.pointerReleased(x, y);
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Does nothing when the session has no channel, same as hideNotify.
     */
    public final void showNotify() {
        if (session.getChannel() != null) {
            session.getChannel().rearmTimeout();
        }
    }

    /**
     * Draws nothing until screens is set and returns a snapshot whose length matches the canvas,
     * e.g. 240x320 needs exactly 76800 ints; after a size change frames stay unpainted until a
     * matching snapshot arrives.
     */
    public final void paint(Graphics g) {
        if (screens == null) {
            return;
        }

        int[] pixels = screens.getSnapshot();
        if (pixels == null) {
            return;
        }

        int screenWidth = getWidth();
        int screenHeight = getHeight();
        int expectedLength = screenWidth * screenHeight;

        if (pixels.length != expectedLength) {
            return;
        }

        // The clip is reset to the whole canvas so the full snapshot is drawn whatever region was
        // requested.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(0, 0, screenWidth, screenHeight);
        // Pixels are drawn opaque, processAlpha false, from offset 0 with scan length equal to the
        // canvas width.
        g.drawRGB(pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, false);
    }
}
