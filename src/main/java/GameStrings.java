/*
 * Holds the game's fixed display text and one shared font as interface constants, which any
 * implementing class can name without qualification. Static fields initialize in the order
 * written, when the interface is first initialized. The array fields filled by the init methods
 * keep the arrays made at that point, since each method returns a new array on every call.
 * Single-page lists are one-dimensional arrays of lines, while HELP_PAGES and ABOUT_PAGES hold one
 * inner array of lines per page.
 */
import javax.microedition.lcdui.Font;

public interface GameStrings
{
  /**
   * Created once during interface initialization and shared by every user of the interface.
   */
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Nine entries; indices 0 and 1 hold empty strings, so only indices 2 to 8 carry text.
   */
  public static final String[] ROUND_TEXTS = initRoundTexts();
  /**
   * Six entries, the same count as FIGHTER_NAMES.
   */
  public static final String[] FIGHTER_PATHS = { "/Player_00", "/Player_01", "/Player_02", "/Player_03", "/Player_04", "/Player_05" };
  public static final String[] INFO_LINES = initEndingTexts();
  public static final String[] FIGHTER_NAMES = { "\u5510\u4f2f\u864e", "\u79cb\u9999", "\u534e\u6587", "\u534e\u6b66", "\u6b66\u72b6\u5143", "\u593a\u547d\u4e66\u751f" };
  /**
   * Four menu entries; the trailing comma in the initializer adds no element.
   */
  public static final String[] PAUSE_ITEMS = { "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u83dc\u5355", };
  public static final String[] DIFFICULTY_NAMES = initDifficultyNames();
  /**
   * Entries 0 and 1 are digit strings and entry 2 is not, so Integer.parseInt on entry 2 would
   * throw NumberFormatException.
   */
  public static final String[] TIME_LIMIT_NAMES = { "60", "99", "\u65e0\u9650" };
  public static final String[] TEACH_LINES = initTutorialTexts();
  /**
   * Six pages: page 0 is a single empty string, and pages 1 to 5 hold 9, 7, 7, 7 and 6 lines, with
   * the last two lines of page 1 empty.
   */
  public static final String[][] HELP_PAGES = initHelpTexts();
  /**
   * Two pages; the first has eight lines and the second is a single empty string.
   */
  public static final String[][] ABOUT_PAGES = {
    {"\u6e38\u620f\u540d\u79f0\uff1a", 
    "\u6b66\u72b6\u5143\u5927\u6218\u5510\u4f2f\u864e", 
    "\u53d1\u884c\u5546:\u6837\u4f8b\u516c\u53f8", 
    "\u63d0\u4f9b\u5546:\u793a\u4f8b\u5de5\u4f5c\u5ba4", 
    "\u5ba2\u670d\u7535\u8bdd\uff1a", 
    "010-55500000", 
    "\u5ba2\u670d\u90ae\u7bb1:", 
    "service@contact.example" }, 
    { "" } };
  public static final String[] LOCKED_MODE_LINES = { "\u6b64\u6a21\u5f0f\u5c1a\u672a\u5f00\u542f", "\u8bf7\u5148\u8fdb\u884c", "\u6545\u4e8b\u6a21\u5f0f" };
  /**
   * Twenty-four labels; the entries at indices 1, 2, 11, 17 and 19 are empty strings.
   */
  public static final String[] SOFTKEY_LABELS = {
    "\u9009\u62e9", "", "", "\u8fd4\u56de", "\u9009\u62e9", "\u8fd4\u56de", "\u8df3\u8fc7", 
    "\u4e0b\u4e00\u4e2a", "\u4fdd\u5b58", 
    "\u8fd4\u56de", "\u4e0b\u9875", "", "\u7ffb\u9875", "\u8fd4\u56de", 
    "\u786e\u5b9a", "\u8fd4\u56de", "\u8df3\u8fc7", "", 
    "\u653e\u5f03\u5b66\u4e60", "", 
    "\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de", 
    "\u514d\u8d39\u4e0b\u8f7d", "\u9000\u51fa" };
  /**
   * Five lines, held directly rather than built by an init method.
   */
  public static final String[] CUTSCENE_TEXTS = {
    "\u4ffa\uff0c\u66fe\u7ecf\u6709\u8fc7\u4e00\u6bb5\u7f8e\u597d\u7684\u7231\u60c5\u3002", 
    "\u76f4\u5230\u6709\u4e00\u5929 \u3002\u3002\u3002", 
    "\u4ece\u6b64\u4ffa\u6068\u4e0a\u4e86\u5c0f\u767d\u8138\u3002\u3002\u3002", 
    "\u89c1\u5230\u5c0f\u767d\u8138\uff0c\u4ffa\u603b\u63a7\u5236\u4e0d\u4f4f\u81ea\u5df1\uff01", 
    "\u5f88\u591a\u5c0f\u767d\u8138\u56e0\u6b64\u6765\u627e\u4ffa\u5355\u6311\uff0c\u76f4\u5230\u6709\u4e00\u5929\u4e00\u4e2a\u59d3\u5510\u7684\u5c0f\u767d\u8138\u3002\u3002\u3002" };



  /**
   * Builds a new nine-entry array on every call; ROUND_TEXTS keeps the one built at interface
   * initialization.
   */
  public static String[] initRoundTexts() {
    return new String[] { "", "", "\u7b2c\u4e00\u56de\u5408", "\u7b2c\u4e8c\u56de\u5408", "\u7b2c\u4e09\u56de\u5408", "\u5f00\u6218", "\u80dc\u5229", "\u5931\u8d25", "\u5e73\u5c40" };
  }

