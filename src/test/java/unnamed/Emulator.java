package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.brileza.client.ClientMain;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a window (its default 176x220 device, record stores in
 * memory) inside the test's JVM.
 */
final class Emulator {
	/** the URLs that the MIDlets asked the platform to open */
	static final java.util.List<String> requested = new java.util.Vector<String>();

	private static boolean booted = false;

	/**
	 * Sets MicroEmulator up once: its device, and record stores in memory.
	 */
	static synchronized void boot() {
		if (booted)
			return;
		booted = true;
		System.setProperty("java.awt.headless", "true");
		Common common = new Common(new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requested.add(url);
				return false;
			}
		});
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
	}

	/**
	 * Starts a new MIDlet against the server at this port, over the socket or, with channel "http", over HTTP.
	 */
	static ClientMain start(int port, String channel) throws Exception {
		boot();
		System.setProperty("brileza.host", "127.0.0.1");
		System.setProperty("brileza.port", Integer.toString(port));
		System.setProperty("brileza.channel", channel);
		ClientMain midlet = new ClientMain();
		startApp(midlet);
		return midlet;
	}

	/**
	 * What MicroEmulator calls to start the MIDlet, and again to resume it.
	 */
	static void startApp(ClientMain midlet) throws Exception {
		Method startApp = ClientMain.class.getDeclaredMethod("startApp");
		startApp.setAccessible(true);
		startApp.invoke(midlet);
	}

	/**
	 * Stops the session's threads and closes its channel; the dispatcher ends within its 150 ms wait.
	 */
	static void stop(ClientMain midlet) throws Exception {
		ClientSession session = (ClientSession) field(midlet, "session");
		((EventDispatcher) field(session, "dispatcher")).stop();
		session.getChannel().closeNow();
		Thread.sleep(300);
	}

	/**
	 * Waits until the screen with this id is on top and returns the screens.
	 */
	static ScreenManager shown(ClientMain midlet, int id) throws Exception {
		ScreenManager screens = (ScreenManager) field(field(midlet, "session"), "screens");
		for (int i = 0; i < 200 && screens.getTopId() != id; i++)
			Thread.sleep(50);
		return screens;
	}

	static MainCanvas canvas(ClientMain midlet) throws Exception {
		return (MainCanvas) field(field(midlet, "session"), "canvas");
	}

	static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
