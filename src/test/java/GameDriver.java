import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real game in MicroEmulator's Headless host inside the test JVM and drives it
 * with key presses and touches. The game classes live in MicroEmulator's MIDlet class loader,
 * so they are reached by reflection only.
 */
public final class GameDriver {
    /**
     * Key codes as the canvas receives them. Digit keys are passed as their character, so '9' is
     * 57.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Headless.main starts the emulator once, so all tests in a JVM share one game.
     */
    private static GameDriver running;
    public final MIDlet midlet;
    public final ClassLoader loader;

    private GameDriver() throws Exception {
        // 240x320 is the size pixels() and screenshot() assume.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "Run"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Game classes are only visible through this loader.
        loader = midlet.getClass().getClassLoader();
        // The canvas is null until the game sets GameCanvas.instance.
        waitFor("the game canvas", () -> canvas() != null, 10000);
    }

    /** The game of this test JVM (each test class runs in a JVM of its own). */
    public static synchronized GameDriver start() throws Exception {
        if (running == null) {
            running = new GameDriver();
        }
        return running;
    }

    public Class type(String name) {
        try {
            // Initializing the class runs its static setup before any field is read.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object canvas() {
        return get(type("GameCanvas"), "instance");
    }

    public Object screen() {
        return get(canvas(), "currentScreen");
    }

    public String screenName() {
        Object screen = screen();
        // An empty name keeps equals checks from throwing while no screen is set.
        return screen == null ? "" : screen.getClass().getName();
    }

    /**
     * getDeclaredField sees only one class, so the walk up the superclasses also finds fields
     * declared in a base class.
     */
    private static Field field(Class cls, String name) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new IllegalArgumentException(cls.getName() + "." + name);
    }

    /** A field of an object, or a static field when target is a Class. */
    public Object get(Object target, String name) {
        try {
            // Given a Class, the field is read as a static field.
            return target instanceof Class ? field((Class) target, name).get(null) : field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(Object target, String name) {
        // Reading through Number works for byte, short, int and long fields alike.
        return ((Number) get(target, name)).intValue();
    }

    public long getLong(Object target, String name) {
        return ((Number) get(target, name)).longValue();
    }

    public int[] ints(Object target, String name) {
        return (int[]) get(target, name);
    }

    public void set(Object target, String name, Object value) {
        try {
            field(target instanceof Class ? (Class) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method by name and argument count. */
    public Object call(Object target, String name, Object... args) {
        // The first method with a matching name and argument count wins, whatever the parameter
        // types. Boxed arguments are unboxed by invoke.
        Class cls = target instanceof Class ? (Class) target : target.getClass();
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        // Failures, including exceptions the method throws, come back as
                        // IllegalStateException.
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(cls.getName() + "." + name);
    }

    /** One key press and release, as a player makes it. */
    public void press(int keyCode) {
        // The pauses give the game loop frames in which the key is down and then up.
        call(canvas(), "keyPressed", keyCode);
        sleep(150);
        call(canvas(), "keyReleased", keyCode);
        sleep(100);
    }

    /** A touch at x, y: pointer down, then up. */
    public void tap(int x, int y) {
        call(canvas(), "pointerPressed", x, y);
        sleep(150);
        call(canvas(), "pointerReleased", x, y);
        sleep(100);
    }

    /** Presses the key until the condition holds (keys are ignored while the game is paused). */
    public void pressUntil(int keyCode, String what, Condition condition, long timeoutMs) {
        // The condition is checked before each press, so nothing is pressed if it already holds.
        // Each press takes at least 250 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out pressing " + keyCode + " waiting for " + what + " (screen " + screenName() + ")");
            }
            press(keyCode);
        }
    }

    public void waitFor(String what, Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screenName() + ")");
            }
            sleep(50);
        }
    }

