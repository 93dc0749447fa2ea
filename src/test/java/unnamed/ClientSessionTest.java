package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.brileza.client.ClientMain;

public class ClientSessionTest {

	@Test
	public void greetsAndRoutesTheServersMessages() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = Emulator.start(peer.port(), "socket");
		try {
			peer.accept();
			Peer.Packet greeting = peer.read();
			assertEquals(1, greeting.command);
			assertEquals(1, greeting.seq);
			assertEquals(0L, greeting.session);
			assertEquals("MIDP-2.0", greeting.body.readString());

			// the answer: the session and the client id, which the settings keep
			peer.send(1, Peer.longs(77L, 1234L));
			Peer.Packet keepAlive = peer.expect(39);
			assertEquals(1, keepAlive.ack);
			assertEquals(77L, keepAlive.session);
			assertEquals(Long.valueOf(1234L), new PropertyStore(midlet, null, null).getLong(3));

			// the session shows screen 5: ScreenManager asks ResourceCache, which requests it
			peer.send(2, Peer.show(5));
			assertEquals(5, peer.expect(3).body.readInt());

			PacketBuffer children = new PacketBuffer();
			Peer.label(children, 0, 0, 0, 0, "Hello");
			peer.send(11, Peer.screen(5, 0, 1, children, new int[0], new byte[0][]));
			// dropping it from the cache is answered by 8 with its id
			peer.send(19, Peer.ints(5));
			Peer.Packet dropped = peer.expect(8);
			assertEquals(1, dropped.body.readShort());
			assertEquals(5, dropped.body.readInt());
			ScreenManager screens = (ScreenManager) Emulator.field(Emulator.field(midlet, "session"), "screens");
			assertEquals(5, screens.getTopId());
		} finally {
			Emulator.stop(midlet);
		}
	}
}
