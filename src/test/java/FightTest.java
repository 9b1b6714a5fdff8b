/*
 * Exercises fighting on a live MIDlet: hits, guarding, super moves, round ends, the computer
 * opponent, stage limits and palette drawing. Expected numbers are read from the character's
 * characterTable rows through attack and halfWidth, so they follow the table's data rather than
 * fixed values. Every test after the first calls arrange, which freezes the frame loop, gives both
 * Fighters the same fresh values, lets the case adjust them and restarts the loop. The g and h
 * tests stand apart: they feed hand-built byte streams to SpriteSheet and read back one pixel from
 * an off-screen Image.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fight on one running MIDlet: the first test reaches a story-mode fight from the main menu as
 * the player does (the tests after it use that fight, in name order); the others set up a case with
 * the frame loop held, then play it through the real frame loop and keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest
{
  /**
   * Filled once by startGame; the fight the first test reaches stays live for the tests after it.
   */
  static GameCanvas canvas;

  @BeforeClass
  public static void startGame() throws Exception
  {
    canvas = GameHarness.startToMenu();
  }

  /**
   * Runs while the frame loop is held and after arrange's resets, so it may overwrite any of them,
   * for example timeLeft.
   */
  interface Setup
  {
    void apply(Fighter one, Fighter two);
  }

  /** Waits for the fight to be on, holds the frame loop, sets up a case and lets the loop go on. */
  static void arrange(Setup setup) throws Exception
  {
    // The 30 s limit also covers the wait for the next round when a case has just ended one.
    GameHarness.waitFor("the fight", () -> GameCanvas.gameState == 11 && GameCanvas.playerOne.roundPhase == 2 && !GameCanvas.showSpriteFlag, 30000);
    GameCanvas.renderPaused = true;
    // 150 ms is more than two 60 ms frames as GameHarness.frames counts them, so a frame already
    // under way finishes before any field is written.
    Thread.sleep(150);
    Fighter one = GameCanvas.playerOne;
    Fighter two = GameCanvas.playerTwo;
    // Each case starts from full time, no purchase level, 100 hp, no power, action 0 and posY 132
    // on both sides, so results such as 100 minus the damage hold.
    GameCanvas.timeLeft = 99;
    GameCanvas.purchaseLevel = 0;
    for (Fighter f : new Fighter[] { one, two })
    {
      f.hp = 100;
      f.power = 0;
      f.action = f.nextAction = 0;
      f.posY = 132;
      f.freezeTimer = 0;
    }
    // Computer level 0 keeps the opponent standing still (see the e test), so it does not upset
    // the case.
    two.options[9] = 0;
    setup.apply(one, two);
    GameCanvas.renderPaused = false;
    // Two frames let the loop take in the new values before the caller sends keys.
    GameHarness.frames(2);
  }

  /** The values row of a character's attack in characterTable. */
  static short[] attack(Fighter f, int action)
  {
    // The first row whose column 0 equals the action id is returned; the tests read column 1 as
    // the damage to the target, column 2 as the damage through a guard and column 3 as the power
    // gained.
    for (short[] row : GameCanvas.characterTable[f.characterId])
    {
      if (row[0] == action)
      {
        return row;
      }
    }
    throw new AssertionError("no row for " + action);
  }

  static int halfWidth(Fighter f)
  {
    // Row 0, column 1 of the character's table: the f test finds it to be the closest a fighter's
    // posX comes to a stage edge, and the two fighters' values added together give the least gap
    // between them.
    return GameCanvas.characterTable[f.characterId][0][1];
  }

  @Test
  public void aPlayerReachesAFightFromTheMenuSeesTheBannersAndLandsAHit() throws Exception
  {
    // With eventFlag set, choosing item 0 first opens a fight in gameMode 9, which the right soft
    // key leaves for the select screen at state 7.
    GameCanvas.eventFlag = true;
    // Item 0 is chosen by setting the index directly, without key steps.
    canvas.mainMenuIndex = 0;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitForState(11, 20000);
    assertEquals(9, GameCanvas.gameMode);
    GameHarness.frames(5);
    GameHarness.press(GameHarness.RIGHT_SOFT);
    GameHarness.waitForState(7, 20000);
    GameHarness.waitFor("the character", () -> {
      GameHarness.press(GameHarness.FIRE);
      return GameCanvas.gameState != 7;
    }, 10000);
    GameHarness.waitForState(11, 30000);
    assertEquals(0, GameCanvas.gameMode);
    // The round-1 banner (action 2 of status sprite 2) is up while the player is still in phase 1
    // and idle; then the fight banner (5) appears, and phase 2 follows on both sides.
    GameHarness.waitFor("round 1", () -> GameCanvas.skillPromptOpen && GameCanvas.statusSprites[2].actionId == 2, 5000);
    assertEquals(0, GameCanvas.playerOne.action);
    assertEquals(1, GameCanvas.playerOne.roundPhase);
    GameHarness.waitFor("fight", () -> GameCanvas.statusSprites[2].actionId == 5, 5000);
    GameHarness.waitFor("the fight", () -> GameCanvas.playerOne.roundPhase == 2 && GameCanvas.playerTwo.roundPhase == 2, 5000);
    assertFalse(GameCanvas.showSpriteFlag);
    // Here options[9] has not been reset, so it still holds the level set from difficulty, 25 for
    // each step plus 25: difficulty 1 gives 50.
    assertEquals(GameCanvas.difficulty * 25 + 25, GameCanvas.playerTwo.options[9]);
    Fighter one = GameCanvas.playerOne;
    Fighter two = GameCanvas.playerTwo;
    // Right is held through the whole wait so that the player walks in while 5 is pressed on every
    // pass; the finally releases it even after a timeout, so the later tests do not start with the
    // key down.
    canvas.keyPressed(GameHarness.RIGHT);
    try
    {
      GameHarness.waitFor("a hit", () -> {
        GameHarness.press('5');
        return two.hp < 100;
      }, 20000);
    }
    finally
    {
      canvas.keyReleased(GameHarness.RIGHT);
    }
    // A blow that lands gives power to both fighters.
    assertTrue(one.power > 0 && two.power > 0);
  }

  @Test
  public void bHitDoesItsDamageAndGivesPowerAndGuardingTakesLittle() throws Exception
  {
    arrange((a, b) -> {
      a.posX = 150;
      b.posX = 180;
    });
    Fighter one = GameCanvas.playerOne;
    Fighter two = GameCanvas.playerTwo;
    // The 30-pixel gap between posX 150 and 180 is close enough for the standing punch, action
    // 1000.
    short[] punch = attack(one, 1000);
    GameHarness.press('5');
    GameHarness.waitFor("the punch", () -> two.hp < 100, 2000);
    // For a row with damage d and power p, the target drops to 100 - d, goes into action 120 and
    // gains p / 2 while the attacker gains p; for example p = 30 gives 30 and 15.
    assertEquals(100 - punch[1], two.hp);
    assertEquals(120, two.action);
    assertEquals(punch[3], one.power);
    assertEquals(punch[3] / 2, two.power);
    assertEquals(1, one.comboCount);
    assertTrue(GameCanvas.shakeTimer > 0);
    assertTrue(one.hitSparkActive[0] + one.hitSparkActive[1] > 0);
    GameHarness.frames(8);
    // After eight frames the struck fighter has been pushed back past its start at 180.
    assertTrue(two.posX > 180);

    arrange((a, b) -> {
      a.posX = 150;
      b.posX = 180;
      b.action = b.nextAction = 1000;
      // The opponent is put mid-punch, and left is pressed inside the held setup so the key is
      // already down in the first frame; left points away from the opponent, and the guard shows
      // as action 110.
      canvas.keyPressed(GameHarness.LEFT);
    });
    try
    {
      GameHarness.waitFor("the guard", () -> one.action == 110, 2000);
    }
    finally
    {
      canvas.keyReleased(GameHarness.LEFT);
    }
    // A guarded punch costs column 2 of the row, not column 1, and adds nothing to the attacker's
    // combo.
    assertEquals(100 - attack(two, 1000)[2], one.hp);
    assertEquals(0, two.comboCount);
  }

  @Test
  public void cSuperMovesCostABarAndAreRefusedWithoutOneOrUnbought() throws Exception
  {
    Fighter one = GameCanvas.playerOne;
    Fighter two = GameCanvas.playerTwo;
    arrange((a, b) -> {
      a.posX = 100;
      b.posX = 260;
      // 999 is one short of a 1000-point bar, so both 7 and 9 are refused and power stays at 999.
      a.power = 999;
    });
    GameHarness.press('7');
    GameHarness.press('9');
    GameHarness.frames(3);
    assertEquals(0, one.action);
    assertEquals(999, one.power);

    arrange((a, b) -> {
      a.posX = 100;
      b.posX = 260;
      // With two bars, the fireball (action 4100) spends one and leaves 1000.
      a.power = 2000;
    });
    GameHarness.press('7');
    GameHarness.waitFor("the fireball", () -> one.projectileActive[0] + one.projectileActive[1] > 0, 3000);
    assertEquals(4100, one.action);
    assertEquals(1000, one.power);
    GameHarness.waitFor("the fireball hit", () -> two.hp < 100, 5000);
    assertEquals(100 - attack(one, 4100)[1], two.hp);

    arrange((a, b) -> {
      a.posX = 150;
      b.posX = 180;
      a.power = 1000;
    });
    // With specialBought false, key 8 does nothing even with a full bar.
    GameCanvas.specialBought = false;
    GameHarness.press('8');
    GameHarness.frames(3);
    assertEquals(0, one.action);
    assertEquals(1000, one.power);
    GameCanvas.specialBought = true;
    try
    {
      GameHarness.press('8');
      GameHarness.waitFor("the grab", () -> two.grabTimer > 0, 3000);
      assertEquals(4200, one.action);
      assertEquals(attack(one, 4200)[3], one.power);
      GameHarness.waitFor("the throw", () -> two.hp < 100, 5000);
      assertEquals(100 - attack(one, 4200)[1], two.hp);
    }
    finally
    {
      // Reset in the finally so the later tests see the move unbought even if a wait times out.
      GameCanvas.specialBought = false;
    }
  }

  @Test
  public void dKoAndTimeOverEndTheRoundWithWinLoseOrDraw() throws Exception
  {
    Fighter one = GameCanvas.playerOne;
    arrange((a, b) -> {
      a.posX = 150;
      b.posX = 180;
      // One hp left, so the first punch is a KO.
      b.hp = 1;
    });
    Fighter two = GameCanvas.playerTwo;
    // Read now so the checks below count only the rounds this test ends.
    int wins = one.wins;
    int rounds = one.roundsPlayed;
    GameHarness.press('5');
    GameHarness.waitFor("the KO", () -> one.roundPhase == 3, 2000);
    assertEquals(0, two.hp);
    assertEquals(3, two.roundPhase);
    // After a KO both fighters are in phase 3, both have one more round played, and the winner's
    // roundWon and normalWin are 1.
    assertEquals(1, one.roundWon);
    assertEquals(1, one.normalWin);
    assertEquals(wins + 1, one.wins);
    assertEquals(rounds + 1, one.roundsPlayed);
    assertEquals(rounds + 1, two.roundsPlayed);
    // Banner 6 shows while the winner takes action 180; the time-over loss and the draw below show
    // banners 7 and 8.
    GameHarness.waitFor("win", () -> GameCanvas.statusSprites[2].actionId == 6 && one.action == 180, 5000);

    arrange((a, b) -> {
      a.hp = 40;
      b.hp = 60;
      // Because the setup runs after arrange has set 99, the first frame after release finds time
      // over, and the lower hp, 40 against 60, loses.
      GameCanvas.timeLeft = 0;
    });
    // No wait is needed: arrange's two frames after release are enough for the time-over to end
    // the round.
    assertEquals(3, one.roundPhase);
    assertEquals(1, one.specialWin);
    assertEquals(0, one.roundWon);
    assertEquals(1, two.wins);
    GameHarness.waitFor("lose", () -> GameCanvas.statusSprites[2].actionId == 7 && two.action == 180, 5000);

    arrange((a, b) -> {
      a.hp = 50;
      b.hp = 50;
      GameCanvas.timeLeft = 0;
    });
    assertEquals(3, one.roundPhase);
    assertEquals(1, one.perfectWin);
    // Equal hp at time over, 50 and 50, adds a win to neither side, so each keeps the one it
    // already has, and the player takes action 170 rather than the winner's 180.
    assertEquals(1, one.wins);
    assertEquals(1, two.wins);
    GameHarness.waitFor("draw", () -> GameCanvas.statusSprites[2].actionId == 8 && one.action == 170, 5000);
  }

  @Test
  public void eComputerStandsStillAtLevelZeroAndComesToFightAbove() throws Exception
  {
    arrange((a, b) -> {
      a.posX = 100;
      b.posX = 240;
    });
    Fighter two = GameCanvas.playerTwo;
    // Over thirty frames at level 0 the opponent keeps its place and action 0; at level 75 it
    // comes in and attacks.
    GameHarness.frames(30);
    assertEquals(240, two.posX);
    assertEquals(0, two.action);
    two.options[9] = 75;
    GameHarness.waitFor("an attack", () -> two.action >= 1000 || GameCanvas.playerOne.hp < 100, 10000);
    // It has moved more than 40 pixels toward the player from 240.
    assertTrue(two.posX < 200);
  }

  @Test
  public void fFightersStayOnTheStageApartAndInView() throws Exception
  {
    Fighter one = GameCanvas.playerOne;
    arrange((a, b) -> {
      a.posX = 60;
      b.posX = 150;
    });
    Fighter two = GameCanvas.playerTwo;
    // Walking left from 60 stops with posX equal to the half width, at the left edge, and the view
    // offset stays at 0.
    GameHarness.hold(GameHarness.LEFT, 30);
    assertEquals(halfWidth(one), one.posX);
    assertEquals(0, GameCanvas.offsetX);

    arrange((a, b) -> {
      a.posX = 300;
      b.posX = 479;
    });
    // Walking right pushes the opponent to 480 minus its half width, keeps the pair exactly two
    // half widths apart, and scrolls the view to its limit of 208 - 480 = -272.
    GameHarness.hold(GameHarness.RIGHT, 50);
    assertEquals(480 - halfWidth(two), two.posX);
    assertEquals(two.posX - halfWidth(one) - halfWidth(two), one.posX);
    assertEquals(208 - 480, GameCanvas.offsetX);

    arrange((a, b) -> {
      a.posX = 220;
      b.posX = 380;
    });
    GameHarness.hold(GameHarness.LEFT, 20);
    // Walking left away from an opponent at 380 stops once they are 176 apart, and with offsetX
    // added both fighters stay within 0 to 208.
    assertEquals(two.posX - 176, one.posX);
    assertTrue(one.posX + GameCanvas.offsetX >= 0 && two.posX + GameCanvas.offsetX <= 208);
  }

  /*
   * The fighters' palette sheets (SpriteSheet), read as the game reads its files and drawn as the
   * fight draws them. Each sheet holds one 48x48 frame (more than the 2048 pixels of the buffer
   * that the game's own drawing shares) of colour index 1.
   */
  static final int RED = 0xFF00, GREEN = 0xF0F0, BLUE = 0xF00F, MAGENTA = 0xFF0F, WHITE = 0xFFFF;

  /** Flags 0x80000 (a size table) and 4-bit runs of 16 pixels; palettes in ARGB4444. */
  static byte[] sheetBytes(int[]... palettes) throws IOException
  {
    // Written in the order readFrom takes it: the flags, a byte 4, an int 144, the palette count
    // and length, each palette's colours as shorts, 144 pixel bytes of 0xF1, then a one-entry size
    // table of 48, 48 and 144; 144 runs of 16 pixels cover 48 * 48 = 2304 pixels.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0x80000);
    out.write(4);
    out.writeInt(144);
    out.write(palettes.length);
    // Only the first palette's length is written, so every palette passed must be the same length.
    out.write(palettes[0].length);
    for (int[] palette : palettes)
    {
      for (int colour : palette)
      {
        out.writeShort(colour);
      }
    }
    for (int i = 0; i < 144; i++)
    {
      out.write(0xF1);
    }
    out.writeShort(1);
    out.write(48);
    out.write(48);
    out.write(144);
    return bytes.toByteArray();
  }

  static SpriteSheet sheet(int[]... palettes) throws IOException
  {
    SpriteSheet sheet = new SpriteSheet();
    sheet.readFrom(new DataInputStream(new ByteArrayInputStream(sheetBytes(palettes))));
    return sheet;
  }

  /** Draws frame 0 over white and returns the colour at (5, 5). */
  static int drawn(SpriteSheet sheet, int variant)
  {
    // A mutable MIDP image starts all white, which is the background the transparent cases show
    // through.
    Image target = Image.createImage(48, 48);
    sheet.drawFrameWithVariant(target.getGraphics(), 0, 0, 0, 0, variant);
    int[] pixel = new int[1];
    // Reads one ARGB pixel at (5, 5); the fallback case depends on this point, since it expects
    // the fallback entry at 5 * 48 + 5.
    target.getRGB(pixel, 0, 1, 5, 5, 1, 1);
    return pixel[0];
  }

  @Test
  public void gASheetBuiltUpFrontDrawsInAnotherPaletteAndReadsAStreamThatGivesLittleAtATime() throws Exception
  {
    // The two palettes agree at index 0 and differ at index 1, which the frame uses, so the drawn
    // colour shows which palette is selected: ARGB4444 0xFF00 comes out as 0xFFFF0000 and 0xF0F0
    // as 0xFF00FF00.
    SpriteSheet sheet = sheet(new int[] { BLUE, RED }, new int[] { BLUE, GREEN });
    sheet.selectPalette(0, 0);
    assertEquals(0xFFFF0000, drawn(sheet, 0));
    sheet.selectPalette(1);
    assertEquals(0xFF00FF00, drawn(sheet, 0));

    SpriteSheet trickled = new SpriteSheet();
    // The filter returns at most 10 bytes from each read, so the check passes only if readFrom
    // gathers every part across many short reads.
    trickled.readFrom(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(sheetBytes(new int[] { BLUE, RED })))
    {
      public int read(byte[] buffer, int offset, int length) throws IOException
      {
        return super.read(buffer, offset, Math.min(length, 10));
      }
    }));
    trickled.selectPalette(0, 60);
    assertEquals(0xFFFF0000, drawn(trickled, 0));
  }

  @Test
  public void hTheShadowShadeLeavesTheMagentaKeyTransparentAndFallbackPixelsFillTheirOwnPlace() throws Exception
  {
    // Variant 5 draws the shadow: a magenta entry is left out so the white beneath shows, while a
    // red entry under the same variant changes the pixel.
    SpriteSheet shadow = sheet(new int[] { BLUE, MAGENTA });
    shadow.selectPalette(0, 60);
    assertEquals(0xFFFFFFFF, drawn(shadow, 5));
    SpriteSheet shaded = sheet(new int[] { BLUE, RED });
    shaded.selectPalette(0, 60);
    assertNotEquals(0xFFFFFFFF, drawn(shaded, 5));

    // With fallbackPixels set, the white palette entry is not drawn as white; the pixel at (5, 5)
    // takes fallback entry 245 instead.
    SpriteSheet backed = sheet(new int[] { BLUE, WHITE });
    backed.fallbackPixels = new int[48 * 48];
    for (int i = 0; i < backed.fallbackPixels.length; i++)
    {
      // Opaque, with the array index as its colour, so the drawn colour shows which entry was
      // used.
      backed.fallbackPixels[i] = 0xFF000000 | i;
    }
    backed.selectPalette(0, 0);
    assertEquals(0xFF000000 | 5 * 48 + 5, drawn(backed, 0));
  }
}
