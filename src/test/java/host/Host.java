package host;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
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

/**
 * Test helper: runs one MIDlet of the suite in MicroEmulator inside the test's JVM, as
 * org.microemu.app.Headless does, with the suite's jad and property overrides.
 */
public final class Host implements EmulatorContext {
	public static final String JAD = "src/main/jad/suite.jad";

	/** URLs the MIDlet handed to platformRequest, in order. */
	public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();
	public MIDlet midlet;
	private static RecordStoreManager stores;

	/** Starts the MIDlet class with the suite's jad, each override replacing or adding a property. */
	public static Host start(String midletClass, Map<String, String> overrides) throws Exception {
		return start(midletClass, overrides, false);
	}

	/** Starts it as start does, on the record stores the previous start left (a restart finds them). */
	public static Host restart(String midletClass, Map<String, String> overrides) throws Exception {
		return start(midletClass, overrides, true);
	}

	private static Host start(String midletClass, Map<String, String> overrides, boolean keepStores) throws Exception {
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(new File(JAD).toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			if (colon > 0 && overrides.containsKey(line.substring(0, colon).trim())) {
				continue;
			}
			jad.append(line).append('\n');
		}
		for (Map.Entry<String, String> e : overrides.entrySet()) {
			jad.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		}
		File file = File.createTempFile("suite", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
		Host host = new Host();
		Common common = new Common(host);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				midletClass, "--propertiesjad", file.getPath())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (keepStores) {
			common.setRecordStoreManager(stores);
		}
		stores = common.getRecordStoreManager();
		common.initMIDlet(true);
		host.midlet = MIDletBridge.getCurrentMIDlet();
		host.flush();
		return host;
	}

	/** Waits until the emulator's event thread has run what is queued so far, twice (no wait once the MIDlet is destroyed). */
	public void flush() throws InterruptedException {
		for (int i = 0; i < 2 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			final CountDownLatch latch = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					latch.countDown();
				}
			});
			latch.await(5, TimeUnit.SECONDS);
		}
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits up to the given time for the current screen to be of the given class. */
	public Displayable await(Class<?> type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			flush();
			Displayable d = current();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("expected " + type.getName() + " but current is " + current());
	}

	/** Waits up to the given time for the condition to hold, flushing the event queue between looks. */
	public void until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met; current is " + current());
			}
			Thread.sleep(50);
			flush();
		}
	}

	/** Presses and releases a key on the current screen. */
	public void key(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		flush();
	}

	/** The commands the current screen holds. */
	@SuppressWarnings("unchecked")
	public List<Command> commands() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return new ArrayList<Command>((Vector<Command>) m.invoke(current()));
	}

	/** Runs the current screen's command with the given label on the event thread, as a user picking it would. */
	public void command(String label) throws Exception {
		Displayable d = current();
		for (Command c : commands()) {
			if (label.equals(c.getLabel())) {
				command(c);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Runs the command on the current screen on the event thread, as a user picking it would. */
	public void command(Command c) throws Exception {
		Displayable d = current();
		Display.getDisplay(midlet).callSerially(() -> display().commandAction(c, d));
		flush();
	}

	/** Deletes every record store of the suite. */
	public static void clearStores() throws Exception {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			RecordStore.deleteRecordStore(names[i]);
		}
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	public InputStream getResourceAsStream(String name) {
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		platformRequests.add(url);
		return false;
	}
}
