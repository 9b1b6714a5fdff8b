/*
 * Walks the tutorial (gameMode 9) step by step. The step helper waits for demoPhase and its text,
 * then the key that the step asks for advances demoPhase, while Fighter.action shows the move that
 * was done. At the end the story select opens and eventFlag is set. A second start can then be
 * skipped with right soft, and the flag survives a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The tutorial from the main menu: each step passes by doing what it asks; once done, it can be skipped. */
public class TutorialTest
{
  static GameCanvas canvas;

  /** Waits for a tutorial step to show its text (the player's input open again). */
  static void step(int phase, int frames) throws Exception
  {
    // A step counts as shown once its timer reaches the given frames and showSpriteFlag is off, so
    // keys are not pressed too early.
    GameHarness.waitFor("tutorial step " + phase, () -> GameCanvas.demoPhase == phase && canvas.demoTimer >= frames && !GameCanvas.showSpriteFlag, 20000);
  }

  @Test
  public void eachStepPassesByDoingWhatItAsksThenRightSoftSkipsItNextTime() throws Exception
  {
    canvas = GameHarness.startToMenu();
    MenuTest.canvas = canvas;
    assertFalse(GameCanvas.eventFlag);
    MenuTest.choose(0);
    GameHarness.waitForState(11, 20000);
    assertEquals(9, GameCanvas.gameMode);
    Fighter one = GameCanvas.playerOne;

    step(0, 50);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    // Right soft does nothing until the tutorial has been finished once.
    assertEquals("the first time there is no skipping", 11, GameCanvas.gameState);
    assertEquals(0, GameCanvas.demoPhase);
    // Right is held for the walk and released in finally, so a timed-out wait leaves no key down
    // for later steps.
    canvas.keyPressed(GameHarness.RIGHT);
    try
    {
      GameHarness.waitFor("the walk", () -> GameCanvas.demoPhase == 1, 10000);
    }
    finally
    {
      canvas.keyReleased(GameHarness.RIGHT);
    }
    // Walking right has moved the fighter past x 107.
    assertTrue(one.posX > 107);

    step(1, 20);
    StoryTest.pressUntil('5', "the chain", () -> GameCanvas.demoPhase == 2);
    assertEquals(1020, one.action);

    step(2, 30);
    GameHarness.press('2');
    // A teachStep of 1 marks the jump, whose action is 40 to 42, before the air attack.
    GameHarness.waitFor("the jump", () -> GameCanvas.teachStep == 1, 3000);
    assertTrue(one.action >= 40 && one.action <= 42);
    GameHarness.press('5');
    GameHarness.waitFor("the air attack", () -> GameCanvas.demoPhase == 3, 3000);
    assertEquals(1200, one.action);

    step(3, 50);
    GameHarness.press('7');
    GameHarness.waitFor("the 7 key", () -> GameCanvas.demoPhase == 4, 2000);
    assertEquals(4100, one.action);

    step(4, 150);
    GameHarness.press('9');
    GameHarness.waitFor("the 9 key", () -> GameCanvas.demoPhase == 5, 2000);
    assertEquals(4300, one.action);

    step(5, 80);
    GameHarness.press('8');
    GameHarness.waitFor("the 8 key", () -> GameCanvas.demoPhase == 6, 2000);
    assertEquals(4200, one.action);

    GameHarness.waitForState(7, 20000);
    assertEquals("the character select of story mode", 0, GameCanvas.gameMode);
    assertTrue(GameCanvas.eventFlag);

    StoryTest.pressUntil(GameHarness.RIGHT_SOFT, "back from the select", () -> GameCanvas.gameState != 7);
    StoryTest.toMenu();
    MenuTest.choose(0);
    GameHarness.waitForState(11, 20000);
    assertEquals(9, GameCanvas.gameMode);
    GameHarness.frames(5);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitForState(7, 20000);
    assertEquals(0, GameCanvas.gameMode);

    assertEquals("kept in the record store", true, GameHarness.get(GameHarness.restart(), "eventFlag"));
  }
}
