"""The fight's resources for make_resources.py: the fighters' and effects' sheets and animations
and the three fight tables. Placeholder until the fight is written."""
COLOURS = {}


def sheets():
    result = dict(("/Player_%02d" % i, [(24, 60)]) for i in range(6))
    result["/effect"] = [(16, 16)]
    return result


def anims():
    return dict((31 + i, ([[(0, -12, -60)]], [[(0, 1, 0, 0)]], bytes(12))) for i in range(6))


def write_tables(write):
    for name in ("/CommondefIndex.bin", "/Commontrigger.bin", "/Commondata.bin"):
        write(name, bytes(2))
