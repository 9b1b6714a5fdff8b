/** One fighter of a battle. (Skeleton: the fight is written under its own issue.) */
public final class Fighter
{
  int characterId;
  Fighter opponent;
  Sprite bodySprite;
  int facing = 1;
  int controller;
  int posX;
  int posY;
  int hp = 100;
  int maxHp = 100;
  int power;
  int maxPower = 3000;
  int powerPerBar = 1000;
  int comboCount;
  int wins;
  int roundsPlayed;
  int roundWon;
  int normalWin;
  int specialWin;
  int perfectWin;
  int action;
  int nextAction;
  int actionTime;
  int actionDelay;
  int stunTimer;
  int freezeTimer;
  int holdTimer;
  int grabTimer;
  int grabOffsetX;
  int grabOffsetY;
  int layer;
  int attackType;
  int hitCount;
  int drawnEffects;
  int roundPhase;
  int stageIndex;
  int[] options = new int[48];
  int[] frameInfo = new int[4];
  int[] hitSparkActive = new int[4];
  int[] hitSparkTime = new int[4];
  int[] hitSparkPos = new int[8];
  boolean[] hitSparkFlip = new boolean[4];
  Sprite[] hitSparkSprites = new Sprite[4];
  int[] dustActive = new int[4];
  int[] dustTime = new int[4];
  int[] dustPos = new int[8];
  boolean[] dustFlip = new boolean[4];
  Sprite[] dustSprites = new Sprite[4];
  int[] projectileActive = new int[4];
  int[] projectileTime = new int[4];
  int[] projectilePos = new int[8];
  int[] projectileVelocity = new int[8];
  int[] projectileAccel = new int[8];
  int[] projectileDelay = new int[4];
  int[] projectileNextAction = new int[4];
  int[] projectileHold = new int[4];
  int[] projectileLayer = new int[4];
  boolean[] projectileFlip = new boolean[4];
  Sprite[] projectileSprites = new Sprite[4];
  Fighter[] projectileTargets = new Fighter[4];
  byte[][] projectileBoxes = new byte[4][];
  int[] attachedActive = new int[2];
  int[] attachedTime = new int[2];
  int[] attachedPos = new int[4];
  int[] attachedVelocity = new int[4];
  int[] attachedAccel = new int[4];
  int[] attachedOffset = new int[4];
  int[] attachedAnchor = new int[2];
  int[] attachedMode = new int[2];
  int[] attachedLife = new int[2];
  int[] attachedLayer = new int[2];
  boolean[] attachedFlip = new boolean[2];
  int[] attachedDir = new int[2];
  int[] attachedIgnoreFreeze = new int[2];
  int[] attachedCancel = new int[2];
  Sprite[] attachedSprites = new Sprite[2];

  public Fighter(int characterId)
  {
    this.characterId = characterId;
  }

  public final void loadSprites(String path) { }

  public final void updateControl() { }

  public final void updateContact() { }

  public final void updateAction() { }

  public final void updateMotion() { }

  public final void followAnchor(Fighter fighter, int[] pos, int anchor, int offsetX, int offsetY, int index)
  {
    pos[index] = fighter.posX + offsetX * fighter.facing;
    pos[index + 1] = fighter.posY + offsetY;
  }
}
