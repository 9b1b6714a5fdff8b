/*
 * Plays story mode unpaid through two rounds to the third, where the overlay stops the fight. The
 * shared stoppedThenPurchase helper checks the stop and opens the purchase screen (state 27). The
 * purchase is first left with right soft for the pause menu and the fight is resumed, which stops
 * it again. The purchase is then sent; the send fails and the screen is closed, leaving
 * fullVersion false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The trial in story mode: from the third round on, while unpaid, the fight stops behind the
 * overlay and any key opens the purchase screen; the SMS cannot be sent, so the game stays unpaid.
 */
public class TrialTest
{
  static GameCanvas canvas;

  /** Waits for the overlay to stop the fight, checks the clock stands still and opens the purchase. */
  static void stoppedThenPurchase() throws Exception
  {
    StoryTest.fight();
    GameHarness.waitFor("the overlay", () -> GameCanvas.overlayActive && GameCanvas.gameState == 11, 20000);
    // Thirty frames must pass with timeLeft unchanged while the state stays 11.
    int time = GameCanvas.timeLeft;
    GameHarness.frames(30);
    assertEquals("the clock stands still", time, GameCanvas.timeLeft);
    assertEquals(11, GameCanvas.gameState);
    GameHarness.press('5');
    GameHarness.waitForState(27, 2000);
    assertEquals(0, GameCanvas.smsStep);
    assertEquals(1, GameCanvas.purchaseType);
  }

  @Test
  public void fromTheThirdRoundTheFightStopsForThePurchaseWhoseSmsFails() throws Exception
  {
    canvas = GameHarness.startToMenu();
    MenuTest.canvas = canvas;
    GameCanvas.eventFlag = true;
    StoryTest.toSelect();
    StoryTest.pressUntil(GameHarness.FIRE, "the pick", () -> GameCanvas.gameState != 7);
    StoryTest.endRound(true, false);
    // One round won and one lost set purchaseLevel to 2, and the next round makes it 3.
    StoryTest.endRound(false, false);
    assertEquals(2, GameCanvas.purchaseLevel);

    GameHarness.waitFor("round 3", () -> GameCanvas.purchaseLevel == 3, 20000);
    stoppedThenPurchase();
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitForState(16, 2000);

    GameHarness.waitFor("the pause menu", () -> {
      GameHarness.press(GameHarness.FIRE);
      return GameCanvas.gameState == 11;
    }, 10000);
    stoppedThenPurchase();
    GameHarness.press(GameHarness.LEFT_SOFT);
    // An smsStep of 5 marks a failed send. The screen stays on state 27 until '5' closes it and
    // resets smsStep.
    GameHarness.waitFor("sending failed", () -> GameCanvas.smsStep == 5, 5000);
    assertEquals(27, GameCanvas.gameState);
    assertFalse(GameCanvas.fullVersion);
    GameHarness.press('5');
    GameHarness.waitForState(16, 2000);
    assertEquals(0, GameCanvas.smsStep);
    assertFalse(GameCanvas.fullVersion);
  }
}
