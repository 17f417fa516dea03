"""Units, combat skills, the event table and the maps (streams 6-11, 15, 16; 'd' maps; 'm' images).

Layouts are documented on the Java readers: Unit.readData, Unit.readExtraData, WorldMap (map file),
WorldMap.readMapData / readMapInfo, BattleScreen.loadEvents.
"""
import struct
import zlib

from gen_common import Writer, text_table

# ---- unit kinds: 0..7 party, 8 map enemy A, 9 map enemy B, 10 boss, 11 ally ----
NAMES = ['少侠', '小青', '李四', '王五', '赵六', '钱七', '孙八', '周九',
         '山贼', '野狼', '黑风寨主', '镖师']
HERO = dict(lv=1, hp=(60, 12), mp=(20, 5), atk=(10, 3), df=(3, 1), root=(5, 2), exp=0, silver=0)
KINDS = [HERO] * 8
KINDS[1] = dict(HERO, hp=(50, 10), mp=(30, 6), atk=(8, 2), df=(2, 1), root=(7, 3))
# Map enemies' silver (silverBase + level): 10 at the start + the chest's sabre sold (35) + battle A
# (33) + battle B (33 + 34 + 34) = 179 buys one item of the equipment shop (168 and up).
KINDS += [
    dict(lv=2, hp=(20, 8), mp=(0, 0), atk=(8, 2), df=(2, 1), root=(2, 1), exp=10, silver=30),
    dict(lv=3, hp=(24, 9), mp=(0, 0), atk=(9, 2), df=(3, 1), root=(3, 1), exp=14, silver=30),
    dict(lv=5, hp=(50, 10), mp=(0, 0), atk=(10, 2), df=(3, 1), root=(4, 1), exp=40, silver=30),
    dict(lv=2, hp=(40, 8), mp=(0, 0), atk=(9, 2), df=(3, 1), root=(3, 1), exp=0, silver=0),
]
# battle sprite 's' id = 64 - spriteSize: enemies 9, 8, 4, 7 -> 's' 55, 56, 60, 57 (one-frame
# sprites). Heroes are drawn from ImageBank game.frames[19 - spriteSize] = 6..9 (strips 's' 51..54),
# clear of the effect banks 0..4 and the vehicle bank 5.
SPRITE_SIZE = [13, 12, 11, 10] * 2 + [9, 8, 4, 7]
MAGIC_KIND = [0] * 8 + [0, 1, 2, 0]
ATTACK_EFFECT = [0] * 8 + [0, 1, 2, 0]
ATTACK_AREA = [0] * 8 + [0, 0, 1, 0]
CRIT = [5] * 8 + [5, 5, 10, 5]
DROP_GROUP = [0] * 12
POTION_DROP = [0] * 8 + [0, 1, 4, 0]
TYPE_MASK = [0x3FF] * 8 + [0] * 4
START_SKILLS = [[1, 3], [2, 4]] + [[1]] * 6 + [[]] * 4

# appearance ids 0..37 (Unit.portrait; speaker values >= 8 index portraitIds the same way):
# 0..7 party, 8..11 as the kinds, 12 talker, 13 yes/no person, 14 chest, 15 locked chest,
# 16..18 shopkeepers (equipment, consumables, selling), 19 quest giver, 21 battle trigger person,
# 22 overview/weather/ending person, 23 quest NPC; the rest unused.
# portraitIds value v shows 'p' image 25 + v (0 = none); the portraits are 'p' 26..29 (v 1..4).
PORTRAITS = [1, 2, 3, 4, 3, 4, 3, 4] + [3, 4, 3, 4] + [3, 4, 0, 0, 3, 4, 3, 4, 0, 3, 4, 3] + [0] * 14

# ---- combat skills 0..4: strike, damage one, damage all, heal one, heal all ----
SKILL_NAMES = ['普通攻击', '破空斩', '横扫千军', '回春术', '甘霖术']
SKILLS = dict(target=[0, 0, 1, 2, 3], cost=[0, 8, 16, 10, 20], action=[1, 2, 2, 2, 2],
              slot=[0, 1, 2, 3, 4], kind=[0, 0, 3, 0, 0], atk=[10, 15, 10, 0, 0], root=[0, 5, 3, 0, 0])


def unit_data():
    w = Writer().byte(len(KINDS))
    columns = [[k['lv'] for k in KINDS], SPRITE_SIZE, MAGIC_KIND, ATTACK_EFFECT, ATTACK_AREA, CRIT,
               DROP_GROUP, POTION_DROP]
    for stat in ('hp', 'mp', 'atk', 'df', 'root'):
        columns += [[k[stat][0] for k in KINDS], [k[stat][1] for k in KINDS]]
    columns += [[k['exp'] for k in KINDS], [k['silver'] for k in KINDS]]
    for column in columns:
        w.raw(column)
    for mask in TYPE_MASK:
        w.short(mask)
    for skills in START_SKILLS:
        w.byte(len(skills)).raw(skills)
    return w.byte(len(PORTRAITS)).raw(PORTRAITS).bytes()


def skill_data():
    w = Writer().byte(len(SKILL_NAMES))
    for key in ('target', 'cost', 'action', 'slot', 'kind', 'atk', 'root'):
        w.raw(SKILLS[key])
    return w.bytes()


