"""The fight's resources for make_resources.py: the fighters' sheets and animations (ids 31-36), the
effects (sheet /effect, animation 2) and the three fight tables. DataLoader.java documents the table
formats and Fighter.java the numbers used here. All art is blank single-colour blocks."""
import struct

COLOURS = {"/Player_00": 0xF44C, "/Player_01": 0xFC44, "/Player_02": 0xF4A4,
           "/Player_03": 0xFA4A, "/Player_04": 0xF48C, "/Player_05": 0xF888, "/effect": 0xFFE6}

# A fighter's sheet frames: body, crouch, arm, leg, lying.
BODY, CROUCH, ARM, LEG, LYING = range(5)
FIGHTER_SHEET = [(24, 60), (24, 44), (20, 8), (28, 10), (56, 16)]

NO_BOX = (0, 0, 0, 0)
STANDING = (-12, -60, 24, 60)
STAND = [(BODY, -12, -60)]


def info(hit=0, hold=0, grab=0):
    """Frame information: hit number of the attack box, hold frame (216/220/224), 1 = the box grabs."""
    return (hit, hold, grab, 0)


# The fighters' frames: parts (sheet frame, x, y), body box, attack box (x, y, w, h from the feet,
# facing right) and frame information.
FRAMES = [
    (STAND, STANDING, NO_BOX, info()),                                           # 0 stand
    ([(BODY, -12, -58)], STANDING, NO_BOX, info()),                              # 1 stand, risen
    ([(CROUCH, -12, -52)], (-12, -52, 24, 44), NO_BOX, info()),                  # 2 jump
    ([(CROUCH, -12, -44)], (-12, -44, 24, 44), NO_BOX, info()),                  # 3 crouch
    (STAND + [(ARM, -4, -54)], STANDING, NO_BOX, info()),                        # 4 guard
    ([(BODY, -16, -58)], (-16, -58, 24, 58), NO_BOX, info()),                    # 5 hit
    ([(LYING, -28, -36)], (-28, -36, 56, 16), NO_BOX, info()),                   # 6 fall
    ([(LYING, -28, -16)], NO_BOX, NO_BOX, info()),                               # 7 down: no body box
    (STAND + [(ARM, 12, -50)], STANDING, (12, -52, 22, 12), info(1)),            # 8 punch
    (STAND + [(ARM, 4, -50)], STANDING, NO_BOX, info()),                         # 9 recover
    (STAND + [(LEG, 12, -30)], STANDING, (12, -32, 30, 14), info(1)),            # 10 kick
    ([(CROUCH, -12, -52), (LEG, 8, -20)], (-12, -52, 24, 44), (8, -22, 30, 14), info(1)),  # 11 air kick
    (STAND + [(ARM, -10, -70)], STANDING, NO_BOX, info()),                       # 12 super pose
    (STAND + [(ARM, -10, -70)], STANDING, NO_BOX, info(hold=216)),               # 13 super pose, hold
    (STAND + [(ARM, 12, -44)], STANDING, NO_BOX, info()),                        # 14 throw the fireball
    ([(CROUCH, -12, -44), (ARM, 12, -36)], (-12, -44, 24, 44), (10, -46, 30, 26), info(1)),  # 15 rush 1
    ([(CROUCH, -12, -44), (ARM, 12, -28)], (-12, -44, 24, 44), (10, -46, 30, 26), info(2)),  # 16 rush 2
    ([(CROUCH, -12, -44), (LEG, 12, -24)], (-12, -44, 24, 44), (10, -46, 30, 26), info(3)),  # 17 rush 3
    (STAND + [(ARM, 12, -40)], STANDING, (12, -44, 20, 16), info(1, grab=1)),   # 18 grab
    (STAND + [(ARM, 12, -48)], STANDING, NO_BOX, info(hold=220)),                # 19 shake the held, hold
    (STAND + [(ARM, 12, -40)], STANDING, NO_BOX, info(hold=220)),                # 20 shake the held, hold
    (STAND + [(LEG, 4, -64)], STANDING, (0, -84, 44, 60), info(2)),              # 21 throw
    (STAND + [(ARM, -10, -76)], STANDING, NO_BOX, info()),                       # 22 win
    (STAND + [(ARM, -30, -40), (ARM, 10, -40)], STANDING, NO_BOX, info()),       # 23 arms out
]


def steps(*pairs):
    return [(frame, delay, 0, 0) for frame, delay in pairs]


