/** Loads the three fight tables. (Skeleton: the fight is written under its own issue.) */
public final class DataLoader
{
  static short[][] loadIndex(String path) { return null; }

  static short[][][] loadTriggers(String path) { return null; }

  static short[][][] loadCommonData(String path) { return null; }
}