# ---- maps: events as (kind, script entry, tile x, tile y, figure slot, appearance) ----
# kinds: 0 person, 1 chest, 2 exit/trigger tile, 3 map enemy
MAP0_EVENTS = [  # map 0, currentMap 1, global event indices 0..9
    (0, 1, 3, 4, 0, 12),    # talker with a portrait
    (0, 2, 11, 4, 1, 13),   # yes/no + choice
    (1, 3, 2, 2, 2, 14),    # chest
    (1, 4, 12, 2, 3, 15),   # locked chest
    (0, 5, 4, 7, 4, 16),    # equipment shop
    (0, 6, 7, 7, 5, 17),    # consumables shop
    (0, 7, 10, 7, 6, 18),   # selling
    (2, 8, 7, 18, -1, 0),   # exit to map 3
    (0, 9, 11, 12, 7, 19),  # quest giver
    (0, 10, 3, 12, 8, 1),   # joining member (party member 1's looks)
]
MAP1_EVENTS = [  # map 1, currentMap 2, global event index 10
    (2, 27, 1, 10, -1, 0),  # exit back to map 3
]
MAP3_EVENTS = [  # map 3, currentMap 4, global event indices 11..17
    (2, 11, 7, 1, -1, 0),   # exit back to map 0
    (3, 12, 10, 20, 0, 8),  # map enemy A (kind 8)
    (3, 13, 20, 15, 1, 9),  # map enemy B (kind 9)
    (0, 14, 15, 24, 2, 21),  # scripted battle
    (0, 15, 5, 10, 3, 22),  # overview / weather / ending
    (0, 16, 25, 25, 4, 23),  # quest NPC
    (2, 26, 28, 10, -1, 0),  # exit to map 1
]
EVENTS = {1: MAP0_EVENTS, 2: MAP1_EVENTS, 4: MAP3_EVENTS}  # by currentMap


def event_table():
    w = Writer().byte(8)
    for m in range(8):
        w.byte(len(EVENTS.get(m, [])))
    for m in range(8):
        for e in EVENTS.get(m, []):
            w.byte(e[0]).byte(e[1])
    return w.bytes()


def map_file(width, height, tile, wall, events):
    w = Writer().byte(width).byte(height)
    cells = [(x, y) for y in range(height) for x in range(width)]
    w.raw([tile(x, y) for x, y in cells]).raw([1 if wall(x, y) else 0 for x, y in cells])
    w.byte(len(events))
    for e in events:
        w.byte(e[2]).byte(e[3]).byte(e[4]).byte(e[5])
    return w.bytes()


# tiles: 0 floor, 1 wall, 2 grass, 3 tree, 4 path, 5 water, 6 door, 7 rug
def room_wall(x, y):
    return x in (0, 14) or y in (0, 19)


def room_tile(x, y):
    if (x, y) == (7, 18):
        return 6
    if room_wall(x, y):
        return 1
    return 7 if 6 <= x <= 8 and 14 <= y <= 16 else 0


def meadow_tile(x, y):  # map 1: one screen of grass in trees, a path from its exit (1, 10)
    return 3 if room_wall(x, y) else 4 if y == 10 else 2


def field_wall(x, y):
    return x in (0, 29) or y in (0, 29) or (18 <= x <= 22 and 4 <= y <= 7) or (8 <= x <= 9 and 8 <= y <= 9)


def field_tile(x, y):
    if (x, y) == (7, 1):
        return 6
    if (x, y) == (28, 10):
        return 4
    if 18 <= x <= 22 and 4 <= y <= 7:
        return 5
    if field_wall(x, y):
        return 3
    return 4 if x == 7 or y == 26 else 2


# ---- images: one-colour PNGs ----
def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


TILE_COLOURS = [(176, 128, 80), (80, 48, 32), (96, 160, 64), (32, 80, 32), (192, 160, 96),
                (48, 96, 192), (128, 64, 0), (160, 48, 48)] + [(128, 128, 128)] * 8
FIGURE_COLOURS = ([(230, 60, 60), (60, 200, 230), (230, 200, 60), (160, 60, 230), (60, 230, 120),
                   (230, 130, 60), (240, 240, 240), (120, 120, 240)]
                  + [(200, 0, 0), (110, 90, 70), (60, 0, 0), (0, 120, 200)]
                  + [(250, 220, 180), (250, 180, 220), (200, 150, 40), (120, 90, 20), (40, 160, 160),
                     (40, 160, 80), (160, 160, 40), (250, 250, 120), (150, 150, 150), (200, 100, 200),
                     (100, 200, 100), (255, 160, 0)] + [(150, 150, 150)] * 14)

FILES = {'d/0': map_file(15, 20, room_tile, room_wall, MAP0_EVENTS),
         'd/1': map_file(15, 20, meadow_tile, room_wall, MAP1_EVENTS),
         'd/3': map_file(30, 30, field_tile, field_wall, MAP3_EVENTS)}
for i, colour in enumerate(TILE_COLOURS):           # 'm' 0..15 tiles 16x16
    FILES['m/%d' % i] = png(16, 16, colour)
for i, colour in enumerate(FIGURE_COLOURS):         # 'm' 16..53 appearances 16x24
    FILES['m/%d' % (16 + i)] = png(16, 24, colour)
FILES['m/54'] = png(24, 24, (140, 90, 40))          # vehicle
FILES['m/55'] = png(16, 16, (0, 0, 0))

STREAMS = {
    6: text_table(NAMES),        # enemyNames by kind
    7: unit_data(),
    8: text_table(NAMES),        # unitNames by kind
    9: text_table(SKILL_NAMES),  # effectNames: combat skills
    10: skill_data(),
    11: event_table(),
    15: Writer().byte(8).raw([0, 0, 1, 0, 1, 0, 0, 0]).raw([0, 0, 1, 0, 1, 0, 0, 0]).bytes(),  # outdoor, mapBg
    16: Writer().short(65).short(64).short(65).bytes(),  # lengths of mapItems, mapFlags, mapData
}
