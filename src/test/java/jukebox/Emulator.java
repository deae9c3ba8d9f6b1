package jukebox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged suite (target/jukebox.jad) in MicroEmulator's headless runner, in this JVM,
 * and reaches the MIDlet's classes through the emulator's own class loader, where they live.
 */
public final class Emulator {

	static ClassLoader loader;

	/** Starts the suite once per JVM (failsafe forks a JVM per test class) and waits for the menu. */
	static synchronized void start() throws Exception {
		if (loader != null) return;
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", System.getProperty("jukebox.jad") });
		MIDlet m = null;
		for (int i = 0; i < 100 && (m = MIDletBridge.getCurrentMIDlet()) == null; i++) Thread.sleep(50);
		loader = m.getClass().getClassLoader();
		waitFor("menu ready", new Check() { public boolean ok() throws Exception { return flag("jukebox.PlayerCanvas", "ready"); } });
	}

	interface Check { boolean ok() throws Exception; }

	static void waitFor(String what, Check c) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (c.ok()) return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	static Object get(String cls, String field) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static Object get(Object target, String field) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(field);
	}

	static boolean flag(String cls, String field) throws Exception {
		return ((Boolean) get(cls, field)).booleanValue();
	}

	static int number(String cls, String field) throws Exception {
		return ((Number) get(cls, field)).intValue();
	}

	static void set(String cls, String field, Object value) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a static method by name and argument count. */
	static Object call(String cls, String method, Object... args) throws Exception {
		for (Method m : type(cls).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key as the device does, holding it for a few frames. */
	static void press(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		Thread.sleep(200);
		display().keyReleased(keyCode);
		Thread.sleep(100);
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
}
