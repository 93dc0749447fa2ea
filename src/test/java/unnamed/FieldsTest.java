package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.brileza.client.ClientMain;

public class FieldsTest {
	private static final int DOWN = -2, FIRE = -5;

	private static void press(MainCanvas canvas, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			canvas.keyReleased(keys[i]);
		}
	}

	@Test
	public void editsTheFieldsAndSubmitsTheirValues() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			PacketBuffer children = new PacketBuffer();
			// digits with a caret, at most 4; a number from 10 to 500 padded with zeros to 3 digits; a checkbox
			Peer.field(children, 0, 1, 1, 0x1008, 4, 0, 0);
			Peer.field(children, 20, 2, 2, 0xC8, 3, 500, 10);
			Peer.field(children, 40, 3, 3, 0x2, 0, 0, 0);
			Peer.label(children, 60, 0x101, 4, 9, "Send");
			int[] keys = { DOWN, 10, FIRE, 12, 9, 50 };
			byte[][] commands = { Peer.command(10, 10), Peer.command(12, 12), Peer.command(50, 2, 1, 77) };
			peer.show(20, Peer.screen(20, 0, 4, children, keys, commands));

			Emulator.shown(midlet, 20);
			MainCanvas canvas = Emulator.canvas(midlet);
			// full at four digits, then the next digit replaces them; '#' deletes the one before the caret
			press(canvas, '1', '2', '3', '4', '5', '#', '4', '2', DOWN);
			// 7 is below the range: 10, padded to 010 when the focus leaves
			press(canvas, '7', DOWN, FIRE, DOWN, FIRE);

			Peer.Packet submit = peer.expect(2);
			PacketBuffer body = submit.body;
			assertEquals(20, body.readInt());
			assertEquals(77, body.readInt());
			assertEquals(1, body.readInt());
			assertEquals(4, body.readShort());
			assertEquals(3, body.readShort());
			String[] values = { "42", "010", "y" };
			for (int i = 0; i < 3; i++) {
				assertEquals(i + 1, body.readInt());
				assertEquals(values[i], body.readString());
			}
		} finally {
			Emulator.stop(midlet);
		}
	}
}
