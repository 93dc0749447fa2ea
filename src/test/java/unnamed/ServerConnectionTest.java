package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.brileza.client.ClientMain;
import com.sun.net.httpserver.HttpServer;

public class ServerConnectionTest {
	private final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<Object[]>();
	private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();

	/** The next request: its path and its first packet. */
	private Peer.Packet next(String path) throws Exception {
		Object[] request = requests.poll(20, TimeUnit.SECONDS);
		assertEquals(path, request[0]);
		assertEquals("application/octet-stream", request[2]);
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream((byte[]) request[1]));
		byte[] packet = new byte[in.readUnsignedShort()];
		in.readFully(packet);
		return Peer.parse(packet);
	}

	private static byte[] packet(int command, int seq, PacketBuffer payload) {
		byte[] body = payload.remainingBytes();
		PacketBuffer p = new PacketBuffer();
		p.putShort((short) (5 + body.length));
		p.putByte((byte) command);
		p.putInt(seq);
		p.putBytes(body, 0, body.length);
		p.flip();
		return p.remainingBytes();
	}

	@Test
	public void greetsOverHttpTakesTheControlPacketAndGreetsAgainAfterA404() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) >= 0;)
				body.write(b);
			try {
				requests.put(new Object[] { exchange.getRequestURI().getPath(), body.toByteArray(),
						exchange.getRequestHeaders().getFirst("Content-Type") });
				Object[] reply = replies.take();
				byte[] data = (byte[]) reply[1];
				exchange.sendResponseHeaders((Integer) reply[0], data.length == 0 ? -1 : data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			} catch (InterruptedException e) {
				exchange.close();
			}
		});
		http.start();
		ClientMain midlet = Emulator.start(http.getAddress().getPort(), "http");
		try {
			assertEquals(1, next("/1").command);
			// one round trip: the control packet (8: one poller from now on) and the answer to the greeting
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write(packet(28, 0, new PacketBuffer(new byte[] { 8 })));
			answer.write(packet(1, 1, Peer.longs(3L, 4L)));
			replies.put(new Object[] { 200, answer.toByteArray() });

			// the single poller asks for updates under p/
			Peer.Packet update = next("/p/2");
			assertEquals(32, update.command);
			assertEquals(3L, update.session);
			replies.put(new Object[] { 404, new byte[0] });

			// the server does not know the session: the client greets again
			Peer.Packet greeting = next("/p/3");
			assertEquals(1, greeting.command);
			assertEquals(3L, greeting.session);
			assertEquals(4L, greeting.clientId);

			// a disconnect while the channel is active stops the poller: after this answer no request comes
			((ClientSession) Emulator.field(midlet, "session")).getChannel().disconnect();
			replies.put(new Object[] { 200, packet(1, 2, Peer.longs(3L, 4L)) });
			assertNull(requests.poll(3, TimeUnit.SECONDS));
		} finally {
			Emulator.stop(midlet);
			http.stop(0);
		}
	}
}
