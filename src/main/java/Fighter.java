/*
 * Runs one fighter through a battle: it turns input into actions, moves the current action through
 * its timed triggers and animation steps, applies speed, gravity and stage limits, and resolves
 * hits against the opponent. The current action's rows from GameCanvas.animTable are kept in
 * entry. begin is the one place that switches action; it resets the clock, the hit record and the
 * speeds, then calls showFrame so the boxes strike reads always belong to the action. The two
 * fighters share state through their opponent links and GameCanvas statics (freeze, shake, flash,
 * camera). Effects live in fixed slot arrays: each takes the first free slot and is dropped when
 * all are full.
 */
import javax.microedition.lcdui.Display;

/**
 * One fighter of a battle. GameCanvas calls, each frame of the fight, updateControl on both (input:
 * the player's keys or the computer's choice, turned into an action through
 * GameCanvas.commandTable), updateContact on playerOne (the round's end and the hits both ways),
 * then updateAction (the action's clock, its timed triggers from GameCanvas.animTable and its frame)
 * and updateMotion (speed, gravity, the stage and the camera) on each, and it draws bodySprite and
 * the effects this fighter starts.
 *
 * Actions and the sequences of the fighters' animations (ids 31-36) that animTable gives them:
 *   0 stance (sequence 0), 1 walk forward (1), 2 walk back (2), 10 dash (3), 11 step back (4),
 *   40/41/42 jump left/up/right (5), 110 guard (6), 120 hit (7), 130 fall (8), 140 down (9),
 *   160 held (10), 170 draw (11), 180 win (12), 190 round start (13), 1000/1010/1020 the 5-key chain
 *   (14-16), 1200 air attack (17), 4100 fireball, the 7 key (18), 4200 grab and throw, the 8 key
 *   (19), 4300 rush, the 9 key (20).
 * A frame's 12 bytes in Sprite.frameBoxes: body box and attack box (x, y, width, height from the
 * feet, facing right; width 0 = none), then frameInfo: [0] the attack box's hit number (1 and up: it
 * hits once per number and action), [1] 216, 220 or 224 a hold frame (the opponent stands still
 * while it shows, at most frameInfo[1] - 200 frames: holdTimer), [2] 1 = the attack box grabs,
 * [3] unused.
 * The effects are sequences of animation 2 over GameCanvas.effectAnim: 0 hit spark, 1 guard spark,
 * 2 dust, 3 fireball flying, 4 fireball bursting, 5 aura.
 */
public final class Fighter
{
  /** Inputs: the first column of GameCanvas.commandTable. */
  static final int NONE = 0, FORWARD = 1, BACK = 2, DASH = 3, STEP = 4, JUMP_LEFT = 5, JUMP_UP = 6, JUMP_RIGHT = 7,
      ATTACK = 8, SUPER_7 = 9, SUPER_9 = 10, SUPER_8 = 11;
  /** Action flags (animTable headers): AIR falls and ends on landing; GUARD holding back guards;
   *  IDLE free to take the round-end pose and to turn; REEL a hit reaction; SLIDE keeps its speed on
   *  the ground; SCREEN its MOVE speeds are screen directions; ATTACKING an attack (the computer
   *  guards against it). */
  static final int AIR = 1, GUARD = 2, IDLE = 4, REEL = 8, SLIDE = 16, SCREEN = 32, ATTACKING = 64;
  /** Trigger events: MOVE speed a forward, b down; DUST at a forward, b; PROJECTILE speed a, flying
   *  b frames; ATTACHED effect sequence a for b frames; FLASH freezes the opponent a frames and
   *  tints the stage b frames; SHAKE a frames by b; BRANCH to action a unless the action has hit. */
  static final int MOVE = 1, DUST = 2, PROJECTILE = 3, ATTACHED = 4, FLASH = 5, SHAKE = 6, BRANCH = 7;
  /** Indexes of characterTable rows: the body row's values, then an attack row's. */
  static final int GRAVITY = 0, HALF_WIDTH = 1, JUGGLE = 2, REACH = 3, FLASH_RED = 4;
  /**
   * Column indexes within an attack row. HELD, HELD + 1 and HELD + 2 are read only when the attack
   * box grabs.
   */
  static final int DAMAGE = 1, GUARDED = 2, POWER = 3, KNOCK = 4, LAUNCH = 5, PAUSE = 6, HELD = 7;
  static final int EFFECTS = 2, SPARK = 0, GUARD_SPARK = 1, DUST_PUFF = 2, FLYING = 3, BURST = 4;
  /**
   * y grows downward: a posY smaller than GROUND means airborne, and gravity is added to
   * velocityY. The camera clamp in keepApart uses SCREEN_WIDTH and STAGE_WIDTH.
   */
  static final int GROUND = 132, STAGE_WIDTH = 480, SCREEN_WIDTH = 208, MAX_APART = 176;
  /**
   * Laid out like a 12-byte Sprite.frameBoxes record: no body box, a 20 by 20 attack box centred
   * on the projectile's position whichever way it faces, and hit number 1.
   */
  static final byte[] PROJECTILE_BOX = { 0, 0, 0, 0, -10, -10, 20, 20, 1, 0, 0, 0 };

