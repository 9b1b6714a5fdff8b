#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the formats the code reads.

All art is a blank placeholder: plain single-colour blocks. Rerun: python3 tools/make_resources.py
The fight's own data (fighters, effects, the three fight tables) comes from fight_resources.py.
"""
import os
import struct
import zlib

import fight_resources

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


def sheet(frames, colour):
    """A SpriteSheet file (flags 0x80000 | 0x200000, 4-bit run-length pixels) of frames (w, h),
    every pixel palette entry 0 of one ARGB4444 colour."""
    data = bytearray()
    lengths = []
    for w, h in frames:
        start = len(data)
        left = w * h
        while left > 0:
            run = min(16, left)
            data.append((run - 1) << 4)
            left -= run
        lengths.append(len(data) - start)
    out = struct.pack(">iB", 0x80000 | 0x200000, 4) + struct.pack(">i", len(data))
    out += bytes([1, 1]) + struct.pack(">H", colour) + bytes(data)
    out += struct.pack(">H", len(frames)) + bytes(v for f in frames for v in f)
    return out + b"".join(struct.pack(">h", n) for n in lengths)


def block(image, x, y):
    """A frame of one part: sheet frame `image` with its top left at x, y from the anchor."""
    return [(image, x, y)]


def anim(anim_id, frames, sequences, boxes=None):
    """One entry of /anim.bin. frames: lists of parts (sheet frame, x, y), a module for each sheet
    frame in use. sequences: lists of steps (frame, delay, dx, dy). boxes: 12 bytes a frame."""
    modules, parts = [], []
    for frame in frames:
        for image, x, y in frame:
            module = struct.pack(">HbbB", image, 0, 0, 0)
            if module not in modules:
                modules.append(module)
            parts.append(struct.pack(">BbbB", modules.index(module), x, y, 0))
    out = struct.pack(">BH", anim_id, len(modules)) + b"".join(modules)
    out += bytes([len(frames)] + [len(f) for f in frames]) + b"".join(parts)
    out += bytes(boxes) if boxes else bytes(12 * len(frames))
    out += bytes([len(sequences)] + [len(s) for s in sequences])
    out += bytes(s[0] for seq in sequences for s in seq) + bytes(s[1] for seq in sequences for s in seq)
    return out + b"".join(struct.pack(">bb", s[2], s[3]) for seq in sequences for s in seq)


def steps(frame, count, delay):
    return [(frame, delay, 0, 0)] * count


def png(width, height, rgb):
    """A one-colour indexed PNG, split as the pak keeps it: header, palette chunk, image data."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    header = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    palette = chunk(b"PLTE", bytes(rgb))
    data = chunk(b"IDAT", zlib.compress(bytes(width + 1) * height, 9)) + chunk(b"IEND", b"")
    return header, palette, data


def pak(entries):
    """Entry count, then (count + 1) offsets from the end of that table (the last one is the end),
    all little-endian, then the entries."""
    table, offset = [], 0
    for entry in entries:
        table.append(offset)
        offset += len(entry)
    table.append(offset)
    return struct.pack("<H", len(table)) + b"".join(struct.pack("<I", o) for o in table) + b"".join(entries)


def tileset_entry(width, height, rgb):
    header, palette, data = png(width, height, rgb)
    return struct.pack("<HHH", len(header), len(data), len(palette)) + header + data + struct.pack("<H", 1) + palette


