package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.brileza.client.ClientMain;

public class FieldsTest {
	private static final int DOWN = -2, RIGHT = -4, FIRE = -5;

	private static void press(MainCanvas canvas, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			canvas.keyReleased(keys[i]);
		}
	}

	/** Display.setCurrent takes effect on MicroEmulator's event thread: waits for a displayable of this class. */
	private static Displayable shown(Display display, Class<?> type) throws InterruptedException {
		for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
			Thread.sleep(20);
		return display.getCurrent();
	}

	@Test
	public void editsTheFieldsAndSubmitsTheirValues() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			PacketBuffer children = new PacketBuffer();
			// digits with a caret, at most 4; a number from 10 to 500 padded with zeros to 3 digits; a checkbox; text;
			// a masked number from 100 to 500 with a caret
			Peer.field(children, 0, 1, 1, 0x1008, 4, 0, 0);
			Peer.field(children, 20, 2, 2, 0xC8, 3, 500, 10);
			Peer.field(children, 40, 3, 3, 0x2, 0, 0, 0);
			Peer.field(children, 60, 4, 4, 0, 10, 0, 0);
			Peer.field(children, 80, 5, 5, 0x1049, 3, 500, 100);
			Peer.label(children, 100, 0x101, 6, 9, "Send");
			int[] keys = { DOWN, 10, FIRE, 12, RIGHT, 8, 9, 50 };
			byte[][] commands = { Peer.command(10, 10), Peer.command(12, 12), Peer.command(8, 8),
					Peer.command(50, 2, 1, 77) };
			peer.show(20, Peer.screen(20, 0, 6, children, keys, commands));

			Emulator.shown(midlet, 20);
			MainCanvas canvas = Emulator.canvas(midlet);
			// full at four digits, then the next digit replaces them; '#' deletes the one before the caret
			press(canvas, '1', '2', '3', '4', '5', '#', '4', '2', DOWN);
			// 7 is below the range: 10, padded to 010 when the focus leaves
			press(canvas, '7', DOWN, FIRE, DOWN, FIRE);
			// the text opens the editor, which a resume (startApp again) leaves in place with what was typed
			Display display = Display.getDisplay(midlet);
			TextBox editor = (TextBox) shown(display, TextBox.class);
			editor.setString("abc");
			Emulator.startApp(midlet);
			Thread.sleep(300);
			assertSame(editor, display.getCurrent());
			assertEquals("abc", editor.getString());
			canvas.commandAction((Command) Emulator.field(canvas, "doneCommand"), editor);
			assertSame(canvas, shown(display, MainCanvas.class));
			// back from the editor the focus moves on to the masked number; with the caret at the end of what was typed
			// the right key moves on to Send, and 7 is clamped to 100
			press(canvas, '7', RIGHT, FIRE);

			Peer.Packet submit = peer.expect(2);
			PacketBuffer body = submit.body;
			assertEquals(20, body.readInt());
			assertEquals(77, body.readInt());
			assertEquals(1, body.readInt());
			assertEquals(6, body.readShort());
			assertEquals(5, body.readShort());
			String[] values = { "42", "010", "y", "abc", "100" };
			for (int i = 0; i < 5; i++) {
				assertEquals(i + 1, body.readInt());
				assertEquals(values[i], body.readString());
			}
		} finally {
			Emulator.stop(midlet);
		}
	}
}