  int characterId;
  Fighter opponent;
  Sprite bodySprite;
  /**
   * 1 faces right, -1 faces left. Offsets forward, knock-back and MOVE speeds are multiplied by
   * it.
   */
  int facing = 1;
  /**
   * 2 lets think choose the input. Any other value reads the keys.
   */
  int controller;
  int posX;
  int posY = GROUND;
  int hp = 100;
  int maxHp = 100;
  /**
   * Spent by command, raised by hit on both sides, and never above maxPower.
   */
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
  /**
   * action is the running action. nextAction is a request that the next updateAction begins.
   * updateControl issues a command only while the two are equal, so at most one request stands at
   * a time.
   */
  int action;
  int nextAction;
  /**
   * Frames into the current action. begin sets it to 0, and showFrame and the trigger scan pick
   * their step and rows from it.
   */
  int actionTime;
  /**
   * Set to 1 while this fighter is frozen, and by the opponent while its hold frame shows; cleared
   * on a normal updateAction.
   */
  int actionDelay;
  int stunTimer;
  /**
   * Hit pause or a flash from the opponent. While it is positive, updateAction and updateMotion do
   * nothing, and updateContact resolves no hits for either side.
   */
  int freezeTimer;
  int holdTimer;
  /**
   * Frames left held in action 160 after a grab. When it counts down to 0, the held action's next
   * action begins. While either fighter has it set, keepApart does not push the two apart.
   */
  int grabTimer;
  int grabOffsetX;
  int grabOffsetY;
  int layer;
  int attackType;
  /**
   * Hits taken during the current run of reel actions. begin clears it once a non-REEL action
   * starts, and strike compares it with the juggle limit.
   */
  int hitCount;
  int drawnEffects;
  /**
   * Only at 2 is input read and contact checked. endRound sets 3 for both fighters. Ending action
   * 190 while at 1 opens the skill prompt.
   */
  int roundPhase;
  int stageIndex;
  /**
   * Index 9 is the computer's level for think, and index 7 set to 1 turns on vibration in hit.
   */
  int[] options = new int[48];
  int[] frameInfo = new int[4];
  /**
   * Effect slots: an active value of 0 marks a free slot. The pos, velocity, accel and offset
   * arrays hold x, y pairs at i * 2 and i * 2 + 1.
   */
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

  /** This character's rows of GameCanvas.characterTable. */
  private final short[][] values;
  /** The current action's rows of GameCanvas.animTable. */
  private short[][] entry;
  /** The action begun last: an action set from outside (the tutorial) is begun when it differs. */
  private int startedAction;
  private int velocityX;
  private int velocityY;
  /**
   * The frame id shown now, which strike uses to read both boxes from Sprite.frameBoxes.
   */
  private int frame;
  /**
   * The sequence step shown last. A hold frame restarts holdTimer only when the step changes;
   * begin sets -1 so the first step counts as new.
   */
  private int step = -1;
  /**
   * The last actionTime whose triggers fired, so each time's rows fire once. begin sets -1 so the
   * rows for time 0 fire.
   */
  private int triggeredTime = -1;
  /** The hit number that has hit in this action, and whether anything has. */
  private int hitNumber;
  private boolean hasHit;
  /** The pose (180 or 170) this fighter takes once free at the round's end, or 0. */
  private int pose;
  /**
   * Recorded each frame for hit, which guards only while this is true.
   */
  private boolean backHeld;
  /**
   * tapKey is the direction of the last single tap (1 or -1), and tapTime the frames left in which
   * a second tap makes a dash or step.
   */
  private int tapKey;
  private int tapTime;
  /**
   * Frames until think chooses again. computerHeld is the direction it keeps held meanwhile.
   */
  private int thinkTime;
  private int computerHeld;
  /**
   * The action that fired each projectile, so its hit looks up that attack's row rather than the
   * current action's.
   */
  private final int[] projectileAction = new int[4];

  public Fighter(int characterId)
  {
    this.characterId = characterId;
    values = GameCanvas.characterTable[characterId];
    // entry starts at action 0 so its flags can be read before the first begin. bodySprite and
    // opponent are not set here, yet every update method reads both.
    entry = definition(0);
  }

  /** Makes the effect sprites; the fighter's own sheet (path) GameCanvas loads itself. */
  public final void loadSprites(String path)
  {
    // Sparks and dust share one loop because both have four slots. They do not loop, while the
    // attached effects below do.
    for (int i = 0; i < hitSparkSprites.length; i++)
    {
      hitSparkSprites[i] = new Sprite(-1, -1, EFFECTS, SPARK, GameCanvas.effectAnim, false);
      dustSprites[i] = new Sprite(-1, -1, EFFECTS, DUST_PUFF, GameCanvas.effectAnim, false);
    }
    for (int i = 0; i < projectileSprites.length; i++)
    {
      projectileSprites[i] = new Sprite(-1, -1, EFFECTS, FLYING, GameCanvas.effectAnim, false);
    }
    for (int i = 0; i < attachedSprites.length; i++)
    {
      attachedSprites[i] = new Sprite(-1, -1, EFFECTS, 0, GameCanvas.effectAnim, true);
    }
  }

