/*
 * Boots the game in MicroEmulator's headless runner and gives the tests three kinds of help: waits
 * that poll a Condition every 10 ms until a deadline, key and pointer presses timed in nominal 60
 * ms frames, and a searchable log of emulator messages. start sets the static canvas that press,
 * hold and tap send to, so start or startToMenu must run before any of them. restart loads a
 * second copy of the game under its own class loader, which is why its fields are read by
 * reflection through get.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the game as the phone does (MicroEmulator's Headless runs CMIDlet with the descriptor
 * ftg.jad) and plays it through the canvas's own key and pointer handlers.
 */
final class GameHarness
{
  /**
   * The arrow, fire and soft keys as the negative codes that the canvas's handlers receive; digit
   * keys are passed as their characters, for example '5'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  /**
   * Emulator threads append to it, so both writing and searching hold its lock.
   */
  static final List<String> log = new ArrayList<String>();
  static GameCanvas canvas;

  static
  {
    Logger.addAppender(new LoggerAppender()
    {
      public void append(LoggingEvent event)
      {
        synchronized (log)
        {
          log.add(event.getMessage());
        }
      }
    });
  }

  /**
   * Record stores as files, the MIDlet loaded by the system class loader, properties read from
   * ftg.jad, then the MIDlet class to run.
   */
  static final String[] ARGS = { "--rms", "file", "--appclassloader", "system", "--propertiesjad", "ftg.jad", "CMIDlet" };

  /** Starts the MIDlet and waits for its canvas; the record stores are files in a new folder. */
  static GameCanvas start() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    // Set before Headless.main so the emulator's file stores go under the new temporary folder.
    System.setProperty("user.home", java.nio.file.Files.createTempDirectory("ftg").toString());
    Headless.main(ARGS);
    waitFor("the canvas", () -> Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameCanvas, 10000);
    canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
    return canvas;
  }

  /** Starts the MIDlet and waits for the main menu, its eight items shown. */
  static GameCanvas startToMenu() throws Exception
  {
    start();
    waitForState(5, 30000);
    // bannerDone is read by reflection, so the check works whatever the field's access.
    waitFor("the menu items", () -> readStatic("bannerDone"), 20000);
    return canvas;
  }

  /**
   * Starts the game again as a new program would: its classes loaded afresh, the record stores
   * kept. Returns the new GameCanvas class once its main menu is up.
   */
  static Class<?> restart() throws Exception
  {
    java.util.List<java.net.URL> urls = new ArrayList<java.net.URL>();
    for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
    {
      urls.add(new java.io.File(entry).toURI().toURL());
    }
    // The platform loader as parent makes the new loader load GameCanvas and the emulator again,
    // each with fresh static fields, while the record-store files under user.home stay shared.
    ClassLoader loader = new java.net.URLClassLoader(urls.toArray(new java.net.URL[0]), ClassLoader.getPlatformClassLoader());
    loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) ARGS);
    Class<?> game = loader.loadClass("GameCanvas");
    // gameState is read from the new class as a Byte, because GameCanvas.gameState written here
    // would read the first copy.
    waitFor("the restarted menu", () -> (Byte) get(game, "gameState") == 5, 30000);
    return game;
  }

  static Object get(Class<?> owner, String name) throws Exception
  {
    java.lang.reflect.Field field = owner.getDeclaredField(name);
    // Made accessible so that non-public statics can be read; the null receiver works only for
    // static fields.
    field.setAccessible(true);
    return field.get(null);
  }

  interface Condition
  {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Condition condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    // The condition is tested before the deadline, so one that already holds returns at once; the
    // timeout message gives the state of the first-loaded GameCanvas.
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ")");
      }
      Thread.sleep(10);
    }
  }

  static void waitForState(int state, long millis) throws Exception
  {
    waitFor("state " + state, () -> GameCanvas.gameState == state, millis);
  }

  static void frames(int count) throws Exception
  {
    // A frame is counted as 60 ms of wall time; nothing here waits on the game's loop, so counts
    // are approximate.
    Thread.sleep(60L * count);
  }

  /** Presses and releases a key, each held over a few frames so that the game sees the press. */
  static void press(int keyCode) throws Exception
  {
    canvas.keyPressed(keyCode);
    frames(2);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  static void hold(int keyCode, int frameCount) throws Exception
  {
    // The key stays down for frameCount frames, so movement lasts about that long, and one more
    // frame follows the release.
    canvas.keyPressed(keyCode);
    frames(frameCount);
    canvas.keyReleased(keyCode);
    frames(1);
  }

  static void tap(int x, int y) throws Exception
  {
    canvas.pointerPressed(x, y);
    frames(2);
    canvas.pointerReleased(x, y);
    frames(2);
  }

  static boolean readStatic(String name) throws Exception
  {
    return (Boolean) get(GameCanvas.class, name);
  }

  static boolean logged(String text)
  {
    synchronized (log)
    {
      for (String line : log)
      {
        // Entries may be null, so they are checked before the text is searched.
        if (line != null && line.contains(text))
        {
          return true;
        }
      }
    }
    return false;
  }
}
