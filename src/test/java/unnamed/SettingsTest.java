package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.brileza.client.ClientMain;

public class SettingsTest {

	@Test
	public void takesTheDefaultsAndTheOldStoreKeepsChangesAndDropsACorruptStore() throws Exception {
		Emulator.boot();
		ClientMain midlet = new ClientMain();
		ClientSession log = new ClientSession(midlet, midlet, midlet);
		midlet.deleteRecord("PropertiesStore_v02");
		PacketBuffer old = new PacketBuffer();
		old.putString("cid");
		old.putByte((byte) 1);
		old.putLong(99L);
		old.putString("httpcont");
		old.putByte((byte) 2);
		old.putString("text/x-old");
		old.flip();
		midlet.saveRecord("PropertiesStore_v01", old);

		// first start: the bundled defaults, then what the old store holds
		PropertyStore first = new PropertyStore(midlet, getClass().getResourceAsStream("/s.dat"), log);
		assertEquals(Long.valueOf(99L), first.getLong(3));
		assertEquals("text/x-old", first.getString(1));
		assertEquals("MIDP-2.0", first.getString(5));
		first.setString(2, ";interface=wifi");
		midlet.deleteRecord("PropertiesStore_v01");

		// next start: read back from the new store
		PropertyStore second = new PropertyStore(midlet, null, log);
		assertEquals(";interface=wifi", second.getString(2));
		assertEquals(Long.valueOf(99L), second.getLong(3));

		// a corrupt store is deleted: the defaults come back and are saved
		midlet.saveRecord("PropertiesStore_v02", new PacketBuffer(new byte[] { 0, 2, 2, 0, 50 }));
		PropertyStore third = new PropertyStore(midlet, getClass().getResourceAsStream("/s.dat"), log);
		assertEquals("", third.getString(2));
		assertEquals(null, third.getLong(3));
		assertEquals("application/octet-stream", new PropertyStore(midlet, null, log).getString(1));
	}
}