  /** Reads this frame's input (the player's keys or the computer's choice) and asks for an action. */
  public final void updateControl()
  {
    int pressed = NONE;
    int held = NONE;
    // Counts down the double-tap window every frame, whoever controls the fighter.
    if (tapTime > 0)
    {
      tapTime--;
    }
    if (roundPhase == 2 && controller == 2)
    {
      pressed = think();
      held = computerHeld;
    }
    else if (roundPhase == 2 && !GameCanvas.showSpriteFlag && !GameCanvas.ignoreInput)
    {
      int keys = GameCanvas.keysState;
      int fresh = keys & ~GameCanvas.keysPrevState;
      // A held direction is taken only when exactly one of the two direction key groups is down;
      // pressing both gives no direction.
      boolean right = (keys & 0x2008) != 0;
      if (right != ((keys & 0x804) != 0))
      {
        // FORWARD when the held side matches facing, BACK otherwise.
        held = right == facing > 0 ? FORWARD : BACK;
      }
      // Only fresh presses (bits not set last frame) count, checked in this order so one press per
      // frame wins: the three specials, attack, the three jumps, then a direction tap.
      if ((fresh & 0x4000) != 0)
      {
        pressed = SUPER_7;
      }
      else if ((fresh & 0x10000) != 0)
      {
        pressed = SUPER_9;
      }
      else if ((fresh & 0x8002) != 0)
      {
        pressed = SUPER_8;
      }
      else if ((fresh & 0x1010) != 0)
      {
        pressed = ATTACK;
      }
      else if ((fresh & 0x100) != 0)
      {
        pressed = JUMP_LEFT;
      }
      else if ((fresh & 0x201) != 0)
      {
        pressed = JUMP_UP;
      }
      else if ((fresh & 0x400) != 0)
      {
        pressed = JUMP_RIGHT;
      }
      else if ((fresh & 0x280C) != 0)
      {
        // A second fresh tap of the same direction within 10 frames gives DASH toward the facing
        // side or STEP away from it. Example: a tap sets tapTime 10; four frames later tapTime is
        // 6, so a second tap the same way makes DASH when key equals facing.
        int key = (fresh & 0x2008) != 0 ? 1 : -1;
        if (tapTime > 0 && tapKey == key)
        {
          pressed = key == facing ? DASH : STEP;
          tapTime = 0;
        }
        else
        {
          tapKey = key;
          tapTime = 10;
        }
      }
    }
    backHeld = held == BACK;
    // Only when no request is pending. The pressed input is tried first, and the held direction
    // only if no command fit, so walking never replaces an attack.
    if (nextAction == action && (pressed == NONE || !command(pressed)))
    {
      command(held);
    }
  }

  /** Ends the round on a KO or time over, then lets the attack boxes of both sides hit. */
  public final void updateContact()
  {
    // Run on playerOne only, so the round ends once. endRound sets roundPhase 3 for both, and the
    // check below then skips hits on that frame.
    if (roundPhase == 2 && (hp <= 0 || opponent.hp <= 0 || GameCanvas.timeLeft <= 0))
    {
      endRound();
    }
    if (roundPhase != 2 || freezeTimer > 0 || opponent.freezeTimer > 0)
    {
      return;
    }
    // Both directions are checked in the same frame, so trades can happen. This fighter's hit is
    // applied first, and its reaction can change whether the opponent's body is still open.
    strike(this, opponent);
    strike(opponent, this);
  }

  /** Moves the action's clock on: the changes of action, its triggers and its frame. */
  public final void updateAction()
  {
    // The sprite's own timer is reset every frame because showFrame picks the step from actionTime
    // instead.
    bodySprite.frameTime = 0;
    if (GameCanvas.overlayActive)
    {
      return;
    }
    if (freezeTimer > 0)
    {
      actionDelay = 1;
      return;
    }
    actionDelay = 0;
    // An action written from outside without begin is begun here, so its clock, speeds and
    // triggers start afresh.
    if (action != startedAction)
    {
      begin(action);
    }
    if (nextAction != action)
    {
      begin(nextAction);
    }
    // A round-end pose waits until the fighter is in an IDLE action.
    if (pose != 0 && (entry[0][3] & IDLE) != 0)
    {
      begin(pose);
      pose = 0;
    }
    // A held fighter leaves 160 only when grabTimer runs out. Otherwise a non-AIR action with a
    // next action ends once actionTime reaches its sequence length. AIR actions end on landing in
    // updateMotion instead.
    if (grabTimer > 0)
    {
      if (--grabTimer == 0)
      {
        begin(entry[0][2]);
      }
    }
    else if (entry[0][2] != -1 && (entry[0][3] & AIR) == 0 && actionTime >= length())
    {
      // A fighter at 0 hp stays in 140 (down) unless a round-end pose is waiting.
      if (action != 140 || hp > 0 || pose != 0)
      {
        int ended = action;
        begin(entry[0][2]);
        if (ended == 190 && roundPhase == 1)
        {
          GameCanvas.skillPromptOpen = true;
          GameCanvas.confirmPending = true;
        }
      }
    }
    // Scans the trigger rows for this actionTime once. It stops at a BRANCH that began another
    // action, because entry now holds the new action's rows.
    if (actionTime != triggeredTime)
    {
      triggeredTime = actionTime;
      for (int i = 1; i < entry.length; i++)
      {
        if (entry[i][0] == actionTime && trigger(entry[i]))
        {
          break;
        }
      }
    }
    // Runs after the triggers so an action begun by a branch shows its own first frame.
    showFrame();
    // While this fighter's hold frame shows, the opponent's clock is marked delayed and its sprite
    // timer is held, for up to frameInfo[1] - 200 frames (220 gives 20).
    if (holdTimer > 0)
    {
      holdTimer--;
      opponent.actionDelay = 1;
      opponent.bodySprite.frameTime = 0;
    }
  }

