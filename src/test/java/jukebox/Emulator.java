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

	public static ClassLoader loader;

	/** Starts the suite once per JVM (failsafe forks a JVM per test class) and waits for the menu. */
	public static synchronized void start() throws Exception {
		if (loader != null) return;
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", System.getProperty("jukebox.jad") });
		MIDlet m = null;
		for (int i = 0; i < 100 && (m = MIDletBridge.getCurrentMIDlet()) == null; i++) Thread.sleep(50);
		loader = m.getClass().getClassLoader();
		waitFor("menu ready", new Check() { public boolean ok() throws Exception { return flag("jukebox.PlayerCanvas", "ready"); } });
	}

	public interface Check { boolean ok() throws Exception; }

	public static void waitFor(String what, Check c) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (c.ok()) return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	public static Object get(String cls, String field) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public static Object get(Object target, String field) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(field);
	}

	public static boolean flag(String cls, String field) throws Exception {
		return ((Boolean) get(cls, field)).booleanValue();
	}

	public static int number(String cls, String field) throws Exception {
		return ((Number) get(cls, field)).intValue();
	}

	public static void set(String cls, String field, Object value) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a static method by name and argument count. */
	public static Object call(String cls, String method, Object... args) throws Exception {
		for (Method m : type(cls).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key as the device does, holding it for a few frames. */
	public static void press(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		Thread.sleep(200);
		display().keyReleased(keyCode);
		Thread.sleep(100);
	}

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/** The menu screen on top of the stack (0 language choice, 1 game list). */
	public static int topScreen() throws Exception {
		int[] stack = (int[]) get("jukebox.PlayerCanvas", "controlStack");
		return stack[number("jukebox.PlayerCanvas", "stackDepth") - 1];
	}

	/** From the language screen (first start), picks language k and waits for the game list. */
	public static void pickLanguage(int k) throws Exception {
		for (int i = 0; i < k; i++) press(DOWN);
		press(FIRE);
		waitFor("game list", new Check() { public boolean ok() throws Exception { return flag("jukebox.PlayerCanvas", "ready") && topScreen() == 1; } });
	}

	/** From the top of the game list, moves to game k (FormatTags order) and presses FIRE. */
	public static void launch(int k) throws Exception {
		for (int i = 0; i < k; i++) press(DOWN);
		press(FIRE);
	}

	/** Waits until the launcher has run (cMIDlet.launchState 2) and returns its class name. */
	public static String runningLauncher() throws Exception {
		waitFor("launcher", new Check() { public boolean ok() throws Exception { return number("jukebox.cMIDlet", "launchState") == 2; } });
		return get("jukebox.cMIDlet", "launcher").getClass().getName();
	}

	/** Waits until the menu is back after a game handed back (launchState 3, game list shown). */
	public static void waitForMenu() throws Exception {
		waitFor("menu back", new Check() { public boolean ok() throws Exception {
			return number("jukebox.cMIDlet", "launchState") == 3 && flag("jukebox.PlayerCanvas", "ready") && topScreen() == 1
					&& current() == get("jukebox.PlayerCanvas", "instance"); } });
	}

	/** Creates an instance of a MIDlet class by a constructor that takes these arguments. */
	public static Object construct(String cls, Object... args) throws Exception {
		for (java.lang.reflect.Constructor<?> c : type(cls).getDeclaredConstructors()) {
			if (fits(c.getParameterTypes(), args)) {
				c.setAccessible(true);
				return c.newInstance(args);
			}
		}
		throw new NoSuchMethodException(cls);
	}

	/**
	 * Calls an instance method (of the class or a superclass) by name and arguments, through a
	 * method handle: Method.invoke, once called often, defines an accessor class that the MIDlet
	 * class loader cannot link.
	 */
	public static Object invoke(Object target, String method, Object... args) throws Throwable {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
					m.setAccessible(true);
					return java.lang.invoke.MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) return false;
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (t.isPrimitive() ? !(t == int.class && args[i] instanceof Integer || t == boolean.class && args[i] instanceof Boolean)
					: args[i] != null && !t.isInstance(args[i])) return false;
		}
		return true;
	}

	/** From the jukebox menu (first start) through BLB2's splash to its main menu, once that reads keys. */
	public static void toBlb2Menu() throws Exception {
		pickLanguage(0);
		launch(1);
		waitFor("BLB2 splash", () -> number("BLB2.Game", "screenId") == 2 && get("BLB2.Game", "splashImage") != null);
		press(FIRE);
		waitFor("main menu", () -> number("BLB2.Game", "screenId") == 3 && number("BLB2.Game", "elapsedMillis") >= 1000);
	}

	/** ASP4: from its main menu, Quit (one step up from the first row), yes, then the end screen's back key: the jukebox menu returns. */
	public static void quitAsp4() throws Exception {
		press(UP);
		press(FIRE);
		waitFor("quit confirm", () -> number("ASP4.GameScreen", "currentScreen") == 17);
		press(DOWN);
		press(FIRE);
		waitFor("end screen", () -> number("ASP4.GameScreen", "currentScreen") == 55);
		press(SOFT2);
		waitForMenu();
	}
}
