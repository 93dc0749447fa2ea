package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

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
			assertEquals(77L, keepAlive.session);
			assertEquals(Long.valueOf(1234L), new PropertyStore(midlet, null, null).getLong(3));

			// the session shows screen 5: ScreenManager asks ResourceCache, which requests it
			peer.send(2, Peer.show(5));
			Peer.Packet request = peer.expect(3);
			assertEquals(5, request.body.readInt());
			// packet 1 is acknowledged by now; the keep-alive may still carry 0, as the dispatcher can answer before the reader counts
			assertTrue(request.ack >= 1);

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

	@Test
	public void logsUpToItsLevelFoldsRepeatsAndFlushesThemAtExit() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = Emulator.start(peer.port(), "socket");
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			peer.accept();
			peer.expect(1);
			EventDispatcher log = (EventDispatcher) Emulator.field(Emulator.field(midlet, "session"), "dispatcher");
			System.setOut(new PrintStream(out, true));
			log.logException((short) 53, "boom", new IllegalStateException("x"));
			log.logCode((short) 2, (short) 50);
			log.logMessage((short) 3, (short) 51, "detail");
			for (int i = 0; i < 3; i++)
				log.logMessage((short) 2, (short) 52, "again");
			Thread.sleep(500);
			Method destroyApp = ClientMain.class.getDeclaredMethod("destroyApp", boolean.class);
			destroyApp.setAccessible(true);
			destroyApp.invoke(midlet, Boolean.TRUE);
		} finally {
			System.setOut(console);
			Emulator.stop(midlet);
		}
		String text = out.toString().replace("\r", "");
		assertTrue(text, text.contains("1/53 boom java.lang.IllegalStateException: x\n2/50\n2/52 again\n(repeated 2 times)\n"));
	}

	@Test
	public void theInfoMessageOpensItsHelpAndExits() throws Exception {
		Peer peer = new Peer();
		ClientMain midlet = peer.greeted();
		try {
			PacketBuffer info = new PacketBuffer();
			info.putString("Closed for the night");
			info.putString("http://help.invalid/");
			info.flip();
			peer.send(5, info);
			Emulator.shown(midlet, 98);
			// '*' is the info screen's key: its help opens, then the client closes the session
			Emulator.canvas(midlet).keyPressed('*');
			peer.expect(10);
			assertEquals("http://help.invalid/", Emulator.requested.get(Emulator.requested.size() - 1));
		} finally {
			Emulator.stop(midlet);
		}
	}
}