def midi(note):
    """A format 0 MIDI file: two short notes."""
    events = bytes([0, 0xC0, 0])
    for n in (note, note + 4):
        events += bytes([0, 0x90, n, 100, 0x60, 0x80, n, 0])
    events += bytes([0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events


def interface_frames():
    """interface_z (anim 7): 0 HUD frame, 1/2 hp bars, 3/4 power bars, 5-8 and 9-12 the bar counts,
    13 a timer digit, 23 the timer backdrop, 24 the shadow, 124-133 the digits 0-9."""
    frames = [[] for _ in range(134)]
    frames[0] = block(0, -104, -104)
    frames[1] = block(1, -98, -70)
    frames[2] = block(1, 33, -70)
    frames[3] = block(2, -98, 70)
    frames[4] = block(2, 40, 70)
    for n in range(4):
        frames[5 + n] = block(3 + n, -98, 58)
        frames[9 + n] = block(3 + n, 86, 58)
    frames[13] = block(7, 0, 0)
    frames[23] = block(8, 92, 18)
    frames[24] = block(9, -16, -3)
    for d in range(10):
        frames[124 + d] = block(10 + d, 0, 0)
    return frames


def main():
    os.makedirs(OUT, exist_ok=True)
    entries = []
    # Splash logo (anim 0): one block, played once.
    write("/BJAlogo", sheet([(96, 48)], 0xF8A0))
    entries.append(anim(0, [block(0, -48, -24)], [steps(0, 4, 5)]))
    # Stage layers (anims 1 and 3), drawn at the top left of the screen.
    write("/changjing_0", sheet([(208, 40)], 0xF469))
    entries.append(anim(1, [block(0, 0, 0)], [steps(0, 1, 1)]))
    write("/changjing_2", sheet([(208, 40)], 0xF964))
    entries.append(anim(3, [block(0, 0, 0)], [steps(0, 1, 1)]))
    # The HUD (anim 7): sequences 0-1 unused bars, 2-4 "round N", 5 "fight", 6-8 win/lose/draw,
    # 9 the perfect banner, 10 the combo label.
    write("/interface_z", sheet([(208, 24), (65, 12), (58, 10), (12, 10), (16, 10), (20, 10), (24, 10),
                                 (8, 12), (24, 14), (32, 6)] + [(10, 14)] * 10, 0xF222))
    frames = interface_frames()
    frames[14] = block(0, -104, -12)
    frames[15] = block(7, -30, -10)
    entries.append(anim(7, frames, [steps(0, 1, 1), steps(0, 1, 1)] + [steps(14, 4, 5) for _ in range(7)]
                        + [steps(14, 4, 5), steps(15, 2, 3)]))
    # Stage adornments (anims 8-13), each a block on a slow loop.
    adorn = {8: "/changjing0_adorn0", 9: "/changjing0_adorn1", 10: "/changjing0_adorn2",
             11: "/changjing1_adorn0", 12: "/changjing1_adorn1", 13: "/changjing2_adorn0"}
    for anim_id, name in adorn.items():
        write(name, sheet([(24, 24)], 0xF696))
        entries.append(anim(anim_id, [block(0, -12, -24)], [steps(0, 2, 10)] * (2 if anim_id == 13 else 1)))
    # Character-select portraits (anims 14-19) and the select screen (anim 20): frames 0-5 the
    # name highlights, 6 and 7 the panels, 8 the opening banner; sequences 0/4 the cursors, 1-3 the panels.
    for i in range(6):
        write("/UIpeople_%02d" % i, sheet([(64, 96)], 0xF000 | (0x123 * (i + 2)) & 0xFFF))
        entries.append(anim(14 + i, [block(0, -32, -48)], [steps(0, 2, 4)]))
    write("/UIselectPlayer", sheet([(60, 20), (100, 170), (16, 16), (208, 40)], 0xF35A))
    select = [block(0, -74, -14 + 27 * i) for i in range(6)] + [block(1, -100, -85), block(1, -100, -85), block(3, -104, -20)]
    entries.append(anim(20, select, [steps(8, 2, 3), steps(6, 3, 3), steps(7, 3, 3), steps(7, 3, 3), steps(8, 2, 3)]))
    # Faces (anims 21-26): loaded for the fight, drawn by no one.
    for i, anim_id in enumerate([21, 22, 23, 24, 25, 26]):
        write("/face_%02d" % i, sheet([(32, 32)], 0xFCA8))
        entries.append(anim(anim_id, [block(0, -16, -16)], [steps(0, 1, 1)]))
    # Loading bar runners (anim 27).
    write("/loading_anim", sheet([(16, 16)], 0xFFF0))
    entries.append(anim(27, [block(0, -8, -8)], [steps(0, 4, 2)] * 4))
    # Title and main menu (anim 28): frames 0 and 1 the title, 2-9 the eight menu items, 11-13 the
    # menu backdrop; sequences 0-4 the opening, 5 the menu arrows, 6 frame by frame, 7 the list arrows.
    write("/MainMenu_Z", sheet([(160, 60), (120, 20), (100, 16), (16, 16)], 0xF48C))
    menu = [block(0, -80, -30), block(1, -60, -10)] + [block(2, -50, -8)] * 8 + [[], block(1, -60, -10),
                                                                              block(1, -60, 30), block(0, -80, -30)]
    entries.append(anim(28, menu, [steps(0, 3, 3), steps(1, 3, 3), steps(0, 2, 3), steps(1, 3, 3), steps(1, 2, 3),
                                   steps(1, 2, 5), steps(0, 1, 1), steps(1, 2, 5)]))
    # Soft keys and cursors (anim 29): frames 0-4 the soft-key labels (drawn with their bottom
    # left or right corner at the screen's), 5 a cursor, 6 the pause panel.
    write("/Arrow_Z", sheet([(27, 14), (8, 8), (120, 80)], 0xFFC0))
    arrows = [block(0, 0, -16)] * 5 + [block(1, -4, -4), block(2, 44, 64)]
    entries.append(anim(29, arrows, [steps(6, 3, 3)] + [steps(5, 2, 4)] * 4))
    # Tutorial arrows (anim 37): sequence 0 marks x 107 on the ground, 1-10 point at the texts.
    write("/Teach_Z", sheet([(12, 12)], 0xFF40))
    entries.append(anim(37, [block(0, -6, -12), block(0, 100, 120)], [steps(0, 2, 5)] + [steps(1, 2, 5)] * 10))
    # Opening pictures (anim 38).
    write("/Open_CG", sheet([(208, 120)], 0xF036))
    entries.append(anim(38, [block(0, 0, 40)], [steps(0, 3, 5)] * 5))
    # The fighters and their effects.
    for name, frames in fight_resources.sheets().items():
        write(name, sheet(frames, fight_resources.COLOURS.get(name, 0xFFFF)))
    for anim_id, (frames, sequences, boxes) in sorted(fight_resources.anims().items()):
        entries.append(anim(anim_id, frames, sequences, boxes))
    write("/anim.bin", b"".join(entries) + bytes([255]))
    # Backgrounds: 5-7 the stages, wider than the screen; the rest full screen.
    tiles = [tileset_entry(480, 168, (60, 90, 60)) if i in (5, 6, 7) else tileset_entry(208, 208, (30, 30, 80))
             for i in range(13)]
    write("/TILESET1.pak", pak(tiles))
    for i in range(2):
        header, palette, data = png(96, 96, (90, 40 + 60 * i, 40))
        write("/GAME%d" % i, header + palette + data)
    write("/SFX.pak", pak([midi(60 + i) for i in range(19)]))
    fight_resources.write_tables(write)


if __name__ == "__main__":
    main()
