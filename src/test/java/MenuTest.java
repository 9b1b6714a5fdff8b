/*
 * Drives the main menu of one shared MIDlet through its key and pointer handlers. It checks where
 * each item leads and that each screen comes back to state 5 with bannerDone set. choose and
 * backToMenu are also the shared steps that other test classes call, after aiming canvas at their
 * own MIDlet. Each test here leaves the game on the menu, which the next test starts from.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens that return to it, on one running MIDlet. */
public class MenuTest
{
  /**
   * Static so that other classes can set it before calling choose.
   */
  static GameCanvas canvas;

  @BeforeClass
  public static void startGame() throws Exception
  {
    canvas = GameHarness.startToMenu();
  }

  /** Moves the menu to an item (left/right, 4/6 cycle it) and chooses it. */
  static void choose(int item) throws Exception
  {
    // Only right is pressed; eight presses are allowed, although seven reach any of the eight
    // items, and past that the assertion reports the index and the state.
    for (int tries = 0; canvas.mainMenuIndex != item; tries++)
    {
      assertTrue("menu index " + canvas.mainMenuIndex + " in state " + GameCanvas.gameState, tries < 8);
      GameHarness.press(GameHarness.RIGHT);
    }
    GameHarness.press(GameHarness.FIRE);
  }

  static void backToMenu() throws Exception
  {
    GameHarness.waitForState(5, 5000);
    // Checked at once, not awaited: on return the menu items must already be fully shown.
    assertTrue(GameHarness.readStatic("bannerDone"));
  }

  @Test
  public void theMenuCyclesItsEightItemsBothWays() throws Exception
  {
    canvas.mainMenuIndex = 0;
    for (int i = 1; i <= 8; i++)
    {
      GameHarness.press(GameHarness.RIGHT);
      // i % 8 expects the eighth press to wrap back to 0; after it, left wraps to 7 and '4' steps
      // left again to 6, and the state stays 5 throughout.
      assertEquals(i % 8, canvas.mainMenuIndex);
    }
    GameHarness.press(GameHarness.LEFT);
    assertEquals(7, canvas.mainMenuIndex);
    GameHarness.press('4');
    assertEquals(6, canvas.mainMenuIndex);
    assertEquals(5, GameCanvas.gameState);
  }

  @Test
  public void helpTurnsItsPagesAndAboutShowsItsPage() throws Exception
  {
    choose(5);
    GameHarness.waitForState(12, 2000);
    // Help (item 5) opens on page 1 and About (item 6) on page 0, both on the state 12 screen.
    assertEquals(1, canvas.storyPage);
    // The left soft key steps through pages 2 up to the last index of HELP_PAGES, and one more
    // press wraps to 1, so help never shows page 0.
    for (int page = 2; page < GameStrings.HELP_PAGES.length; page++)
    {
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertEquals(page, canvas.storyPage);
    }
    GameHarness.press(GameHarness.LEFT_SOFT);
    assertEquals("the last page turns back to the first", 1, canvas.storyPage);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    backToMenu();

    choose(6);
    GameHarness.waitForState(12, 2000);
    assertEquals(0, canvas.storyPage);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    backToMenu();
  }

  @Test
  public void theOtherModesAreLockedWhileUnpaid() throws Exception
  {
    for (int item = 1; item <= 2; item++)
    {
      // While fullVersion is false, items 1 and 2 go to state 34, which the left soft key leaves
      // without unlocking anything.
      choose(item);
      GameHarness.waitForState(34, 2000);
      GameHarness.press(GameHarness.LEFT_SOFT);
      backToMenu();
      assertFalse(GameCanvas.fullVersion);
    }
  }

  @Test
  public void hidingAndShowingGoesThroughTheResumeScreen() throws Exception
  {
    choose(5);
    GameHarness.waitForState(12, 2000);
    // Called as the platform calls them when the MIDlet is hidden and then shown; the game comes
    // back on state 21 instead of straight to help.
    CMIDlet.instance.pauseApp();
    GameHarness.frames(3);
    CMIDlet.instance.startApp();
    GameHarness.waitForState(21, 2000);
    GameHarness.press(GameHarness.FIRE);
    assertEquals("only the left soft key resumes", 21, GameCanvas.gameState);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitForState(12, 2000);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    backToMenu();
  }

  @Test
  public void aTapInAKeysRegionActsAsThatKey() throws Exception
  {
    canvas.mainMenuIndex = 0;
    // A tap at (170, 140) steps the index as 6 does and one at (30, 140) as 4 does; after three
    // rights, a tap at (100, 140) chooses item 3, which opens the state 31 question.
    GameHarness.tap(170, 140);
    assertEquals("the 6 region", 1, canvas.mainMenuIndex);
    GameHarness.tap(30, 140);
    assertEquals("the 4 region", 0, canvas.mainMenuIndex);
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.tap(100, 140);
    GameHarness.waitForState(31, 2000);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    backToMenu();
    choose(5);
    GameHarness.waitForState(12, 2000);
    // (10, 195) is in the left soft key's corner and turns help from page 1 to 2; (198, 195) is in
    // the right soft key's corner and leaves for the menu.
    GameHarness.tap(10, 195);
    assertEquals("the left soft key's corner turns the page", 2, canvas.storyPage);
    GameHarness.tap(198, 195);
    backToMenu();
  }

  @Test
  public void withMusicOnTheMenuPlaysItsMidiEntry() throws Exception
  {
    // The menu's music is checked after coming back from item 4's screen, state 15.
    GameCanvas.musicEnabled = true;
    choose(4);
    GameHarness.waitForState(15, 2000);
    GameHarness.press(GameHarness.LEFT_SOFT);
    backToMenu();
    Player player = GameCanvas.currentMusicPlayer;
    assertNotNull(player);
    assertEquals(1, GameCanvas.currentMusicId);
    assertEquals(Player.STARTED, player.getState());
    // A standard MIDI file begins with the ASCII header MThd, so entry 1 of midiData holds a MIDI
    // file.
    assertEquals("MThd", new String(GameCanvas.midiData[1], 0, 4));
    // Reset so the static setting does not carry into later tests on this MIDlet.
    GameCanvas.musicEnabled = false;
  }
}
