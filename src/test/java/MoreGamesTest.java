/*
 * Menu item 7 opens state 20, where up then fire leads to a list of titles at state 33. Right
 * steps selectedTitle through its two entries and wraps back to 0. The left soft key opens the
 * chosen title: a request for its address is logged, then notifyDestroyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest
{
  @Test
  public void endingShowsTheListWhoseLeftSoftKeyOpensTheChosenTitle() throws Exception
  {
    GameCanvas canvas = GameHarness.startToMenu();
    MenuTest.canvas = canvas;
    MenuTest.choose(7);
    GameHarness.waitForState(20, 2000);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(33, 3000);
    assertEquals(0, GameCanvas.selectedTitle);
    GameHarness.press(GameHarness.RIGHT);
    assertEquals(1, GameCanvas.selectedTitle);
    GameHarness.press(GameHarness.RIGHT);
    assertEquals("the list wraps", 0, GameCanvas.selectedTitle);
    GameHarness.press(GameHarness.LEFT);
    GameHarness.press(GameHarness.LEFT_SOFT);
    GameHarness.waitFor("the URL request", () -> GameHarness.logged("http://localhost/game2"), 3000);
    GameHarness.waitFor("the MIDlet's end", () -> GameHarness.logged("notifyDestroyed"), 3000);
  }
}
