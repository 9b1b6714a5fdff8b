/*
 * Reads the binary fight tables from the jar's resources into nested short arrays. loadIndex reads
 * one list of rows, while loadTriggers and loadCommonData read a counted series of such lists
 * through readLists; both read each list with readRows. Every loader opens its stream, reads
 * big-endian shorts through DataInputStream and closes the stream in finally. A read failure
 * prints the stack trace and returns an empty array, so callers get zero rows instead of an
 * exception.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the three fight tables that the fighters read (tools/fight_resources.py writes them). All
 * numbers are big-endian shorts; a row is its length followed by that many values, a list of rows is
 * its row count followed by the rows.
 *
 * /CommondefIndex.bin (GameCanvas.commandTable, short[row][value]): the commands, one list of rows in
 * priority order (the first row that fits wins). A row is
 *   input, action, power cost, flags (1 = only when GameCanvas.specialBought),
 *   earliest, latest (how long the current action must have lasted, in frames: the chain windows),
 *   then the actions it may start from.
 * Inputs are Fighter.NONE..SUPER_8 (0 nothing held, 1 forward, 2 back, 3 forward twice, 4 back twice,
 * 5/6/7 jump left/up/right, 8 attack, 9 the 7 key, 10 the 9 key, 11 the 8 key).
 *
 * /Commontrigger.bin (GameCanvas.animTable, short[action][row][value]): a count of actions, each a
 * list of rows: first the header
 *   action, sequence (of the fighter's animation, ids 31-36), next action (-1: the sequence repeats;
 *   for an action flagged AIR: the action on landing), flags (Fighter.AIR..ATTACKING),
 * then its timed triggers
 *   time (the action's actionTime), event (Fighter.MOVE..BRANCH), a, b.
 *
 * /Commondata.bin (GameCanvas.characterTable, short[character][row][value]): a count of characters,
 * each a list of rows: first the body values
 *   gravity, half width, juggle limit (hits taken before an airborne fighter can no longer be hit),
 *   the computer's reach, the super flash's red, green and blue,
 * then one row per attack
 *   action, damage, guarded damage, power gained, knock-back speed, launch speed, hit pause,
 *   and for a move that grabs: frames held, held x (forward) and y offset.
 */
public final class DataLoader
{
  static short[][] loadIndex(String path)
  {
    DataInputStream stream = open(path);
    try
    {
      return readRows(stream);
    }
    catch (IOException exception)
    {
      // Rows read before the failure are dropped, and the caller sees an empty table.
      exception.printStackTrace();
      return new short[0][];
    }
    finally
    {
      close(stream);
    }
  }

  static short[][][] loadTriggers(String path)
  {
    return readLists(path);
  }

  static short[][][] loadCommonData(String path)
  {
    return readLists(path);
  }

  private static final short[][][] readLists(String path)
  {
    DataInputStream stream = open(path);
    try
    {
      // The leading short is the list count, so a file starting with 3 yields three lists, each
      // read in turn by readRows.
      short[][][] lists = new short[stream.readShort()][][];
      for (int i = 0; i < lists.length; i++)
      {
        lists[i] = readRows(stream);
      }
      return lists;
    }
    catch (IOException exception)
    {
      // Lists read before the failure are dropped, and the whole table comes back empty.
      exception.printStackTrace();
      return new short[0][][];
    }
    finally
    {
      close(stream);
    }
  }

  private static final short[][] readRows(DataInputStream stream) throws IOException
  {
    // Each row is its own length followed by its values, so rows can differ in length. For
    // example, the shorts 2, 1, 7, 3, 4, 5, 6 give the rows {7} and {4, 5, 6}.
    short[][] rows = new short[stream.readShort()][];
    for (int i = 0; i < rows.length; i++)
    {
      rows[i] = new short[stream.readShort()];
      for (int j = 0; j < rows[i].length; j++)
      {
        rows[i][j] = stream.readShort();
      }
    }
    return rows;
  }

  private static final DataInputStream open(String path)
  {
    InputStream in = DataLoader.class.getResourceAsStream(path);
    return new DataInputStream(in);
  }

  private static final void close(DataInputStream stream)
  {
    try
    {
      stream.close();
    }
    catch (IOException exception)
    {
      // nothing to do
    }
  }
}
