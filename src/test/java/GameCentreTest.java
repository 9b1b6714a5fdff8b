/*
 * Menu item 3 asks a question at state 31: the right soft key goes back to the menu, and the left
 * soft key logs a request for the game-centre address and then notifyDestroyed, which ends the
 * MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameCentreTest
{
  @Test
  public void yesOpensTheGameCentreAndEndsTheGame() throws Exception
  {
    MenuTest.canvas = GameHarness.startToMenu();
    MenuTest.choose(3);
    GameHarness.waitForState(31, 2000);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    MenuTest.backToMenu();
    MenuTest.choose(3);
    GameHarness.waitForState(31, 2000);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("the URL request", () -> GameHarness.logged("http://localhost/gamecenter"), 3000);
    GameHarness.waitFor("the MIDlet's end", () -> GameHarness.logged("notifyDestroyed"), 3000);
  }
}
