/*
 * Plays the tutorial to its end, two trial rounds of story mode and a failed purchase SMS, then
 * restarts the game and reads the kept fields back from the restarted class. The MenuTest and
 * PauseTest helpers act on the canvas handed to them through their static fields, so those fields
 * are set before each helper is first used.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** What a player has done stays in the record store over a restart. */
public class ProgressTest
{
  @Test
  public void tutorialBestStageTrialBattlesAndSmsCountSurviveARestart() throws Exception
  {
    GameCanvas canvas = GameHarness.startToMenu();
    MenuTest.canvas = canvas;
    assertFalse(GameCanvas.eventFlag);
    MenuTest.choose(0);
    GameHarness.waitFor("the tutorial", () -> GameCanvas.gameState == 11 && GameCanvas.gameMode == 9 && canvas.demoTimer > 0, 20000);
    // Rendering is held and given 150 ms before demoPhase is forced to 6, which skips the tutorial
    // steps that TutorialTest plays one by one.
    GameCanvas.renderPaused = true;
    Thread.sleep(150);
    GameCanvas.demoPhase = 6;
    GameCanvas.renderPaused = false;
    GameHarness.waitForState(7, 20000);
    assertTrue(GameCanvas.eventFlag);
    GameHarness.waitFor("the character", () -> {
      GameHarness.press(GameHarness.FIRE);
      return GameCanvas.gameState != 7;
    }, 10000);

    for (int round = 1; round <= 2; round++)
    {
      StoryTest.fight();
      // Each story round started raises purchaseLevel: it is 1 in round one, 2 in round two and 3
      // when the trial's third round comes.
      assertEquals(round, GameCanvas.purchaseLevel);
      StoryTest.endRound(true, false);
    }
    GameHarness.waitFor("the trial's end", () -> GameCanvas.overlayActive && GameCanvas.playerOne.roundPhase == 2, 30000);
    assertEquals(1, GameCanvas.bestLevel);
    assertEquals(3, GameCanvas.purchaseLevel);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(27, 3000);
    assertEquals(1, GameCanvas.purchaseType);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("sending failed", () -> GameCanvas.smsStep == 5, 15000);
    assertEquals(2, GameCanvas.smsSentCount);
    GameHarness.press(GameHarness.FIRE);
    PauseTest.canvas = canvas;
    PauseTest.pauseMenu();
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(11, 3000);
    assertFalse(GameCanvas.fullVersion);

    Class<?> restarted = GameHarness.restart();
    assertEquals(true, GameHarness.get(restarted, "eventFlag"));
    assertEquals(1, GameHarness.get(restarted, "bestLevel"));
    // Cast to byte because the boxed Byte that get returns equals only a Byte, not an Integer.
    assertEquals((byte) 3, GameHarness.get(restarted, "purchaseLevel"));
    assertEquals((byte) 2, GameHarness.get(restarted, "smsSentCount"));
    assertEquals(false, GameHarness.get(restarted, "fullVersion"));
  }
}