# The fighters' sequences, one per action (Fighter.java lists them). Every delay is 2 or more.
SEQUENCES = [
    steps((0, 8), (1, 8)),                                      # 0 stance (0)
    steps((0, 4), (1, 4)),                                      # 1 walk forward (1)
    steps((1, 5), (0, 5)),                                      # 2 walk back (2)
    steps((3, 12)),                                             # 3 dash (10)
    steps((3, 10)),                                             # 4 step back (11)
    steps((3, 3), (2, 40)),                                     # 5 jump (40, 41, 42)
    steps((4, 10)),                                             # 6 guard (110)
    steps((5, 14)),                                             # 7 hit (120)
    steps((6, 40)),                                             # 8 fall (130)
    steps((7, 30)),                                             # 9 down (140)
    steps((5, 4)),                                              # 10 held (160)
    steps((23, 10)),                                            # 11 draw (170)
    steps((22, 10), (0, 10)),                                   # 12 win (180)
    steps((23, 12), (0, 12)),                                   # 13 round start (190)
    steps((0, 2), (8, 3), (9, 7)),                              # 14 punch (1000)
    steps((9, 2), (8, 3), (9, 7)),                              # 15 punch (1010)
    steps((3, 3), (10, 4), (9, 9)),                             # 16 kick (1020)
    steps((2, 2), (11, 40)),                                    # 17 air kick (1200)
    steps((12, 8), (14, 16), (0, 6)),                           # 18 fireball (4100)
    steps((12, 6), (18, 6), (19, 10), (20, 10), (21, 6), (9, 8)),  # 19 grab and throw (4200)
    steps((13, 12), (15, 4), (16, 4), (17, 4), (9, 8)),         # 20 rush (4300)
]

# The effects (animation 2): sheet frames spark, big spark, guard spark, dust, fireball, aura.
EFFECT_SHEET = [(16, 16), (32, 32), (12, 12), (24, 8), (20, 20), (40, 72)]
EFFECT_FRAMES = [[(0, -8, -8)], [(1, -16, -16)], [(2, -6, -6)], [(3, -12, -8)], [(4, -10, -10)], [(5, -20, -72)]]
EFFECT_SEQUENCES = [
    [(0, 2, 0, 0), (1, 3, 0, 0)],                               # 0 hit spark
    [(2, 4, 0, 0)],                                             # 1 guard spark
    [(3, 3, 0, 0), (3, 3, 0, -2)],                              # 2 dust
    [(4, 60, 0, 0)],                                            # 3 fireball flying
    [(1, 3, 0, 0), (0, 3, 0, 0)],                               # 4 fireball bursting
    [(5, 4, 0, 0), (5, 4, 0, -2)],                              # 5 aura
]


def sheets():
    result = dict(("/Player_%02d" % i, FIGHTER_SHEET) for i in range(6))
    result["/effect"] = EFFECT_SHEET
    return result


def anims():
    boxes = b"".join(struct.pack(">8b4B", *(body + attack + more)) for _, body, attack, more in FRAMES)
    result = dict((31 + i, ([f[0] for f in FRAMES], SEQUENCES, boxes)) for i in range(6))
    result[2] = (EFFECT_FRAMES, EFFECT_SEQUENCES, None)
    return result


# Inputs (Fighter.NONE..SUPER_8), action flags and trigger events, as in Fighter.java.
NONE, FORWARD, BACK, DASH, STEP, JUMP_LEFT, JUMP_UP, JUMP_RIGHT, ATTACK, SUPER_7, SUPER_9, SUPER_8 = range(12)
AIR, GUARD, IDLE, REEL, SLIDE, SCREEN, ATTACKING = 1, 2, 4, 8, 16, 32, 64
MOVE, DUST, PROJECTILE, ATTACHED, FLASH, SHAKE, BRANCH = range(1, 8)
ALWAYS = 32767
FREE = (0, 1, 2)

# Command rows: input, action, power cost, flags (1 = only when bought), earliest, latest, from actions.
COMMANDS = [
    (SUPER_7, 4100, 1000, 0, 0, ALWAYS) + FREE,
    (SUPER_9, 4300, 1000, 0, 0, ALWAYS) + FREE,
    (SUPER_8, 4200, 1000, 1, 0, ALWAYS) + FREE,
    (ATTACK, 1010, 0, 0, 2, 11, 1000),
    (ATTACK, 1020, 0, 0, 2, 11, 1010),
    (ATTACK, 1000, 0, 0, 0, ALWAYS) + FREE,
    (ATTACK, 1200, 0, 0, 2, ALWAYS, 40, 41, 42),
    (JUMP_LEFT, 40, 0, 0, 0, ALWAYS) + FREE,
    (JUMP_UP, 41, 0, 0, 0, ALWAYS) + FREE,
    (JUMP_RIGHT, 42, 0, 0, 0, ALWAYS) + FREE,
    (DASH, 10, 0, 0, 0, ALWAYS) + FREE,
    (STEP, 11, 0, 0, 0, ALWAYS) + FREE,
    (FORWARD, 1, 0, 0, 0, ALWAYS, 0, 2),
    (BACK, 2, 0, 0, 0, ALWAYS, 0, 1),
    (NONE, 0, 0, 0, 0, ALWAYS, 1, 2),
]

