package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brileza.client.ClientMain;

public class FocusTest {
	private static final int UP = -1, DOWN = -2;

	private static void waitFor(Container screen, int key, int layoutY) throws InterruptedException {
		for (int i = 0; i < 100 && screen.findById((short) key).getLayoutY() != layoutY; i++)
			Thread.sleep(20);
	}

	@Test
	public void keysMoveTheFocusAndScrollAndTouchDragsAndActivates() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			// a list of fifteen rows of 20 pixels on a 220-pixel screen; row 3 submits when activated
			PacketBuffer rows = new PacketBuffer();
			for (int i = 0; i < 15; i++)
				Peer.label(rows, i * 20, 0x101, i + 1, i == 2 ? 9 : 0, "Row " + (i + 1));
			PacketBuffer children = new PacketBuffer();
			Peer.container(children, 15, rows);
			int[] keys = { DOWN, 10, UP, 11, 9, 50 };
			byte[][] commands = { Peer.command(10, 10), Peer.command(11, 11), Peer.command(50, 2, 3, 5) };
			peer.show(30, Peer.screen(30, 0, 1, children, keys, commands));
			Component screen = Emulator.shown(midlet, 30).getTop();
			MainCanvas canvas = Emulator.canvas(midlet);

			// down to row 13: the list scrolls so that it and the row after it are seen
			for (int i = 0; i < 12; i++)
				canvas.keyPressed(DOWN);
			waitFor(screen, 13, 180);
			assertEquals(13, screen.findFirstSelectable().key);
			assertEquals(180, screen.findById((short) 13).getLayoutY());
			assertEquals(-60, screen.findById((short) 1).getLayoutY());
			// and back up to row 1
			for (int i = 0; i < 12; i++)
				canvas.keyPressed(UP);
			waitFor(screen, 1, 0);
			assertEquals(1, screen.findFirstSelectable().key);

			// a drag upwards scrolls the rows up
			canvas.pointerPressed(80, 150);
			canvas.pointerDragged(80, 120);
			canvas.pointerReleased(80, 120);
			waitFor(screen, 1, -20);
			assertEquals(-20, screen.findById((short) 1).getLayoutY());
			// a tap on row 3 (now at 20..40) focuses and activates it
			canvas.pointerPressed(80, 30);
			canvas.pointerReleased(80, 30);
			Peer.Packet submit = peer.expect(2);
			assertEquals(30, submit.body.readInt());
			assertEquals(5, submit.body.readInt());
			assertEquals(3, submit.body.readInt());
			assertEquals(3, submit.body.readShort());
			assertTrue(screen.findById((short) 3).isFocused());
		} finally {
			Emulator.stop(midlet);
		}
	}

	@Test
	public void aHeldKeyRepeatsUntilTheCanvasHidesAndSoftKeysRunTheirCommands() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			PacketBuffer rows = new PacketBuffer();
			for (int i = 0; i < 15; i++)
				Peer.label(rows, i * 20, 0x101, i + 1, 0, "Row " + (i + 1));
			PacketBuffer children = new PacketBuffer();
			Peer.container(children, 15, rows);
			// DOWN moves the focus when pressed (10) and while held (23); '#' scrolls a step (20, in bands)
			int[] keys = { DOWN, 10, '#', 20 };
			byte[][] commands = { Peer.command(10, 10), Peer.command(23, 23), new byte[] { 0, 20, 20, 1 },
					Peer.command(60, 2, 4, 6) };
			peer.show(31, Peer.screen(31, 0, 1, children, keys, new int[] { DOWN, 23 }, commands, "Go"));
			Component screen = Emulator.shown(midlet, 31).getTop();
			MainCanvas canvas = Emulator.canvas(midlet);

			canvas.keyPressed('#');
			canvas.keyReleased('#');
			waitFor(screen, 1, -20);
			assertEquals(1, screen.findFirstSelectable().key);

			canvas.keyPressed(DOWN);
			for (int i = 0; i < 12; i++, Thread.sleep(100))
				canvas.keyRepeated(DOWN);
			// the key's release never comes: hiding the canvas ends the repeat
			canvas.hideNotify();
			Thread.sleep(300);
			short held = screen.findFirstSelectable().key;
			// the press, then one repeat per 500 ms while held for 1.2 s
			assertTrue("focus at row " + held, held >= 3 && held <= 5);
			Thread.sleep(800);
			assertEquals(held, screen.findFirstSelectable().key);
			canvas.showNotify();

			javax.microedition.lcdui.Command[] softKeys = (javax.microedition.lcdui.Command[]) Emulator.field(canvas, "commands");
			assertEquals("Go", softKeys[0].getLabel());
			canvas.commandAction(softKeys[0], canvas);
			Peer.Packet submit = peer.expect(2);
			assertEquals(31, submit.body.readInt());
			assertEquals(6, submit.body.readInt());
			assertEquals(4, submit.body.readInt());
		} finally {
			Emulator.stop(midlet);
		}
	}
}