  /** Speed, gravity and landing, then keeps both fighters apart, on the stage and in view. */
  public final void updateMotion()
  {
    if (!GameCanvas.overlayActive && freezeTimer <= 0 && grabTimer <= 0)
    {
      int flags = entry[0][3];
      // Gravity applies in the air or while rising (a negative velocityY is upward). Example:
      // velocityY -6 with gravity 1 from 132 gives velocityY -5 and posY 127; landing clamps posY
      // to 132 and raises dust.
      if (posY < GROUND || velocityY < 0)
      {
        velocityY += values[0][GRAVITY];
        posY += velocityY;
        if (posY >= GROUND)
        {
          posY = GROUND;
          velocityY = 0;
          startEffect(dustActive, dustTime, dustPos, dustFlip, dustSprites, DUST_PUFF, posX, GROUND);
          if ((flags & AIR) != 0)
          {
            // An AIR action ends on landing with its header's next action.
            nextAction = entry[0][2];
          }
        }
      }
      posX += velocityX;
      // Ground friction moves speed one step toward 0 per frame (3, 2, 1, 0) unless the action is
      // SLIDE.
      if (posY >= GROUND && (flags & SLIDE) == 0 && velocityX != 0)
      {
        velocityX -= velocityX > 0 ? 1 : -1;
      }
      if ((flags & IDLE) != 0 && posY >= GROUND)
      {
        face();
      }
    }
    // Runs even while frozen or grabbed, so spacing, stage bounds and the camera stay right.
    keepApart();
  }

  /** Writes the point offsetX forward and offsetY down from the fighter's feet (the only anchor, 0). */
  public final void followAnchor(Fighter fighter, int[] pos, int anchor, int offsetX, int offsetY, int index)
  {
    // The offset forward is mirrored by facing, so 24 with facing -1 lands 24 to the left.
    pos[index] = fighter.posX + offsetX * fighter.facing;
    pos[index + 1] = fighter.posY + offsetY;
  }

  /** Tries the commands of this input, first fit wins; pays the power cost. */
  private final boolean command(int input)
  {
    short[][] table = GameCanvas.commandTable;
    for (int i = 0; i < table.length; i++)
    {
      short[] row = table[i];
      // Skips a row for a different input, too little power, a special not bought, or an
      // actionTime outside the window. Example: the row 8, 1000, 0, 0, 0, 99, 0, 1 lets ATTACK
      // start 1000 from action 0 or 1 at any time up to frame 99, for no power.
      if (row[0] != input || power < row[2] || (row[3] & 1) != 0 && !GameCanvas.specialBought || actionTime < row[4] || actionTime > row[5])
      {
        continue;
      }
      for (int j = 6; j < row.length; j++)
      {
        if (row[j] == action)
        {
          // Power is paid only when a row matches the current action.
          power -= row[2];
          nextAction = row[1];
          return true;
        }
      }
    }
    return false;
  }

