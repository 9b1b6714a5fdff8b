/*
 * Plays animation sequences from the static tables, shared by every sprite and indexed by
 * animation id, while each instance keeps its sequence, step and step timer. update moves a step
 * on by its delay and marks finished; it loops only when asked. draw picks the current step's
 * frame and offset, and drawParts builds that frame from modules, asking the SpriteSheet to draw
 * each part. Parts are mirrored when flipped, and the Graphics clip is put back afterwards.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of /anim.bin over a SpriteSheet. The tables are filled by
 * GameCanvas.readAnimation and indexed by animation id:
 * - moduleData: 5 bytes a module: sheet frame (unsigned short), x and y offset, flags (1 = mirrored).
 * - frameOffsets/frameData: 4 bytes a frame part: module, x and y offset, flags (1 = mirrored).
 * - frameBoxes (fighters only): 12 bytes a frame: body box, attack box (x, y, width, height each,
 *   x and y signed and relative to the feet, facing right) and 4 bytes of frame information.
 * - sequenceOffsets/sequenceFrames/sequenceDelays/sequencePositions: a sequence is a list of
 *   steps, each a frame, how many updates it lasts and an x, y offset.
 */
public final class Sprite
{
  static byte[][] moduleData;
  static byte[][] frameData;
  static byte[][] frameBoxes;
  static short[][] frameOffsets;
  static short[][] sequenceOffsets;
  static byte[][] sequenceFrames;
  static byte[][] sequenceDelays;
  static byte[][] sequencePositions;

  final int animId;
  final SpriteSheet sheet;
  final boolean loop;
  int actionId;
  int frameIndex;
  int frameTime;
  boolean finished;
  int posX;
  int posY;
  int clipX;
  int clipY;
  /**
   * A negative width means no clip rectangle.
   */
  int clipWidth = -1;
  int clipHeight;

  /** With loop the sequence starts again after its last step, else it stays there. */
  public Sprite(int x, int y, int animId, int sequence, SpriteSheet sheet, boolean loop)
  {
    this.animId = animId;
    this.sheet = sheet;
    this.loop = loop;
    posX = x;
    posY = y;
    setAction(sequence);
  }

  public final void setAction(int sequence)
  {
    actionId = sequence;
    frameIndex = 0;
    frameTime = 0;
    finished = false;
  }

  public final void setPosition(int x, int y)
  {
    posX = x;
    posY = y;
  }

  /** The number of steps of the current sequence. */
  final int sequenceLength()
  {
    // Sequence s owns the steps from offsets[s] to offsets[s + 1], so the offsets table has one
    // more entry than there are sequences.
    return sequenceOffsets[animId][actionId + 1] - sequenceOffsets[animId][actionId];
  }

  /** The frame shown now, or -1 without a sequence. */
  final int currentFrame()
  {
    if (actionId < 0)
    {
      return -1;
    }
    return sequenceFrames[animId][sequenceOffsets[animId][actionId] + frameIndex] & 0xFF;
  }

  /** Moves one update on; finished turns true when the last step has had its time. */
  public final void update()
  {
    if (actionId < 0)
    {
      return;
    }
    int step = sequenceOffsets[animId][actionId] + frameIndex;
    // Delays are unsigned. A delay of 3 holds a step for three updates, and a delay of 0 or 1
    // moves on every update.
    if (++frameTime < (sequenceDelays[animId][step] & 0xFF))
    {
      return;
    }
    frameTime = 0;
    if (frameIndex + 1 < sequenceLength())
    {
      frameIndex++;
      return;
    }
    // finished stays true until setAction. A sequence that does not loop stays on its last step.
    finished = true;
    if (loop)
    {
      frameIndex = 0;
    }
  }

  /** Draws the current step at the position plus its offset; overlay draws it lightened. */
  public final void draw(Graphics g, boolean overlay, boolean flip)
  {
    if (actionId < 0)
    {
      return;
    }
    // Positions hold x, y pairs, two bytes per step. The x offset is mirrored when flipped.
    int step = (sequenceOffsets[animId][actionId] + frameIndex) * 2;
    int dx = sequencePositions[animId][step];
    drawParts(g, posX + (flip ? -dx : dx), posY + sequencePositions[animId][step + 1], currentFrame(), flip, overlay ? 2 : 0);
  }

  public final void drawFrame(Graphics g, int x, int y, int frame)
  {
    drawParts(g, x, y, frame, false, 0);
  }

  public final void drawShadow(Graphics g, int x, int y, int frame, boolean flip, int variant)
  {
    drawParts(g, x, y, frame, flip, variant);
  }

  /** Limits what later calls draw to this rectangle of the screen. */
  public final void setClip(int x, int y, int width, int height)
  {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
  }

  private final void drawParts(Graphics g, int x, int y, int frame, boolean flip, int variant)
  {
    // Frame f's parts lie between frameOffsets f and f + 1, hence the bound on frame + 1. Nothing
    // is drawn while the sheet has no palettes.
    if (frame < 0 || frame + 1 >= frameOffsets[animId].length || sheet.palettes == null)
    {
      return;
    }
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    if (clipWidth >= 0)
    {
      // clipRect narrows the existing clip, which is restored after the loop so later drawing is
      // unaffected.
      g.clipRect(clipX, clipY, clipWidth, clipHeight);
    }
    byte[] parts = frameData[animId];
    byte[] modules = moduleData[animId];
    for (int i = frameOffsets[animId][frame]; i < frameOffsets[animId][frame + 1]; i += 4)
    {
      // Five bytes per module. The sheet frame is the first two bytes as a big-endian unsigned
      // short.
      int module = (parts[i] & 0xFF) * 5;
      int image = (modules[module] & 0xFF) << 8 | modules[module + 1] & 0xFF;
      int dx = parts[i + 1] + modules[module + 2];
      // Part and module mirror flags are combined by XOR, so mirroring both cancels out.
      int mirrored = (parts[i + 3] ^ modules[module + 4]) & 1;
      if (image >= sheet.frameCount)
      {
        continue;
      }
      sheet.decodeFrameSize(image);
      if (flip)
      {
        // Flipping negates the offset and subtracts the part's width: offset 10 with width 16
        // becomes -26.
        dx = -dx - sheet.frameWidth;
        mirrored ^= 1;
      }
      sheet.drawFrameWithVariant(g, image, x + dx, y + parts[i + 2] + modules[module + 3], mirrored == 1 ? 2 : 0, variant);
    }
    g.setClip(cx, cy, cw, ch);
  }
}
