import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startsToTheMainMenuAndCyclesItsItems() throws Exception
  {
    GameHarness.startToMenu();
  }
}