  /** The computer: with options[9] 0 it does nothing; higher values think faster and choose better. */
  private final int think()
  {
    int level = options[9];
    if (level <= 0)
    {
      computerHeld = NONE;
      return NONE;
    }
    // Chooses only when thinkTime runs out and returns NONE in between, while computerHeld keeps
    // its last direction.
    if (--thinkTime > 0)
    {
      return NONE;
    }
    // Level 60 gives 5, so it chooses every fifth frame. From level 120 the countdown is 0 or
    // less, so it chooses every frame.
    thinkTime = 10 - level / 12;
    computerHeld = NONE;
    int distance = Math.abs(opponent.posX - posX);
    // One roll per choice is compared against every threshold below, so guarding, specials,
    // attacks, jumps and dashes take turns on the low end of the roll.
    int chance = GameCanvas.randomRange(0, 100);
    // Guards when the opponent is attacking within 90 pixels; at level 30, rolls under 40 guard.
    if ((opponent.entry[0][3] & ATTACKING) != 0 && distance < 90 && chance < level + 10)
    {
      computerHeld = BACK;
      return NONE;
    }
    // A special is tried only with a full bar; an even roll picks the 7 key and an odd roll the 9
    // key.
    if (power >= powerPerBar && chance < level / 4 + 5)
    {
      return chance % 2 == 0 ? SUPER_7 : SUPER_9;
    }
    // Within this character's reach it attacks on rolls under 40 + level / 2 and otherwise backs
    // off.
    if (distance <= values[0][REACH])
    {
      if (chance < 40 + level / 2)
      {
        return ATTACK;
      }
      computerHeld = BACK;
      return NONE;
    }
    // Out of reach it jumps toward the opponent on rolls under 8, dashes on the next level / 5,
    // and otherwise walks forward.
    if (chance < 8)
    {
      return opponent.posX < posX ? JUMP_LEFT : JUMP_RIGHT;
    }
    if (chance < 8 + level / 5)
    {
      return DASH;
    }
    computerHeld = FORWARD;
    return NONE;
  }

  /** Starts an action: its clock, its speed and what a new action resets. */
  private final void begin(int next)
  {
    short[][] definition = definition(next);
    // An action missing from animTable falls back to 0.
    if (definition == null)
    {
      next = 0;
      definition = definition(0);
    }
    // Round start clears the round's timers, counters and effects before the action starts.
    if (next == 190)
    {
      resetRound();
    }
    // All three are set equal so no request is pending and updateAction does not begin the action
    // again.
    action = nextAction = startedAction = next;
    entry = definition;
    actionTime = 0;
    // triggeredTime -1 makes the rows for time 0 fire on this same updateAction.
    triggeredTime = -1;
    step = -1;
    hitNumber = 0;
    hasHit = false;
    int flags = entry[0][3];
    // AIR actions keep their momentum (jumps and launches). Every other action starts from rest.
    if ((flags & AIR) == 0)
    {
      velocityX = velocityY = 0;
    }
    attackType = (flags & REEL) != 0 ? 20 : 0;
    // Leaving the reel actions ends the combo: the hit count and the opponent's comboCount reset,
    // and a grounded fighter turns to face the opponent.
    if ((flags & REEL) == 0)
    {
      hitCount = 0;
      opponent.comboCount = 0;
      if (posY >= GROUND)
      {
        face();
      }
    }
    // Makes frame and frameInfo match the new action at once, so strike never reads the old
    // action's boxes.
    showFrame();
  }

  /** What a new round (the round-start pose) clears. */
  private final void resetRound()
  {
    velocityX = velocityY = 0;
    freezeTimer = holdTimer = grabTimer = 0;
    comboCount = hitCount = 0;
    pose = thinkTime = tapTime = 0;
    for (int i = 0; i < projectileActive.length; i++)
    {
      projectileActive[i] = 0;
      projectileTargets[i] = null;
      projectileBoxes[i] = null;
      if (i < dustActive.length)
      {
        dustActive[i] = 0;
        hitSparkActive[i] = 0;
      }
      if (i < attachedActive.length)
      {
        attachedActive[i] = 0;
      }
    }
  }

  /** Fires a trigger; true when it began another action. */
  private final boolean trigger(short[] row)
  {
    switch (row[1])
    {
      case MOVE:
        // A forward speed is mirrored by facing (a 4 with facing -1 gives -4). With SCREEN it is
        // used as given.
        velocityX = (entry[0][3] & SCREEN) != 0 ? row[2] : row[2] * facing;
        velocityY = row[3];
        break;

      case DUST:
        startEffect(dustActive, dustTime, dustPos, dustFlip, dustSprites, DUST_PUFF, posX + row[2] * facing, posY + row[3]);
        break;

      case PROJECTILE:
        startProjectile(row[2], row[3]);
        break;

      case ATTACHED:
        startAttached(row[2], row[3]);
        break;

      case FLASH:
        // The freeze only lengthens a longer one already running. The stage tint takes the
        // character's colour from its body row.
        opponent.freezeTimer = Math.max(opponent.freezeTimer, row[2]);
        GameCanvas.flashActive = true;
        GameCanvas.flashFrames = row[3];
        GameCanvas.flashMode = 1;
        GameCanvas.flashRed = values[0][FLASH_RED];
        GameCanvas.flashGreen = values[0][FLASH_RED + 1];
        GameCanvas.flashBlue = values[0][FLASH_RED + 2];
        break;

      case SHAKE:
        GameCanvas.shakeTimer = row[2];
        GameCanvas.shakeAmount = row[3];
        break;

      case BRANCH:
        // A branch is taken only when nothing has hit this action, so a missed attack moves on to
        // another action. Returning true stops the trigger scan.
        if (!hasHit)
        {
          begin(row[2]);
          return true;
        }
        break;

      default:
        break;
    }
    return false;
  }

