package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * The real game.MainMIDlet running in MicroEmulator's headless phone, as the README's
 * start command runs it in the windowed one. Keys go in through the emulator's display,
 * as the phone's keypad sends them; the game's state is read through the MIDlet's own
 * class loader. Paths name a class of package unnamed and then fields, for example
 * "GamePlay.game.gamePlay.money".
 */
public class Phone {
    /**
     * These are MIDP key codes. The soft keys take -6 and -7, and the rest are the characters of
     * keypad keys, such as '5' = 53, '*' = 42 and '#' = 35.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56,
            LEFT = 52, RIGHT = 54, MISSILE = 55, BOMB = 57, ROLL = 42, LOOP = 35;

    private static File home;
    public final List<String> platformRequests = new ArrayList<String>();
    private MIDlet midlet;

    private static Phone current;

    /** A phone with no saved game, showing the music prompt. */
    public static Phone start() throws Exception {
        if (home == null) {
            // a record store of this test JVM's own
            home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        // Only one phone runs at a time. A new start stops the previous MIDlet first.
        if (current != null) {
            current.stop();
        }
        // Every record store is deleted, so start() begins with no saved game; restart() skips
        // this, so the store survives.
        File[] suites = new File(home, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
        current = new Phone();
        current.launch();
        return current;
    }

    private void launch() throws Exception {
        // The previous MIDlet stays registered until the new one replaces it. The wait must not
        // return the old one.
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--rms", "file", "--resizableDevice", "240", "320", "game.MainMIDlet"});
        waitFor("the MIDlet", new Condition() {
            public boolean met() {
                return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != previous;
            }
        }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy records each platformRequest and still passes it on to the emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            platformRequests.add((String) args[0]);
                        } else if (method.getName().equals("notifyDestroyed")) {
                            // the phone would go back to its list of applications; none is needed here
                            return null;
                        }
                        return method.invoke(emulator, args);
                    }
                }));
        waitFor("the music prompt", new Condition() {
            public boolean met() throws Exception {
                return num("GamePlay.sceneId") == 1;
            }
        }, 20000);
    }

    /** Closes the MIDlet as the phone does and starts it again; the record store stays. */
    public void restart() throws Exception {
        stop();
        launch();
    }

    private void stop() throws Exception {
        Object view = get("GamePlay.game");
        // If the MIDlet closed itself, it has no context left and destroyApp is not called again.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        view.getClass().getField("thread").set(view, null);
        Thread.sleep(300);
    }

    /** Whether the MIDlet told the phone it has ended (MIDlet.notifyDestroyed). */
    public boolean closed() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(midlet);
    }

    // ---- keys ----

    public void keyDown(int code) throws Exception {
        display().keyPressed(code);
    }

    public void keyUp(int code) throws Exception {
        // A press that closed the MIDlet leaves no context, so the release is dropped.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display().keyReleased(code);
        }
    }

    /** One press: held for a few frames, then let go. */
    public void press(int code) throws Exception {
        // The key is held 200 ms so the game loop sees it down. The 150 ms gap makes the next
        // press a separate one.
        keyDown(code);
        Thread.sleep(200);
        keyUp(code);
        Thread.sleep(150);
    }

    public void hold(int code, long ms) throws Exception {
        keyDown(code);
        Thread.sleep(ms);
        keyUp(code);
        Thread.sleep(150);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // ---- the game's state ----

    public Object get(String path) throws Exception {
        String[] names = path.split("\\.");
        Object value = null;
        // The head of the path is a class, so its first field is static and is read with a null
        // owner. A null part-way makes the next lookup throw NoSuchFieldException.
        Class<?> type = gameClass(names[0]);
        for (int i = 1; i < names.length; i++) {
            Field f = field(type, names[i]);
            value = f.get(value);
            type = value == null ? null : value.getClass();
        }
        return value;
    }

    public int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    public boolean flag(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    public void set(String path, Object newValue) throws Exception {
        int dot = path.lastIndexOf('.');
        // With one dot the field is static on the head class; otherwise its owner is read first.
        Object owner = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
        Class<?> type = owner == null ? gameClass(path.substring(0, path.indexOf('.'))) : owner.getClass();
        Field f = field(type, path.substring(dot + 1));
        // Field.set does not narrow an Integer to short or byte, so primitive fields are set by
        // hand.
        if (f.getType() == int.class) {
            f.setInt(owner, ((Number) newValue).intValue());
        } else if (f.getType() == short.class) {
            f.setShort(owner, ((Number) newValue).shortValue());
        } else if (f.getType() == byte.class) {
            f.setByte(owner, ((Number) newValue).byteValue());
        } else {
            f.set(owner, newValue);
        }
    }

    /** A field of a game object. */
    public Object of(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    public int numOf(Object owner, String name) throws Exception {
        return ((Number) of(owner, name)).intValue();
    }

    public void put(Object owner, String name, Object value) throws Exception {
        Field f = field(owner.getClass(), name);
        // Field.set unwraps an Integer into an int field but will not narrow it to byte.
        if (f.getType() == byte.class) {
            f.setByte(owner, ((Number) value).byteValue());
        } else {
            f.set(owner, value);
        }
    }

    /** The active sprites (GameView.sprites up to numSprites) of one animation type. */
    public List<Object> sprites(int animType) throws Exception {
        List<Object> found = new ArrayList<Object>();
        Object[] all = (Object[]) get("GameView.sprites");
        // Only the first numSprites entries are active; later slots are not read.
        for (int i = 0; i < num("GameView.numSprites"); i++) {
            if (numOf(all[i], "animType") == animType) {
                found.add(all[i]);
            }
        }
        return found;
    }

    public int hp(Object sprite) throws Exception {
        // hp goes through readHp and writeHp. setHp fills the field first because writeHp takes no
        // argument.
        return ((Number) sprite.getClass().getMethod("readHp").invoke(sprite)).intValue();
    }

    public void setHp(Object sprite, int hp) throws Exception {
        put(sprite, "hp", hp);
        sprite.getClass().getMethod("writeHp").invoke(sprite);
    }

    private Class<?> gameClass(String name) throws ClassNotFoundException {
        // Classes must come from the MIDlet's loader. The same name from the test's loader would
        // be a separate class with its own statics. MainMIDlet alone is in package game.
        return midlet.getClass().getClassLoader().loadClass(name.equals("MainMIDlet") ? "game.MainMIDlet" : "unnamed." + name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // The class chain is walked so inherited private fields are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ---- waiting for the game ----

    public interface Condition {
        boolean met() throws Exception;
    }

    public void waitFor(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so one that is already met returns at once.
        // Exceptions from met propagate.
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public void waitFor(final String path, final int value, long ms) throws Exception {
        waitFor(path + " == " + value, new Condition() {
            public boolean met() throws Exception {
                return num(path) == value;
            }
        }, ms);
    }

    // ---- the ways into the game every test takes ----

    /** Moves the menu cursor to the item and selects it. */
    public void choose(String itemsPath, String label) throws Exception {
        String[] items = (String[]) get(itemsPath);
        int target = java.util.Arrays.asList(items).indexOf(label);
        // A label not in the list fails at once instead of moving the cursor forever.
        if (target < 0) {
            throw new AssertionError(label + " is not in " + java.util.Arrays.asList(items));
        }
        // The cursor steps toward the index without wrapping, one press at a time.
        while (num("GamePlay.selectedIndex") != target) {
            press(num("GamePlay.selectedIndex") < target ? DOWN : UP);
        }
        press(FIRE);
    }

    /** 开始游戏 from the main menu: scene 11 and cinema 0, paged with fire, on into scene 12. */
    public void newGame() throws Exception {
        choose("GamePlay.game.gamePlay.mainItems", "开始游戏");
        waitFor("GamePlay.levelSceneId", 11, 20000);
        waitFor("GamePlay.sceneId", 7, 20000);
        playCinema();
        waitFor("GamePlay.levelSceneId", 12, 20000);
        waitFor("GamePlay.sceneId", 7, 20000);
    }

    /** Pages the running cinema's dialogue and key waits with fire until play goes on. */
    public void playCinema() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The 60 s limit covers the whole cinema.
        while (flag("GamePlay.inCinema") || flag("GamePlay.messageShown")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the cinema did not end");
            }
            // Fire is pressed only when a message or a key wait is up. Otherwise the cinema runs
            // on by itself.
            if (flag("GamePlay.messageShown") || flag("GamePlay.waitingForKey")) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
    }

    /**
     * From the music prompt into mission m by the mission menu: 继续游戏, 开始任务, the
     * mission's name, its goal and its diary, then the briefing is paged on into play. The
     * saved game and unlocked missions are set through the game's own members at the splash.
     */
    public void startMission(int m) throws Exception {
        press(RIGHT_SOFT);
        waitFor("GamePlay.sceneId", 3, 20000);
        set("GamePlay.game.gamePlay.gameStarted", true);
        set("GamePlay.game.gamePlay.unlockedIndex", m);
        // Fire at the splash builds the main menu from the two fields set just before.
        press(FIRE);
        waitFor("GamePlay.sceneId", 4, 20000);
        chooseMission(m);
    }

    /** From the main menu: 继续游戏, 开始任务, the mission's name, its goal and diary, its briefing. */
    public void chooseMission(int m) throws Exception {
        choose("GamePlay.game.gamePlay.mainItems", "继续游戏");
        choose("GamePlay.game.gamePlay.missionItems", "开始任务");
        choose("GamePlay.game.gamePlay.missionNames", ((String[]) get("GamePlay.game.gamePlay.missionNames"))[m]);
        // State 11 is the goal and state 12 the diary. Each panel takes fire only once it is open.
        waitFor("GamePlay.menuState", 11, 5000);
        boxOpened();
        press(FIRE);
        waitFor("GamePlay.menuState", 12, 5000);
        press(FIRE);
        // Scene 2 comes first and then scene 7, where the briefing cinema runs.
        waitFor("GamePlay.sceneId", 2, 10000);
        waitFor("GamePlay.sceneId", 7, 20000);
        playCinema();
    }

    /** Waits for a text panel's opening animation, after which it takes fire. */
    public void boxOpened() throws Exception {
        waitFor("the text panel", new Condition() {
            public boolean met() throws Exception {
                // The panel is open when the box has grown to the panel's full width and height.
                return num("GamePlay.game.gamePlay.boxW") == num("GamePlay.game.gamePlay.panelW")
                        && num("GamePlay.game.gamePlay.boxH") == num("GamePlay.game.gamePlay.panelH");
            }
        }, 5000);
    }

    /** In play: the pause menu's 返回主菜单, confirmed. */
    public void pauseToMenu() throws Exception {
        press(LEFT_SOFT);
        choose("GamePlay.game.gamePlay.pauseItems", "返回主菜单");
        press(FIRE);
        waitFor("GamePlay.sceneId", 4, 20000);
    }

    /** From the music prompt through the logo and the splash to the main menu. */
    public void toMainMenu(int musicAnswer) throws Exception {
        press(musicAnswer);
        waitFor("GamePlay.sceneId", 3, 20000);
        press(FIRE);
        waitFor("GamePlay.sceneId", 4, 20000);
    }
}
