package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.brileza.client.ClientMain;

public class ConnectionTest {

	@Test
	public void deliversInOrderAndResendsAfterADrop() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = Emulator.start(peer.port(), "socket");
		try {
			peer.accept();
			peer.expect(1);
			peer.send(1, Peer.longs(9L, 5L));

			// packet 3 (the screen, to be cached) comes before packet 2 (show it): taken in order, the screen is
			// not cached yet when it is shown, so the client asks for it
			PacketBuffer children = new PacketBuffer();
			Peer.label(children, 0, 0, 0, 0, "Seven");
			peer.write(11, 3, Peer.screen(7, 8, 1, children, new int[0], new byte[0][]));
			peer.write(2, 2, Peer.show(7));
			peer.sent = 3;
			Peer.Packet request = peer.expect(3);
			assertEquals(7, request.body.readInt());

			// the connection drops before the request is acknowledged: the client reconnects, greets with its
			// session and sends the request again
			peer.drop();
			peer.accept();
			Peer.Packet greeting = peer.expect(1);
			assertEquals(9L, greeting.session);
			assertEquals(5L, greeting.clientId);
			peer.received = request.seq - 1;
			peer.send(1, Peer.longs(9L, 5L));
			Peer.Packet resent = peer.expect(3);
			assertEquals(request.seq, resent.seq);
			assertEquals(7, resent.body.readInt());

			// numbers run up to 61999 and then start again at 1: the screen comes after the wrap and is shown
			for (int seq = peer.sent + 1; seq < 62000; seq++)
				peer.write(28, seq, null);
			peer.write(11, 1, Peer.screen(7, 8, 1, children, new int[0], new byte[0][]));
			assertEquals(7, Emulator.shown(midlet, 7).getTopId());
		} finally {
			Emulator.stop(midlet);
			// used here, the peer is not collected (and its sockets closed) while the client still reads
			peer.drop();
		}
	}
}