  /** Picks the step of the sequence for actionTime, shows it and reads its frame information. */
  private final void showFrame()
  {
    int anim = bodySprite.animId;
    int sequence = entry[0][1];
    int start = Sprite.sequenceOffsets[anim][sequence];
    int count = Sprite.sequenceOffsets[anim][sequence + 1] - start;
    // Repeating non-AIR sequences wrap actionTime by their length. Other sequences stop on the
    // last step, because the walk below never passes count - 1.
    int time = entry[0][2] == -1 && (entry[0][3] & AIR) == 0 ? actionTime % length() : actionTime;
    int shown = 0;
    // Walks the step delays. Example: delays 3, 4, 5 and time 8: 8 >= 3 leaves 5 at step 1, 5 >= 4
    // leaves 1 at step 2, which is the last, so step 2 shows.
    while (shown < count - 1 && time >= (Sprite.sequenceDelays[anim][start + shown] & 0xFF))
    {
      time -= Sprite.sequenceDelays[anim][start + shown] & 0xFF;
      shown++;
    }
    frame = Sprite.sequenceFrames[anim][start + shown] & 0xFF;
    for (int i = 0; i < 4; i++)
    {
      // Bytes 8 to 11 of the frame's 12-byte record, read unsigned.
      frameInfo[i] = Sprite.frameBoxes[anim][frame * 12 + 8 + i] & 0xFF;
    }
    // While the opponent shows a hold frame, this fighter's own hold is ignored, so two holds
    // never lock each other.
    if (isHold(opponent.frameInfo[1]))
    {
      frameInfo[1] = 0;
    }
    if (!isHold(frameInfo[1]))
    {
      holdTimer = 0;
    }
    else if (shown != step)
    {
      holdTimer = frameInfo[1] - 200;
    }
    step = shown;
    if (bodySprite.actionId != sequence)
    {
      bodySprite.setAction(sequence);
    }
    bodySprite.frameIndex = shown;
    bodySprite.frameTime = 0;
  }

  private static final boolean isHold(int info)
  {
    return info == 216 || info == 220 || info == 224;
  }

  /** The frames the current action's sequence lasts. */
  private final int length()
  {
    int anim = bodySprite.animId;
    int total = 0;
    for (int i = Sprite.sequenceOffsets[anim][entry[0][1]]; i < Sprite.sequenceOffsets[anim][entry[0][1] + 1]; i++)
    {
      // Sums the unsigned step delays; delays 3, 4, 5 give 12.
      total += Sprite.sequenceDelays[anim][i] & 0xFF;
    }
    return total;
  }

  private static final short[][] definition(int action)
  {
    // Linear search by the header's action id; null when absent, which begin handles.
    for (int i = 0; i < GameCanvas.animTable.length; i++)
    {
      if (GameCanvas.animTable[i][0][0] == action)
      {
        return GameCanvas.animTable[i];
      }
    }
    return null;
  }

  /** This character's row for an attack action, or null. */
  private final short[] attackValues(int attack)
  {
    for (int i = 1; i < values.length; i++)
    {
      if (values[i][0] == attack)
      {
        return values[i];
      }
    }
    return null;
  }

  private final void face()
  {
    // Equal positions keep the current facing.
    if (opponent.posX != posX)
    {
      facing = opponent.posX > posX ? 1 : -1;
    }
  }

  /** Lets a's attack box and a's projectiles hit d's body box. */
  private static final void strike(Fighter a, Fighter d)
  {
    int[] body = d.box(d.bodySprite.animId, d.frame, 0, d.posX, d.posY, d.facing);
    // The body is closed when it has no box, or when an airborne reeling fighter has taken its
    // juggle limit: with a limit of 3, a third hit in the air makes it untouchable until it lands
    // or leaves the reel actions.
    boolean open = body != null && !((d.entry[0][3] & REEL) != 0 && d.posY < GROUND && d.hitCount >= d.values[0][JUGGLE]);
    int[] attack = a.box(a.bodySprite.animId, a.frame, 4, a.posX, a.posY, a.facing);
    // Each hit number lands once per action, because begin resets hitNumber to 0. A box with hit
    // number 0 therefore never hits.
    if (open && attack != null && a.hitNumber != a.frameInfo[0] && overlap(attack, body))
    {
      a.hitNumber = a.frameInfo[0];
      a.hasHit = true;
      a.hit(d, a.action, a.frameInfo[2] == 1, attack, body);
    }
    for (int i = 0; i < a.projectileActive.length; i++)
    {
      // A projectile hits only its own target and only while its delay is positive. A hit zeroes
      // the delay and clears the target, so it lands once.
      if (open && a.projectileActive[i] != 0 && a.projectileTargets[i] == d && a.projectileDelay[i] > 0)
      {
        attack = boxAt(a.projectileBoxes[i], 4, a.projectilePos[i * 2], a.projectilePos[i * 2 + 1], a.projectileFlip[i] ? -1 : 1);
        if (overlap(attack, body))
        {
          a.projectileDelay[i] = 0;
          a.projectileTargets[i] = null;
          a.hit(d, a.projectileAction[i], false, attack, body);
        }
      }
    }
  }