    public void waitForScreen(String className) {
        waitFor("screen " + className, () -> screenName().equals(className), 60000);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the game canvas again (as a new start of the game does), reading the save from the record store. */
    public Object restart() {
        // Stopping the old loop and clearing instance lets the wait below tell the new canvas from
        // the old one.
        Object old = canvas();
        set(old, "running", Boolean.FALSE);
        set(type("GameCanvas"), "instance", null);
        call(midlet, "startApp");
        waitFor("a new game canvas", () -> canvas() != null && canvas() != old, 10000);
        return canvas();
    }

    /** Answers the splash's sound question (left soft: yes) and waits for the map menu. */
    public Object toMap() {
        waitForScreen("SplashScreen");
        // The left soft key answers yes to the sound question.
        pressUntil(LEFT_SOFT, "the map menu", () -> screenName().equals("MapMenuScreen"), 60000);
        return screen();
    }

    /** Marks guide dialogs as already shown (their bits in GameCanvas.totalPlay). */
    public void seenGuides(int... stages) {
        // Bits already set stay set. The field is a long, so the value is passed boxed as a Long.
        long bits = getLong(canvas(), "tutorialFlags");
        for (int stage : stages) {
            bits |= 1L << stage;
        }
        set(canvas(), "tutorialFlags", new Long(bits));
    }

    /** Presses fire until the guide dialog (a StageScreen) has closed. */
    public void closeDialog(Object stageScreen) {
        pressUntil(FIRE, "the guide dialog to close", () -> !(Boolean) get(stageScreen, "active"), 60000);
    }

    public String mapKey() {
        return (String) get(get(get(screen(), "currentNode"), "name"), "first");
    }

    /** Closes the map menu's guide dialog if one is open and waits until the menu takes keys again. */
    private boolean mapReady(Object map) {
        Object dialog = get(map, "dialog");
        if ((Boolean) get(dialog, "active")) {
            closeDialog(dialog);
        }
        // Mode 0 with no pause means the menu takes keys.
        waitFor("the map menu", () -> getInt(map, "mode") == 0 && !(Boolean) get(canvas(), "paused"), 10000);
        // It returns true so it can lead a && chain inside a condition.
        return true;
    }

    /** Walks the map menu from its top level to the entry with this key and confirms it, closing guide dialogs on the way. */
    public void mapOpen(String key) {
        Object map = screen();
        // The right soft key climbs until the current entry's parent is at depth 0.
        pressUntil(RIGHT_SOFT, "the top menu", () -> mapReady(map) && getInt(get(get(map, "currentNode"), "parent"), "depth") == 0, 10000);
        // Keys have two digits per level. For "010101", "01" is opened, then "0101", then the
        // cursor moves to "010101" and confirms it.
        for (int length = 2; length < key.length(); length += 2) {
            String part = key.substring(0, length);
            pressUntil(DOWN, "menu entry " + part, () -> mapReady(map) && mapKey().equals(part), 20000);
            // A longer key means the menu has stepped into the children.
            pressUntil(FIRE, "the entries of " + part, () -> mapReady(map) && mapKey().length() > part.length(), 20000);
        }
        pressUntil(DOWN, "menu entry " + key, () -> mapReady(map) && mapKey().equals(key), 20000);
        press(FIRE);
    }

    /** Opens a level from the map menu and returns its AimGameScreen. */
    public Object openLevel(String key) {
        mapOpen(key);
        waitForScreen("AimGameScreen");
        return screen();
    }

    /** The AimGameScreen's centre of difference i of the current stage, on the right picture. */
    public int[] differenceSpot(int i) {
        Object aim = screen();
        int stage = getInt(aim, "stageIndex");
        // Difference id d indexes both the cell rectangles and the frame's layer offsets.
        int d = ((int[][]) get(get(aim, "level"), "differences"))[stage][i];
        Object rect = ((Object[][]) get(get(aim, "picData"), "frameCells"))[0][d];
        Object frame = get(aim, "picFrame");
        // Entry 1 of the layout is the right picture's area; its first two numbers are the
        // top-left corner.
        int[] area = ((int[][][]) get(aim, "layouts"))[getInt(aim, "layoutIndex")][1];
        // Centre = area + offset + half size: area x 120, offset 30, width 20 gives 160.
        return new int[] {area[0] + ((short[]) get(frame, "offsetX"))[d] + getInt(rect, "width") / 2,
            area[1] + ((short[]) get(frame, "offsetY"))[d] + getInt(rect, "height") / 2};
    }

    /** Waits for the next stage of the AimGameScreen to be in play, pressing fire through its intro text. */
    public void toPlay(int stage) {
        Object aim = screen();
        pressUntil(FIRE, "stage " + stage + " in play",
            () -> getInt(aim, "state") == 3 && getInt(aim, "stageIndex") == stage && getInt(aim, "hitCount") == 0, 30000);
    }

    /** Taps every difference of the current stage that the level asks for. */
    public void findAll() {
        Object aim = screen();
        int stage = getInt(aim, "stageIndex");
        int count = ((int[]) get(get(aim, "level"), "differenceCounts"))[stage];
        // A tap that misses moves on to the next listed difference. Running past the list throws.
        for (int i = 0; getInt(aim, "hitCount") < count; i++) {
            int[] spot = differenceSpot(i);
            tap(spot[0], spot[1]);
        }
    }

    /** The current screen as painted, 240x320 RGB values. */
    public int[] pixels() {
        // The screen is painted again into a mutable image rather than read from the emulator's
        // display.
        Image image = Image.createImage(240, 320);
        call(canvas(), "paint", image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Paints the current screen into a PNG file. */
    public void screenshot(String path) throws Exception {
        int[] rgb = pixels();
        BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 240, 320, rgb, 0, 240);
        File file = new File(path);
        // Creates the screenshot folder when it is missing.
        file.getParentFile().mkdirs();
        ImageIO.write(out, "png", file);
    }

    public interface Condition {
        boolean holds();
    }
}
