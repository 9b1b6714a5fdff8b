/*
 * Changes difficulty and time limit on the settings screen (state 15) and keeps them with left
 * soft. It then changes them again and drops those changes with right soft, and checks that only
 * the kept pair survives a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest
{
  @Test
  public void keptSettingsSurviveARestartAndDroppedOnesAreUndone() throws Exception
  {
    GameCanvas canvas = GameHarness.startToMenu();
    assertEquals(1, GameCanvas.difficulty);
    assertEquals(0, GameCanvas.timeLimitIndex);
    MenuTest.canvas = canvas;
    MenuTest.choose(4);
    GameHarness.waitForState(15, 2000);
    GameHarness.press(GameHarness.RIGHT);
    assertEquals(2, GameCanvas.difficulty);
    GameHarness.press(GameHarness.RIGHT);
    // Difficulty runs from 0 to 2: from the default 1, two presses of right give 2 and then 0.
    assertEquals("difficulty wraps", 0, GameCanvas.difficulty);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.LEFT);
    // Left from index 0 wraps to 2.
    assertEquals("time limit wraps", 2, GameCanvas.timeLimitIndex);
    GameHarness.press(GameHarness.LEFT_SOFT);
    MenuTest.backToMenu();

    MenuTest.choose(4);
    GameHarness.waitForState(15, 2000);
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.RIGHT);
    assertEquals(1, GameCanvas.difficulty);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    MenuTest.backToMenu();
    // Right soft brings back the values kept before this visit.
    assertEquals("dropped", 0, GameCanvas.difficulty);
    assertEquals("dropped", 2, GameCanvas.timeLimitIndex);

    Class<?> restarted = GameHarness.restart();
    assertEquals(0, GameHarness.get(restarted, "difficulty"));
    assertEquals(2, GameHarness.get(restarted, "timeLimitIndex"));
  }
}