  /**
   * Returns a new three-entry array on each call. The INFO_LINES field keeps the array made at
   * interface initialization.
   */
  public static String[] initEndingTexts() {
    return new String[]
      { "\u606d\u559c\u60a8\u5df2\u901a\u5173!", "\u671f\u5f85\u60a8\u4e0b\u6b21\u5c55\u73b0", 
        "\u66f4\u9ad8\u8d85\u7684\u683c\u6597\u6280\u5de7" };
  }

  /**
   * Three entries, returned in a new array on each call; DIFFICULTY_NAMES keeps the array from
   * interface initialization.
   */
  public static String[] initDifficultyNames() {
    
    return new String[] { "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be" };
  }


  /**
   * Returns a new array of 19 lines on each call; TEACH_LINES keeps the array made at interface
   * initialization.
   */
  public static String[] initTutorialTexts() {
    return new String[]
      { "\u4e0b\u9762\u8fdb\u5165\u6559\u5b66\u6a21\u5f0f", "\u8bf7\u63094\u30016\u952e\u628a\u89d2", "\u8272\u79fb\u52a8\u5230\u7bad\u5934\u6807\u6ce8", "\u7684\u5730\u70b9\u3002", "\u8bf7\u8fde\u7eed\u63095\u952e\u53d1\u51fa", "\u8fde\u51fb\u3002", "\u8bf7\u63091\u952e\u30012\u952e\u6216", "3\u952e\u8d77\u8df3\u3002", "\u73b0\u5728\u63095\u952e\u53d1\u52a8\u7a7a", "\u73b0\u4e2d\u653b\u51fb\uff01", "\u8bf7\u63097\u952e\u53d1\u52a8\u8d85\u5fc5", "\u6740\u7b2c\u4e00\u5f0f", "\u8bf7\u6ce8\u610f\uff0c\u8d85\u5fc5\u6740\u6280", "\u53ea\u6709\u5728\u6c14\u69fd", "\u8fbe\u52301\u7ea7\u4ee5\u4e0a\u65f6\u624d", "\u80fd\u53d1\u52a8\u3002", "\u8bf7\u63099\u952e\u53d1\u52a8\u5fc5\u6740", "\u8bf7\u63098\u952e\u53d1\u52a8\u641e\u7b11\u5fc5\u6740\uff01", "\u606d\u559c\u901a\u8fc7\u6559\u5b66\uff01" 
    };
  }


  /**
   * Returns a new array of six pages on each call, in the same layout that HELP_PAGES stores.
   */
  public static String[][] initHelpTexts() {
    return new String[][]
      { { "" }, { 
      "\u8d85\u7ea7\u683c\u6597\u65e0\u5398\u5934\u6076", 
      "\u641e\u4e4b\u5510\u4f2f\u864e\u70b9\u79cb\u9999\u3002", 

      "\u5927\u5bb6\u719f\u6089\u7684\u5404\u660e\u661f", 
      "\u901a\u901a\u767b\u573a\u4e3a\u4f60\u641e\u7b11\u3002", 

      "\u6e38\u620f\u4e2d\u6211\u4eec\u7684\u76ee\u6807", "\u5c31\u662f\uff1a\u4ee5\u5404\u79cd\u65b9\u5f0f", 
      "\u63cd\u6241\u654c\u4eba\uff01", 
      "", "" }, 

      { "\u64cd\u4f5c\u65b9\u6cd5\uff1a", "4/6\u952e:\u5de6\u53f3\u79fb\u52a8", 
      "\u8fde\u6309\u4e24\u6b21\u4e3a\u51b2\u523a", "\u6025\u9000", "1/2/3\u952e\uff1a\u5206\u522b\u4e3a", 
      "\u5411\u5de6\u8df3\u3001\u5782\u76f4\u8df3\u548c", "\u5411\u53f3\u8df3" }, 

      { "7\u952e\uff1a\u8d85\u5fc5\u6740\u62801", "\u9700\u89811\u4e2a\u7b49\u7ea7\u7684\u6c14\u3002", 
      "9\u952e\uff1a\u8d85\u5fc5\u6740\u62802", "\u9700\u89811\u4e2a\u7b49\u7ea7\u7684\u6c14\u3002", 
      "8\u952e\uff1a\u6076\u641e\u8d85\u5fc5\u6740", "\u9700\u89811\u4e2a\u7b49\u7ea7\u7684\u6c14\u3002", 
      "\u65b9\u5411\u952e\u7684\u4e0a\u4e0b\u5de6\u53f3" }, 

      { "\u5206\u522b\u5bf9\u5e94\u6570\u5b57\u952e", "\u76842846\u3002", "\u5c0f\u63d0\u793a\uff1a", 
      "1.\u666e\u901a\u653b\u51fb\u524d2", "\u6bb5\u53ef\u4ee5\u8fde\u63a5\u5927\u90e8", 
      "\u5206\u8d85\u5fc5\u6740\u6280\u3002", "2.\u8d85\u5fc5\u6740\u6280\u4e00\u822c" }, 

      { "\u90fd\u6709\u660e\u663e\u7684\u4f18\u70b9\u548c", "\u7f3a\u70b9\u3002", 
      "3.\u653b\u5b88\u517c\u5907\u624d\u662f", "\u6700\u4f73\u7b56\u7565\u3002", 
      "\u6b64\u6e38\u620f\u65e0\u58f0\u97f3", "\u5de6/\u53f3\u8f6f\u952e\uff1a\u786e\u5b9a/\u8fd4\u56de" } 
      };
  }
}