# Actions: header (action, sequence, next action, flags), then triggers (time, event, a, b).
ACTIONS = [
    [(0, 0, -1, GUARD | IDLE)],
    [(1, 1, -1, GUARD | IDLE | SLIDE), (0, MOVE, 3, 0)],
    [(2, 2, -1, GUARD | IDLE | SLIDE), (0, MOVE, -2, 0)],
    [(10, 3, 0, 0), (0, MOVE, 9, 0), (0, DUST, -10, 0)],
    [(11, 4, 0, 0), (0, MOVE, -7, 0), (0, DUST, 10, 0)],
    [(40, 5, 0, AIR | SCREEN), (0, MOVE, -4, -11)],
    [(41, 5, 0, AIR), (0, MOVE, 0, -11)],
    [(42, 5, 0, AIR | SCREEN), (0, MOVE, 4, -11)],
    [(110, 6, 0, GUARD)],
    [(120, 7, 0, REEL)],
    [(130, 8, 140, AIR | REEL)],
    [(140, 9, 0, 0)],
    [(160, 10, 130, REEL)],
    [(170, 11, -1, 0)],
    [(180, 12, -1, 0)],
    [(190, 13, 0, 0)],
    [(1000, 14, 0, ATTACKING), (2, MOVE, 2, 0)],
    [(1010, 15, 0, ATTACKING), (2, MOVE, 2, 0)],
    [(1020, 16, 0, ATTACKING), (3, MOVE, 3, 0)],
    [(1200, 17, 0, AIR | ATTACKING)],
    [(4100, 18, 0, ATTACKING), (0, FLASH, 8, 20), (8, PROJECTILE, 6, 40), (8, SHAKE, 4, 2)],
    [(4200, 19, 0, ATTACKING), (0, FLASH, 8, 20), (12, BRANCH, 0, 0), (12, SHAKE, 20, 2)],
    [(4300, 20, 0, ATTACKING), (0, FLASH, 8, 20), (0, ATTACHED, 5, 32), (12, MOVE, 8, 0), (12, DUST, -10, 0)],
]

# Per character: body values (gravity, half width, juggle limit, computer's reach, flash red, green,
# blue), then per attack (action, damage, guard damage, power, knock-back, launch, hit pause, and for
# the grab: frames held, held x, held y).
BODIES = [(1, 12, 5, 40, 0, 64, 192), (1, 13, 4, 42, 192, 32, 0), (1, 12, 5, 38, 0, 160, 64),
          (1, 11, 6, 36, 160, 0, 160), (1, 12, 5, 40, 64, 96, 224), (1, 13, 4, 44, 128, 128, 128)]
ATTACKS = [(1000, 4, 0, 60, 3, 0, 4), (1010, 5, 0, 70, 3, 0, 4), (1020, 8, 1, 100, 6, 7, 6),
           (1200, 7, 0, 80, 4, 0, 5), (4100, 16, 3, 20, 5, 6, 8), (4200, 20, 0, 20, 4, 9, 8, 40, 28, -10),
           (4300, 6, 1, 20, 2, 0, 5)]
EXTRA_DAMAGE = [0, 1, -1, 0, 1, -1]


def rows(values):
    out = struct.pack(">h", len(values))
    for row in values:
        out += struct.pack(">h", len(row)) + b"".join(struct.pack(">h", v) for v in row)
    return out


def write_tables(write):
    write("/CommondefIndex.bin", rows(COMMANDS))
    write("/Commontrigger.bin", struct.pack(">h", len(ACTIONS)) + b"".join(rows(a) for a in ACTIONS))
    characters = [[BODIES[c]] + [(a[0], a[1] + EXTRA_DAMAGE[c]) + a[2:] for a in ATTACKS] for c in range(6)]
    write("/Commondata.bin", struct.pack(">h", len(characters)) + b"".join(rows(c) for c in characters))