  /** A box of a frame in the world, or null when its width is 0; offset 0 the body, 4 the attack. */
  private final int[] box(int anim, int frameId, int offset, int x, int y, int direction)
  {
    return boxAt(Sprite.frameBoxes[anim], frameId * 12 + offset, x, y, direction);
  }

  private static final int[] boxAt(byte[] boxes, int at, int x, int y, int direction)
  {
    int width = boxes[at + 2];
    if (width == 0)
    {
      return null;
    }
    // Facing left mirrors the box about x. Example: box x 10 and width 20 at x 100 covers 110 to
    // 130 facing right and 70 to 90 facing left.
    int left = direction > 0 ? x + boxes[at] : x - boxes[at] - width;
    return new int[] { left, y + boxes[at + 1], width, boxes[at + 3] };
  }

  private static final boolean overlap(int[] a, int[] b)
  {
    // Edges are exclusive, so boxes that only touch do not overlap.
    return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
  }

  /** This fighter's attack hits d: damage, reaction, power, combo, spark, pause, shake, vibration. */
  private final void hit(Fighter d, int attack, boolean grab, int[] attackBox, int[] body)
  {
    short[] hitValues = attackValues(attack);
    if (hitValues == null)
    {
      return;
    }
    boolean reeling = (d.entry[0][3] & REEL) != 0;
    // Guarding needs back held, a GUARD-flagged action and the feet on the ground. Grabs are never
    // guarded.
    boolean guarded = !grab && d.backHeld && (d.entry[0][3] & GUARD) != 0 && d.posY >= GROUND;
    // A grab deals no damage here.
    int damage = guarded ? hitValues[GUARDED] : grab ? 0 : hitValues[DAMAGE];
    d.hp = Math.max(0, d.hp - damage);
    if (guarded)
    {
      d.begin(110);
    }
    else if (grab)
    {
      d.begin(160);
      d.grabTimer = hitValues[HELD];
      d.grabOffsetX = hitValues[HELD + 1];
      d.grabOffsetY = hitValues[HELD + 2];
    }
    else
    {
      d.grabTimer = 0;
      // A launch, an airborne target or a KO makes the defender fall (130); otherwise it reels
      // (120).
      d.begin(hitValues[LAUNCH] > 0 || d.posY < GROUND || d.hp <= 0 ? 130 : 120);
      if (d.action == 130)
      {
        // Falls always start upward at a speed of at least 5.
        d.velocityY = -Math.max(hitValues[LAUNCH], 5);
      }
    }
    if (!grab)
    {
      // Knock-back pushes along the attacker's facing.
      d.velocityX = facing * hitValues[KNOCK];
    }
    if (!guarded)
    {
      d.hitCount++;
      // comboCount grows while the defender was already reeling and restarts at 1 on a fresh hit.
      comboCount = reeling ? comboCount + 1 : 1;
    }
    power = Math.min(maxPower, power + hitValues[POWER]);
    // The defender gains half, rounded down: POWER 100 gives the attacker 100 and the defender 50.
    d.power = Math.min(d.maxPower, d.power + hitValues[POWER] / 2);
    // Both fighters pause together, and the screen shakes for the same frames with an amount of 1
    // + damage / 6 (12 damage gives 3).
    freezeTimer = Math.max(freezeTimer, hitValues[PAUSE]);
    d.freezeTimer = Math.max(d.freezeTimer, hitValues[PAUSE]);
    GameCanvas.shakeTimer = hitValues[PAUSE];
    GameCanvas.shakeAmount = 1 + damage / 6;
    // The spark sits at the centre of the boxes' overlap: attack 100 to 130 against body 120 to
    // 150 gives x 125.
    int x = (Math.max(attackBox[0], body[0]) + Math.min(attackBox[0] + attackBox[2], body[0] + body[2])) / 2;
    int y = (Math.max(attackBox[1], body[1]) + Math.min(attackBox[1] + attackBox[3], body[1] + body[3])) / 2;
    startEffect(hitSparkActive, hitSparkTime, hitSparkPos, hitSparkFlip, hitSparkSprites, guarded ? GUARD_SPARK : SPARK, x, y);
    // Either fighter's vibration option vibrates, for 40 ms when guarded and 100 ms otherwise.
    if (options[7] == 1 || d.options[7] == 1)
    {
      Display.getDisplay(CMIDlet.instance).vibrate(guarded ? 40 : 100);
    }
  }

  /** Ends the round for both: results, wins and rounds, and the pose of the winner (or the draw). */
  private final void endRound()
  {
    roundPhase = opponent.roundPhase = 3;
    roundsPlayed++;
    opponent.roundsPlayed++;
    // Tells the canvas the round has ended.
    GameCanvas.pendingReset = true;
    // The lead is the difference in hp: 40 against 25 gives +15 for this fighter and -15 for the
    // opponent.
    result(hp - opponent.hp);
    opponent.result(opponent.hp - hp);
  }

