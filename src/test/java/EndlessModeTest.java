/*
 * Plays the paid mode through to its result screen twice on one MIDlet, with fullVersion set
 * directly instead of bought. The first run wins several rounds, jumps stageIndex forward and then
 * loses, and checks levelReached and bestLevel at state 17. The second run loses after one win and
 * shows that bestLevel keeps the higher earlier value. It drives the game through MenuTest.choose,
 * StoryTest.fight and endRound, and the GameHarness waits, so MenuTest.canvas must point at this
 * MIDlet before any choice is made.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 1 (menu item 1, behind the purchase): opponent after opponent until a loss. */
public class EndlessModeTest
{
  /** From the main menu: chooses the mode and the first fighter on the select screen. */
  static void startMode(GameCanvas canvas, int item) throws Exception
  {
    // choose reads MenuTest's static canvas, so it is aimed at the canvas this test started.
    MenuTest.canvas = canvas;
    MenuTest.choose(item);
    GameHarness.waitForState(7, 20000);
    // Fire is pressed again on every pass until the state leaves 7, so the test does not hang on
    // whichever press the select screen first accepts.
    GameHarness.waitFor("the character", () -> {
      GameHarness.press(GameHarness.FIRE);
      return GameCanvas.gameState != 7;
    }, 10000);
  }

  @Test
  public void opponentsComeUntilALossAndTheNoticeShowsStagesClearedAndTheKeptBest() throws Exception
  {
    GameCanvas canvas = GameHarness.startToMenu();
    // Set straight after start, so item 1 opens the mode rather than the state 34 screen that
    // MenuTest shows for unpaid play.
    GameCanvas.fullVersion = true;
    startMode(canvas, 1);
    StoryTest.fight();
    assertEquals(1, GameCanvas.gameMode);
    assertEquals(0, GameCanvas.playerOne.stageIndex);
    StoryTest.endRound(true, false);
    StoryTest.fight();
    assertEquals(1, GameCanvas.playerOne.stageIndex);
    // The frame loop is held, and given 150 ms to finish the frame it is in, before stageIndex is
    // written, so no frame runs during the change.
    GameCanvas.renderPaused = true;
    Thread.sleep(150);
    GameCanvas.playerOne.stageIndex = 4; // as if three more opponents had fallen
    GameCanvas.renderPaused = false;
    StoryTest.endRound(true, false);
    StoryTest.fight();
    assertEquals(5, GameCanvas.playerOne.stageIndex);
    // At stageIndex 5 the opponent's characterId is also 5.
    assertEquals("the sixth opponent", 5, GameCanvas.playerTwo.characterId);
    StoryTest.endRound(true, false);
    StoryTest.fight();
    StoryTest.endRound(false, false);
    GameHarness.waitForState(17, 20000);
    // The run won at stage 0, then at stages 4 and 5 after the jump, and lost at the next, so
    // levelReached is 6; bestLevel takes the same 6 on this first run.
    assertEquals(6, canvas.levelReached);
    assertEquals(6, GameCanvas.bestLevel);

    GameHarness.press(GameHarness.FIRE);
    MenuTest.backToMenu();
    startMode(canvas, 1);
    StoryTest.fight();
    StoryTest.endRound(true, false);
    StoryTest.fight();
    StoryTest.endRound(false, false);
    GameHarness.waitForState(17, 20000);
    assertEquals(1, canvas.levelReached);
    // One win then a loss gives levelReached 1, while bestLevel still holds 6 from the first run.
    assertEquals("the best is kept", 6, GameCanvas.bestLevel);
    GameHarness.press(GameHarness.FIRE);
    MenuTest.backToMenu();
  }
}
