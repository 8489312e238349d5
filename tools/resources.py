#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: plain one-colour images and sprite
sheets, a MIDI file with no notes, the sales channel id and the chapters /m0.png to /m2.png
(layouts in SpriteSheet.java and Stage.load). Run it again after changing the chapters below."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, rgb):
    return rows_png(w, h, [rgb])


def rows_png(w, row_h, colours):
    """One image of several rows, one colour a row (the title menu's labels)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(c) * w for c in colours for _ in range(row_h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, row_h * len(colours), 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def sheet(frames):
    """SpriteSheet's layout: the frame count, then each frame's length and PNG bytes."""
    out = bytes([len(frames)])
    for w, h, rgb in frames:
        data = png(w, h, rgb)
        out += struct.pack(">H", len(data)) + data
    return out


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


class Map:
    """One map in Stage.load's layout."""
    def __init__(self, plan, legend):
        self.tiles = [[legend[c] for c in line] for line in plan]
        self.objects, self.encounters, self.texts = [], [], []
        self.commands, self.conditions, self.events = [], [], []

    def text(self, s):
        self.texts.append(s)
        return len(self.texts) - 1

    def cmd(self, kind, a1=0, a2=0, a3=0, a4=0):
        self.commands.append((kind, a1, a2, a3, a4))
        return len(self.commands) - 1

    def cond(self, kind, min_x=0, max_x=0, min_y=0, max_y=0):
        self.conditions.append((kind, min_x, max_x, min_y, max_y))
        return len(self.conditions) - 1

    def event(self, state, conds, cmds):
        self.events.append((state, conds, cmds))

    def area(self, x1, x2, y1, y2):
        return self.cond(2, x1, x2, y1, y2)

    def bytes(self):
        b = lambda *v: struct.pack("%db" % len(v), *v)
        out = b(len(self.tiles), len(self.tiles[0])) + b"".join(b(*row) for row in self.tiles)
        out += b(len(self.objects)) + b"".join(b(*o) for o in self.objects)
        out += b(len(self.encounters)) + b"".join(b(*e) for e in self.encounters)
        joined = "".join(self.texts).encode("utf-8")
        out += struct.pack(">H", len(joined)) + joined + b(len(self.texts))
        start = 0
        for t in self.texts:
            out += struct.pack(">hh", start, start + len(t) - 1)
            start += len(t)
        out += b(len(self.commands)) + b"".join(b(*c) for c in self.commands)
        out += b(len(self.conditions)) + b"".join(b(*c) for c in self.conditions)
        out += b(len(self.events))
        for state, conds, cmds in self.events:
            out += b(state, len(conds), *conds) + b(len(cmds), *cmds)
        return out


def chapter(maps, hero_x, hero_y):
    return b"MP" + bytes([len(maps)]) + b"".join(m.bytes() for m in maps) + bytes([hero_x, hero_y])


# tiles: . floor (frame 0), g grass (1), # wall (frame 2, blocking), D locked door (frame 3, blocking),
# s shop mat (5), e exit (6)
LEGEND = {".": 0, "g": 1, "#": 8 | 2, "D": 8 | 3, "s": 5, "e": 6}
# commands: 1 next chapter, 2 flag, 3 to map, 4 walk, 5 camera, 6 line, 7/8 pause, 9 tile, 10 object frame,
# 11 object shown, 12 item or gold, 13 battle, 14 shop, 17 stat, 18 facing, 19 narration, 20 skill, 21 party
# conditions: 1 entry, 2 area, 3 examine tile, 4 flag, 5 enemy defeated


def chapter0():
    hall = Map(["##########",
                "#.......g#",
                "#.......g#",
                "#........#",
                "#........#",
                "#........#",
                "#........#",
                "#s.......#",
                "########D#"], LEGEND)
    hall.objects = [(6, 5, 7, 1), (3, 6, 8, 1), (4, 6, 9, 1)]
    hall.event(0, [hall.cond(1)], [
        hall.cmd(6, 1, hall.text("又回到了这座监狱。这一次没有文身，没有地图，什么都没有准备。我必须找到林肯，再想办法逃出去！")),
        hall.cmd(5, -1, 0), hall.cmd(5, -1, -1), hall.cmd(2, 1, 1)])
    hall.event(0, [hall.cond(3, 6, 6, 5, 5)], [
        hall.cmd(6, 2, hall.text("这些东西你拿着，路上用得着。")),
        hall.cmd(12, 20), hall.cmd(12, 1), hall.cmd(12, 50), hall.cmd(20, 5), hall.cmd(14, 3),
        hall.cmd(6, 2, hall.text("小心看守。"))])
    hall.event(1, [hall.area(1, 1, 7, 7)], [hall.cmd(14, 4)])
    hall.event(0, [hall.area(7, 8, 1, 2), hall.cond(4, 1, 0, 1, 0)], [
        hall.cmd(13, 1, 0), hall.cmd(6, 1, hall.text("看守倒下了。"))])
    hall.event(0, [hall.cond(5, 1)], [
        hall.cmd(9, 8, 8, 0), hall.cmd(10, 1, 9), hall.cmd(11, 2, 0), hall.cmd(4, 8, 7), hall.cmd(18, 6),
        hall.cmd(7), hall.cmd(19, hall.text("牢门打开了")), hall.cmd(17, 5, 5), hall.cmd(8)])
    hall.event(1, [hall.area(8, 8, 8, 8)], [hall.cmd(3, 1, 1, 1, 6)])

    yard = Map(["########",
                "#......#",
                "#..g...#",
                "#......#",
                "#...g..#",
                "#......#",
                "#.....e#",
                "########"], LEGEND)
    yard.encounters = [(1, 0), (2, 3)]
    yard.event(0, [yard.area(6, 6, 6, 6)], [yard.cmd(1)])
    return chapter([hall, yard], 2, 2)


