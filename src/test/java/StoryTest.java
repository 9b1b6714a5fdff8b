/*
 * Plays story mode as a paid player and supplies the shared helpers that the other tests call.
 * They reach the select screen, wait for a live fight, end a round by zeroing hit points, press a
 * key until a condition holds, and wait for the menu. The helpers work on GameCanvas statics, so
 * they need a game already started by GameHarness.startToMenu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Story mode from the main menu, as a player who has paid (the trial is TrialTest's): a lost match
 * ends on the notice, and six won matches against the drawn opponents end on the ending.
 */
public class StoryTest
{
  /**
   * Read only by the test, for the instance field storyChoices.
   */
  static GameCanvas canvas;

  /** From the main menu to the story's character select (the tutorial done, right soft skips it). */
  static void toSelect() throws Exception
  {
    MenuTest.choose(0);
    GameHarness.waitForState(11, 20000);
    // Five frames are let pass in the tutorial before right soft skips it.
    GameHarness.frames(5);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitForState(7, 20000);
    assertEquals(0, GameCanvas.gameMode);
  }

  /**
   * Waits for the fight of a round to be on, then ends it by taking the loser's last hit points;
   * with decider the round is played as the second of a match the winner already leads.
   */
  static void endRound(boolean won, boolean decider) throws Exception
  {
    fight();
    // Hit points and wins are written only while rendering is held, after 150 ms to settle.
    GameCanvas.renderPaused = true;
    Thread.sleep(150);
    (won ? GameCanvas.playerTwo : GameCanvas.playerOne).hp = 0;
    // As a decider, the winner gets 1 win and both fighters 1 played round, so this win is the
    // second and ends the match.
    if (decider)
    {
      (won ? GameCanvas.playerOne : GameCanvas.playerTwo).wins = 1;
      GameCanvas.playerOne.roundsPlayed = GameCanvas.playerTwo.roundsPlayed = 1;
    }
    GameCanvas.renderPaused = false;
    // A roundPhase of 3 marks the round as over.
    GameHarness.waitFor("the round's end", () -> GameCanvas.playerOne.roundPhase == 3, 5000);
  }

  /** Waits until a round of the fight is on: banners over, both fighters free. */
  static void fight() throws Exception
  {
    GameHarness.waitFor("the fight", () -> GameCanvas.gameState == 11 && GameCanvas.playerTwo != null && GameCanvas.playerOne.roundPhase == 2
        && GameCanvas.playerTwo.roundPhase == 2 && !GameCanvas.showSpriteFlag, 30000);
  }

  /**
   * Presses key once per check until done holds, and fails after 15 seconds.
   */
  static void pressUntil(int key, String what, GameHarness.Condition done) throws Exception
  {
    GameHarness.waitFor(what, () -> {
      GameHarness.press(key);
      return done.holds();
    }, 15000);
  }

  /** Waits for the main menu with its items shown. */
  static void toMenu() throws Exception
  {
    GameHarness.waitForState(5, 20000);
    GameHarness.waitFor("the menu items", () -> GameHarness.readStatic("bannerDone"), 20000);
  }

  @Test
  public void aLostMatchEndsOnTheNoticeAndSixWonStagesOnTheEnding() throws Exception
  {
    canvas = GameHarness.startToMenu();
    MenuTest.canvas = canvas;
    GameCanvas.eventFlag = true;
    GameCanvas.fullVersion = true;

    toSelect();
    pressUntil(GameHarness.FIRE, "the pick", () -> GameCanvas.gameState != 7);
    endRound(false, true);
    GameHarness.waitForState(17, 20000);
    GameHarness.press('5');
    toMenu();

    toSelect();
    // These presses make a net two downs; the pick is checked below as character 2.
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.DOWN);
    pressUntil(GameHarness.FIRE, "the pick", () -> GameCanvas.gameState != 7);
    GameHarness.waitForState(11, 30000);
    assertEquals(2, GameCanvas.playerOne.characterId);
    int[] opponents = canvas.storyChoices;
    assertEquals(6, opponents.length);
    // The drawn order always ends on opponent 5.
    assertEquals(5, opponents[5]);
    for (int stage = 0; stage < 6; stage++)
    {
      fight();
      assertEquals(stage, GameCanvas.playerOne.stageIndex);
      assertEquals("stage " + stage, opponents[stage], GameCanvas.playerTwo.characterId);
      if (stage == 0)
      {
        endRound(true, false);
        GameHarness.waitFor("round 2", () -> GameCanvas.playerOne.roundPhase == 1, 20000);
        fight();
        assertEquals("one won round does not end the match", 0, GameCanvas.playerOne.stageIndex);
        assertEquals(opponents[0], GameCanvas.playerTwo.characterId);
      }
      // Stage 0 already has one round won, so its second win ends the match without the decider
      // setup; the later stages are won on the decider.
      endRound(true, stage > 0);
    }
    // State 23 is the ending, and it must still be shown five frames later.
    GameHarness.waitForState(23, 20000);
    GameHarness.frames(5);
    assertEquals(23, GameCanvas.gameState);
    GameHarness.press(GameHarness.LEFT_SOFT);
    toMenu();
  }
}
