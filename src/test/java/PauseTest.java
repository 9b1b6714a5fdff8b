/*
 * Plays a story fight into its pause menu (state 16) and goes through each item in turn: resume
 * back to state 11, the help pages and back, the settings screen (state 15) where right and left
 * switch musicEnabled, and the menu item's yes/no question. After every return to the pause menu,
 * pauseMenu is awaited, so keys are sent only once buttonSprites[0] has finished and menuOpening
 * is clear. A single test runs the whole sequence on one MIDlet, so each step starts from where
 * the one before it left the game.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The pause menu of a fight: resume, help, settings (music) and back to the menu. */
public class PauseTest
{
  /**
   * Set at the start of the test; pauseMenu and openSettings read it.
   */
  static GameCanvas canvas;

  /** Waits for the pause menu to take keys (its opening animation over, no question open). */
  static void pauseMenu() throws Exception
  {
    GameHarness.waitFor("the pause menu", () -> GameCanvas.gameState == 16 && GameCanvas.buttonSprites[0].finished && !canvas.menuOpening, 5000);
  }

  static void pause() throws Exception
  {
    StoryTest.fight();
    // The left soft key pauses a running fight.
    GameHarness.press(GameHarness.LEFT_SOFT);
    pauseMenu();
  }

  /**
   * Opens the settings from the pause menu. Its item 1 is drawn by nothing and the cursor skips it
   * (only "resume", "help" and "menu" are listed), so the cursor is put on it here.
   */
  static void openSettings() throws Exception
  {
    pauseMenu();
    // The cursor is written with the frame loop held, as in FightTest.arrange, so no frame moves
    // it during the write.
    GameCanvas.renderPaused = true;
    Thread.sleep(150);
    canvas.teachMenuCursor = 1;
    GameCanvas.renderPaused = false;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(15, 3000);
    // Settings open with the cursor on the music line, so the next right or left acts on it at
    // once.
    assertEquals("the music line", 2, canvas.menuCursor);
  }

  @Test
  public void pauseResumesShowsHelpKeepsTheMusicSettingAndGoesBackToTheMenuOnYes() throws Exception
  {
    canvas = GameHarness.startToMenu();
    // With eventFlag set, item 0 opens a gameMode 9 fight first; the right soft key is pressed
    // until state 11 is left.
    GameCanvas.eventFlag = true;
    MenuTest.canvas = canvas;
    MenuTest.choose(0);
    GameHarness.waitForState(11, 20000);
    GameHarness.waitFor("the tutorial skipped", () -> {
      GameHarness.press(GameHarness.RIGHT_SOFT);
      return GameCanvas.gameState != 11;
    }, 10000);
    GameHarness.waitForState(7, 20000);
    GameHarness.waitFor("the character", () -> {
      GameHarness.press(GameHarness.FIRE);
      return GameCanvas.gameState != 7;
    }, 10000);

    pause();
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(11, 3000);

    pause();
    // Down from resume (0) passes over the unlisted item 1 and lands on help (2).
    GameHarness.press(GameHarness.DOWN);
    GameHarness.waitFor("the help item", () -> canvas.teachMenuCursor == 2, 3000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(12, 3000);
    assertEquals(1, canvas.storyPage);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("the next page", () -> canvas.storyPage == 2, 3000);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    pauseMenu();
    assertEquals("the story fight goes on", 0, GameCanvas.gameMode);
    assertEquals("the stage is back", 480, GameCanvas.backgroundImage.getWidth());

    assertFalse(GameCanvas.musicEnabled);
    openSettings();
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.waitFor("music on", () -> GameCanvas.musicEnabled, 3000);
    // The left soft key leaves settings and keeps music on.
    GameHarness.press(GameHarness.LEFT_SOFT);
    pauseMenu();
    openSettings();
    GameHarness.press(GameHarness.LEFT);
    GameHarness.waitFor("music off", () -> !GameCanvas.musicEnabled, 3000);
    // The right soft key leaves after music was turned off, yet musicEnabled is true again
    // afterwards: this key gives up the change.
    GameHarness.press(GameHarness.RIGHT_SOFT);
    pauseMenu();
    assertTrue("the kept setting comes back", GameCanvas.musicEnabled);
    GameHarness.press(GameHarness.UP);
    GameHarness.waitFor("the resume item", () -> canvas.teachMenuCursor == 0, 3000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(11, 3000);
    // Resuming with music on starts the fight's track, the one named by battleMusicId.
    GameHarness.waitFor("the battle music", () -> GameCanvas.currentMusicId == canvas.battleMusicId, 5000);
    assertEquals(Player.STARTED, GameCanvas.currentMusicPlayer.getState());

    pause();
    // Up from resume (0) wraps to the menu item (3).
    GameHarness.press(GameHarness.UP);
    GameHarness.waitFor("the menu item", () -> canvas.teachMenuCursor == 3, 3000);
    GameHarness.press(GameHarness.FIRE);
    // Fire on the menu item opens the question, seen as menuOpening; fire again on the cursor's
    // first place, no, closes it, and the game stays paused on item 3.
    GameHarness.waitFor("the question", () -> canvas.menuOpening, 3000);
    GameHarness.press(GameHarness.FIRE);
    pauseMenu();
    assertEquals("no stays in the pause", 3, canvas.teachMenuCursor);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the question", () -> canvas.menuOpening, 3000);
    GameHarness.press(GameHarness.UP);
    // Up moves confirmCursor to yes (0); fire then leads through state 3 to the main menu.
    GameHarness.waitFor("yes", () -> canvas.confirmCursor == 0, 3000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(3, 3000);
    MenuTest.backToMenu();
  }
}
