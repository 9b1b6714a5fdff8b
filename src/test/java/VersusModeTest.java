/*
 * Plays mode 2 with both fighters picked in turn on one select screen, then a best of three. The
 * first round is won. In the second, the 8-key purchase opens from the fight (state 37, then 27);
 * its send fails and the game returns to the pause menu, and the round is then lost. The third
 * round is won.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Mode 2 (menu item 2, behind the purchase): both fighters picked, best of three; in the fight the
 * unpaid 8-key move opens its purchase, whose SMS the stand-in refuses.
 */
public class VersusModeTest
{
  @Test
  public void bothFightersArePickedAndTwoWinsOfThreeEndTheMatchAndThe8KeyPurchaseFails() throws Exception
  {
    GameCanvas canvas = GameHarness.startToMenu();
    MenuTest.canvas = canvas;
    GameCanvas.fullVersion = true;
    MenuTest.choose(2);
    GameHarness.waitForState(7, 20000);
    // Input waits for statusTickCount to be non-negative and for the second fighter's sprite to
    // finish, and it waits again before the second pick.
    GameHarness.waitFor("the select screen", () -> canvas.statusTickCount >= 0 && GameCanvas.characterSprites[1].finished, 10000);
    GameHarness.press(GameHarness.DOWN);
    // stepCounter holds the select cursor.
    GameHarness.waitFor("the second fighter", () -> GameCanvas.stepCounter == 1, 3000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the first pick", () -> canvas.characterPicked, 3000);
    // After the first pick, the select screen stays open for the second pick.
    assertEquals("the second pick is still to come", 7, GameCanvas.gameState);
    assertEquals(1, GameCanvas.chosenPlayers[0]);
    GameHarness.waitFor("the second pick", () -> canvas.statusTickCount >= 0, 5000);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.UP);
    GameHarness.waitFor("the fourth fighter", () -> GameCanvas.stepCounter == 3, 3000);
    GameHarness.press(GameHarness.FIRE);

    StoryTest.fight();
    assertEquals(2, GameCanvas.gameMode);
    assertEquals(1, GameCanvas.playerOne.characterId);
    assertEquals(3, GameCanvas.playerTwo.characterId);
    StoryTest.endRound(true, false);

    StoryTest.fight();
    assertFalse(GameCanvas.specialBought);
    GameHarness.press('8');
    // While unbought, the 8 key leads to state 37, whose left soft opens purchase type 2.
    GameHarness.waitForState(37, 3000);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitForState(27, 3000);
    assertEquals(2, GameCanvas.purchaseType);
    assertEquals(0, GameCanvas.smsStep);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("sending failed", () -> GameCanvas.smsStep == 5, 15000);
    assertEquals(27, GameCanvas.gameState);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(16, 3000);
    assertFalse(GameCanvas.specialBought);
    assertEquals(0, GameCanvas.smsStep);
    // Right soft resumes the fight only once the first button sprite has finished.
    GameHarness.waitFor("the pause menu", () -> GameCanvas.buttonSprites[0].finished, 5000);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitForState(11, 3000);
    StoryTest.endRound(false, false);

    StoryTest.fight();
    assertEquals(1, GameCanvas.playerOne.wins);
    assertEquals(1, GameCanvas.playerTwo.wins);
    StoryTest.endRound(true, false);
    // Two wins in three rounds end the match in state 3.
    GameHarness.waitForState(3, 20000);
    assertEquals(3, GameCanvas.playerOne.roundsPlayed);
    assertEquals(2, GameCanvas.playerOne.wins);
    MenuTest.backToMenu();
  }
}