  /** normalWin shows "win", specialWin "lose", perfectWin "draw"; a draw puts playerOne into 170. */
  private final void result(int lead)
  {
    if (lead > 0)
    {
      wins++;
      roundWon = 1;
      normalWin = 1;
      pose = 180;
    }
    else if (lead < 0)
    {
      specialWin = 1;
    }
    else
    {
      perfectWin = 1;
      // On a draw only playerOne takes the draw pose.
      pose = this == GameCanvas.playerOne ? 170 : 0;
    }
  }

  /** Turns to the opponent, keeps the fighters from passing through each other, on the stage and
   *  at most MAX_APART apart, and moves the camera to keep both in view. */
  private final void keepApart()
  {
    int half = values[0][HALF_WIDTH];
    int space = half + opponent.values[0][HALF_WIDTH];
    // The side of the opponent this fighter is on; equal positions use facing.
    int side = posX > opponent.posX || posX == opponent.posX && facing < 0 ? 1 : -1;
    // Pushes apart only when neither fighter is grabbed and their heights differ by less than 48.
    boolean close = grabTimer <= 0 && opponent.grabTimer <= 0 && Math.abs(posY - opponent.posY) < 48;
    // Example: half widths 12 and 14 give space 26. At x 100 against the opponent's 110, side is
    // -1, so posX becomes 84.
    if (close && Math.abs(posX - opponent.posX) < space)
    {
      posX = opponent.posX + side * space;
    }
    // Clamps to the maximum distance from the opponent, then to the stage.
    posX = Math.max(opponent.posX - MAX_APART, Math.min(opponent.posX + MAX_APART, posX));
    posX = Math.max(half, Math.min(STAGE_WIDTH - half, posX));
    // If the stage edge pushed this fighter back into the opponent, the opponent is moved instead.
    if (close && Math.abs(posX - opponent.posX) < space)
    {
      opponent.posX = posX - side * space;
    }
    // Centres the camera on the midpoint and clamps it between -272 and 0. A midpoint of 50 gives
    // 54, which clamps to 0.
    int camera = SCREEN_WIDTH / 2 - (posX + opponent.posX) / 2;
    GameCanvas.offsetX = Math.max(SCREEN_WIDTH - STAGE_WIDTH, Math.min(0, camera));
  }

  /** Starts a hit spark or dust in the first free slot of its arrays. */
  private final void startEffect(int[] active, int[] time, int[] pos, boolean[] flip, Sprite[] sprites, int sequence, int x, int y)
  {
    int i = free(active);
    if (i < 0)
    {
      return;
    }
    active[i] = 1;
    time[i] = 0;
    pos[i * 2] = x;
    pos[i * 2 + 1] = y;
    // Sparks and dust face the way this fighter faces when they start.
    flip[i] = facing < 0;
    sprites[i].setAction(sequence);
  }

  private final void startProjectile(int speed, int frames)
  {
    int i = free(projectileActive);
    if (i < 0)
    {
      return;
    }
    projectileActive[i] = 1;
    projectileTime[i] = 0;
    // Spawns 24 pixels ahead of the feet and 40 above them, moving at speed along facing, and
    // bursts after its delay.
    followAnchor(this, projectilePos, 0, 24, -40, i * 2);
    projectileVelocity[i * 2] = speed * facing;
    projectileVelocity[i * 2 + 1] = 0;
    projectileAccel[i * 2] = projectileAccel[i * 2 + 1] = 0;
    projectileDelay[i] = frames;
    projectileNextAction[i] = BURST;
    projectileHold[i] = 0;
    projectileLayer[i] = 1;
    projectileFlip[i] = facing < 0;
    projectileTargets[i] = opponent;
    projectileBoxes[i] = PROJECTILE_BOX;
    // Keeps the firing action so its hit uses that attack's row even after the fighter has moved
    // on.
    projectileAction[i] = action;
    projectileSprites[i].setAction(FLYING);
  }

  /** An effect that follows the fighter's feet, behind it, gone when the fighter is hit. */
  private final void startAttached(int sequence, int life)
  {
    int i = free(attachedActive);
    if (i < 0)
    {
      return;
    }
    attachedActive[i] = 1;
    attachedTime[i] = 0;
    attachedMode[i] = -1;
    attachedAnchor[i] = 0;
    attachedOffset[i * 2] = attachedOffset[i * 2 + 1] = 0;
    attachedVelocity[i * 2] = attachedVelocity[i * 2 + 1] = 0;
    attachedAccel[i * 2] = attachedAccel[i * 2 + 1] = 0;
    attachedLife[i] = life;
    attachedLayer[i] = -1;
    attachedDir[i] = 1;
    attachedIgnoreFreeze[i] = 0;
    attachedCancel[i] = 1;
    // Starts at the feet with no offset, speed or layer change, and lasts life frames.
    followAnchor(this, attachedPos, 0, 0, 0, i * 2);
    attachedSprites[i].setAction(sequence);
  }

  /**
   * The first slot whose active value is 0, or -1 when all are in use.
   */
  private static final int free(int[] active)
  {
    for (int i = 0; i < active.length; i++)
    {
      if (active[i] == 0)
      {
        return i;
      }
    }
    return -1;
  }
}
