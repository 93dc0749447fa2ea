package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.brileza.client.ClientMain;

public class CommandsTest {

	/** the data of command 22: set the text of the element with this key */
	private static PacketBuffer text(int key, String text) {
		PacketBuffer b = new PacketBuffer();
		b.putByte((byte) 1);
		b.putShort((short) key);
		b.putString(text);
		return b;
	}

	private static String text(Component screen, int key) {
		return ((TextElement) screen.findById((short) key)).getText();
	}

	/** Waits until the element with this key shows this text. */
	private static String await(Component screen, int key, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !text.equals(text(screen, key)); i++)
			Thread.sleep(20);
		return text(screen, key);
	}

	@Test
	public void runsSeveralTargetsForwardsAndDismisses() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			MainCanvas canvas = Emulator.canvas(midlet);

			// screen 40: '1' runs 15, which runs 22 (image of key 9, which no element has), 22 (text of label 1) and 26
			// (key 12 to the checkbox 2); '4' dismisses 40 itself
			PacketBuffer children = new PacketBuffer();
			Peer.label(children, 0, 0x100, 1, 0, "a");
			Peer.field(children, 20, 2, 2, 0x2, 0, 0, 0);
			PacketBuffer several = Peer.ints(73 << 16 | 71, 72 << 16);
			several.setPosition(6);
			PacketBuffer target = new PacketBuffer();
			target.putShort((short) 2);
			target.putByte((byte) 12);
			PacketBuffer noSuchImage = new PacketBuffer();
			noSuchImage.putByte((byte) 2);
			noSuchImage.putShort((short) 9);
			noSuchImage.putInt(300);
			byte[][] commands = { Peer.command(70, 15, several), Peer.command(73, 22, noSuchImage),
					Peer.command(71, 22, text(1, "b")), Peer.command(72, 26, target), Peer.command(74, 4) };
			peer.show(40, Peer.screen(40, 8, 2, children, new int[] { '1', 70, '4', 74 }, commands));
			Component below = Emulator.shown(midlet, 40).getTop();
			canvas.keyPressed('1');

			// screen 41 over it: '2' forwards (28) to 40 a 29 that forwards to 41 a 22; '5' forwards a 22 to 40;
			// '4' dismisses 41
			children = new PacketBuffer();
			Peer.label(children, 0, 0x100, 1, 0, "c");
			PacketBuffer viaBelow = new PacketBuffer();
			viaBelow.putByte((byte) 29);
			viaBelow.putInt(41);
			viaBelow.putByte((byte) 22);
			PacketBuffer change = text(1, "x");
			change.flip();
			viaBelow.putBuffer(change);
			PacketBuffer toBelow = new PacketBuffer();
			toBelow.putByte((byte) 22);
			change = text(1, "d");
			change.flip();
			toBelow.putBuffer(change);
			commands = new byte[][] { Peer.command(80, 28, viaBelow), Peer.command(82, 28, toBelow), Peer.command(81, 4) };
			peer.show(41, Peer.screen(41, 0x500, 1, children, new int[] { '2', 80, '5', 82, '4', 81 }, commands));
			ScreenManager screens = Emulator.shown(midlet, 41);
			Component over = screens.getTop();
			assertEquals("b", text(below, 1));
			assertEquals("y", Emulator.field(below.findById((short) 2), "realText"));
			// 37 for 40, visible under 41, changes 40; later it sets "e" again
			PacketBuffer update = new PacketBuffer();
			update.putInt(40);
			update.putByte((byte) 0);
			change = text(1, "e");
			change.flip();
			update.putBuffer(change);
			update.flip();
			peer.send(37, update);
			assertEquals("e", await(below, 1, "e"));
			assertEquals("c", text(over, 1));

			canvas.keyPressed('2');
			canvas.keyPressed('5');
			canvas.keyPressed('4');
			Emulator.shown(midlet, 40);
			assertEquals(40, screens.getTopId());
			assertEquals("x", text(over, 1));
			assertEquals("d", text(below, 1));

			// '4' on 40 leaves no screen; a 37 changes the cached 40, and a screen is pushed
			canvas.keyPressed('4');
			for (int i = 0; i < 100 && screens.getTop() != null; i++)
				Thread.sleep(20);
			peer.send(37, update);
			children = new PacketBuffer();
			Peer.label(children, 0, 0, 0, 0, "f");
			peer.show(42, Peer.screen(42, 0x100, 1, children, new int[0], new byte[0][]));
			assertEquals(42, Emulator.shown(midlet, 42).getTopId());
			assertEquals("e", text(below, 1));
		} finally {
			Emulator.stop(midlet);
		}
	}
}