def chapter1():
    cell = Map(["########",
                "#......#",
                "#......#",
                "#.g....#",
                "#......#",
                "#......#",
                "#..s..e#",
                "########"], LEGEND)
    cell.encounters = [(2, 0)]
    cell.event(0, [cell.cond(1)], [
        cell.cmd(6, 2, cell.text("我跟你一起走。")), cell.cmd(21, 2), cell.cmd(17, 99), cell.cmd(20, 10)])
    cell.event(1, [cell.area(3, 3, 6, 6)], [cell.cmd(14, 0), cell.cmd(6, 2, cell.text("武器要选好。"))])
    cell.event(0, [cell.area(6, 6, 6, 6)], [cell.cmd(1)])
    return chapter([cell], 1, 1)


def chapter2():
    gate = Map(["######",
                "#....#",
                "#....#",
                "#....#",
                "######"], LEGEND)
    gate.event(0, [gate.cond(1)], [gate.cmd(6, 2, gate.text("大门就在前面了。")), gate.cmd(1)])
    return chapter([gate], 2, 2)


def main():
    write("/bin/subChanel.txt", b"0001")
    write("/1.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0")
    for name, w, h, rgb in [("net", 120, 60, (40, 90, 160)), ("sp", 120, 60, (160, 60, 40)),
                            ("title", 240, 320, (30, 40, 70)), ("title1", 240, 320, (60, 30, 30)),
                            ("arrow", 160, 16, (220, 200, 60)), ("1", 100, 150, (90, 120, 90)),
                            ("2", 100, 150, (120, 90, 90)), ("3", 240, 400, (50, 60, 100)),
                            ("4", 240, 320, (250, 250, 250)), ("111", 240, 320, (20, 20, 40)),
                            ("f0", 240, 320, (70, 60, 50)), ("att", 40, 16, (230, 80, 60)),
                            ("skil", 40, 16, (80, 120, 230)), ("item", 40, 16, (80, 200, 90)),
                            ("att1", 40, 16, (120, 60, 50)), ("skil1", 40, 16, (60, 70, 120)),
                            ("item1", 40, 16, (60, 110, 60))]:
        write("/%s.png" % name, png(w, h, rgb))
    # title menu: new game, continue, settings, help, about, exit, more games
    write("/font.png", rows_png(80, 20, [(240, 240, 240), (240, 200, 80), (120, 200, 240), (120, 240, 120),
                                         (240, 140, 200), (240, 90, 90), (160, 160, 160)]))

    man = [(8, 8, (128, 128, 128))] * 30
    for f in range(8):  # hero on the map: left, up, right, down, each standing then walking
        man[f] = (24, 24, (200, 40 + f * 20, 40))
    for f, size, rgb in [(8, (40, 40), (200, 170, 140)), (12, (40, 48), (150, 80, 200)), (13, (40, 48), (170, 100, 220)),
                         (14, (40, 48), (190, 120, 240)), (16, (40, 40), (255, 255, 120)), (17, (40, 48), (220, 60, 60)),
                         (18, (40, 48), (240, 80, 80)), (19, (40, 48), (255, 100, 100)), (22, (24, 24), (200, 120, 60)),
                         (23, (24, 24), (200, 170, 140)), (24, (24, 24), (170, 140, 200)), (25, (16, 16), (200, 200, 210)),
                         (26, (16, 16), (140, 110, 70)), (27, (16, 16), (80, 200, 200)), (28, (16, 16), (250, 210, 40)),
                         (29, (16, 16), (255, 255, 255))]:
        man[f] = size + (rgb,)
    write("/man.png", sheet(man))

    tiles = [(24, 24, rgb) for rgb in [(90, 90, 90), (60, 130, 60), (40, 30, 30), (110, 70, 30), (100, 100, 100),
                                       (150, 40, 40), (220, 220, 60)]]
    objects = [(24, 24, rgb) for rgb in [(60, 60, 220), (200, 140, 40), (140, 40, 140)]]
    enemies = [(80, 80, rgb) for rgb in [(90, 160, 90), (110, 180, 110), (130, 200, 130),
                                         (160, 90, 90), (180, 110, 110), (200, 130, 130)]]
    for n, maker in enumerate([chapter0, chapter1, chapter2]):
        write("/m%d.png" % n, maker())
        write("/p%d.png" % n, sheet(tiles + objects))
        write("/60b%d.png" % n, sheet(enemies if n < 2 else enemies[:3]))


main()
