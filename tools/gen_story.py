"""Story content: streams 0 (main-menu pages), 12 (quests), 13/14 (quest names/infos),
17 (Navigator bytecode), 18 (dialogue lines), 19 (speaker names), 20 (scenes).

Text holds no letters A-D (GameScreen draws them as colour markers), but for the one highlighted
word of the talker's line: 'A' switches the highlight colour on and off again.
"""
from gen_common import Writer, text_table

# Leader tile positions (must be walkable on gen_world's maps).
MAP0_START = (7, 8)     # new game: map 0, then a scripted walk 2 tiles down
MAP3_ARRIVE = (7, 3)    # event 8: map 0 -> map 3 (WorldMapTest expects it)
MAP0_BACK = (7, 16)     # event 11: map 3 -> map 0, above its exit (7, 18)
MAP1_ARRIVE = (3, 10)   # event 26: map 3 -> map 1, right of its exit (1, 10)
MAP3_EAST = (26, 10)    # event 27: map 1 -> map 3, left of the field's exit (28, 10)

# ---- speakers: name, unit for the portrait (-1 none, 0..7 party member, >= 8 the appearance
# id whose Unit.portraitIds entry is shown: gen_world's 12 talker, 13 yes/no person,
# 19 quest giver, 21 battle person, 23 quest NPC)
SPEAKERS = [('少侠', 0), ('小青', 1), ('村长', 19), ('旁白', -1), ('老人', 12), ('守卫', 23),
            ('头领', 21), ('书生', 13)]
HERO, QING, ELDER, NARR, OLD, GUARD, BOSS, SCHOLAR = range(8)

HIGHLIGHTED = '村外有A野兽A出没，小心。'  # the only text with colour markers

# ---- scenes: name -> lines of (speaker, text). The hint scenes (key '1' on the map, scene
# variables[0] + sceneOffset) come last.
SCENES = [
    ('start', [(NARR, '少侠初到小村。'), (HERO, '先四处看看吧。')]),
    ('talk', [(OLD, HIGHLIGHTED), (HERO, '多谢老人家。')]),
    ('tip', [(NARR, '在地图上按1键可听提示。')]),
    ('ask', [(SCHOLAR, '要听我讲讲武功吗？')]),
    ('no', [(SCHOLAR, '那就算了。')]),
    ('opt1', [(HERO, '刀法')]),
    ('opt2', [(HERO, '剑法')]),
    ('opt3', [(HERO, '拳法')]),
    ('ans1', [(SCHOLAR, '刀要快。')]),
    ('ans2', [(SCHOLAR, '剑要稳。')]),
    ('ans3', [(SCHOLAR, '拳要狠。')]),
    ('give', [(ELDER, '帮我三件事：找回信物，打败山贼，再去见守卫。'), (HERO, '好。')]),
    ('wait', [(ELDER, '事情办得如何？')]),
    ('thanks', [(ELDER, '多谢少侠！')]),
    ('join', [(QING, '带上我一起闯荡江湖吧。'), (HERO, '好，一起走！'), (NARR, '小青加入了队伍。')]),
    ('guard', [(GUARD, '村长让你来的？我知道了。')]),
    ('boss', [(BOSS, '此路不通！')]),
    ('after', [(BOSS, '好身手，今天就到这里。')]),
    ('retire', [(HERO, '就此归隐山林吗？')]),
    ('stay', [(HERO, '江湖还没走完。')]),
    ('stone', [(NARR, '石碑上刻着字。')]),
    ('sky', [(HERO, '看天象')]),
    ('swap', [(HERO, '换人带路')]),
    ('leave', [(HERO, '离开')]),
    ('alone', [(NARR, '只有你一人。')]),
    ('anew', [(HERO, '重新开始')]),
    ('load', [(HERO, '读取存档一')]),
    ('give_up', [(HERO, '认输')]),
    ('no_save', [(NARR, '没有存档。')]),
    ('hint0', [(NARR, '先和村里的人说说话。')]),
    ('hint1', [(NARR, '去村外完成村长的三件事。')]),
    ('hint2', [(NARR, '江湖任你行。')]),
]
S = dict((name, i) for i, (name, _) in enumerate(SCENES))
HINTS = S['hint0']

# ---- quests: four goals (type, target, need) (type 3 = unused), reward type, reward value.
# Goal types: 0 collect item, 1 defeat enemy kind, 2 talk (target = scene). Reward types:
# 1 item, 3 combat skill, 6 inner art.
QUESTS = [
    ('寻找信物', '村长的信物被野兽叼走了，找回来。', [(0, 12, 1)], 1, 11),
    ('击败山贼', '村外山贼伤人，去打败他。', [(1, 8, 1)], 3, 2),
    ('拜访守卫', '去村外见见守卫。', [(2, S['guard'], 1)], 6, 1),
]

# ---- Navigator bytecode. Each command is an opcode and its operands, all shorts.
OPS = {'end': 0, 'scene': 1, 'message': 2, 'yesno': 3, 'choice': 4, 'gochoice': 5, 'title': 6,
       'reward': 7, 'transition': 8, 'wait': 9, 'move': 10, 'map': 11, 'leader': 12, 'join': 13,
       'ally': 14, 'battle': 15, 'quest': 16, 'questreward': 17, 'flagoff': 18, 'weather': 19,
       'shop': 20, 'dialog': 21, 'state': 22, 'set': 23, 'add': 24, 'ifvar': 25, 'ifquest': 26,
       'goto': 27, 'ifsave': 28}
ARGS = {'end': 0, 'scene': 1, 'message': 2, 'yesno': 2, 'choice': 4, 'gochoice': 0, 'title': 2,
        'reward': 4, 'transition': 1, 'wait': 1, 'move': 7, 'map': 3, 'leader': 1, 'join': 1,
        'ally': 2, 'battle': 7, 'quest': 1, 'questreward': 1, 'flagoff': 1, 'weather': 1,
        'shop': 3, 'dialog': 1, 'state': 1, 'set': 2, 'add': 2, 'ifvar': 3, 'ifquest': 3,
        'goto': 1, 'ifsave': 2}
# 'ifvar v value else' / 'ifquest q state else' go on when equal, else jump to label else;
# 'ifsave slot else' goes on when the save slot holds a game.
# Variables: 0 hint number (0..2), 1 member 1 joined, 2 leader, 3 weather on, 99 event index.
ME = -1  # flagoff: the event that started the script

ENTRIES = {
    0: [('title', 0, 0), ('map', 0) + MAP0_START, ('transition', 0),
        ('move', 2, 8, 0, -1, -1, -1, 0), ('scene', S['start']), ('transition', 1), ('end',)],
    # 1 talk with portrait, then a message
    1: [('scene', S['talk']), ('message', S['tip'], 1), ('end',)],
    # 2 yes/no, then a choice of three (answers at entries 17..19)
    2: [('yesno', S['ask'], S['no']), ('choice', S['opt1'], S['opt2'], S['opt3'], 17), ('gochoice',)],
    # 3 chest
    3: [('reward', 0, 2, 1, 1), ('reward', 1, 4, 0, 0), ('flagoff', ME), ('end',)],
    # 4 locked chest
    4: [('dialog', 15)],
    # 5/6/7 shops: equipment (item level 0, quality 1), consumables, sell
    5: [('shop', 0, 1, 0)],
    6: [('shop', 1, 0, 0)],
    7: [('shop', 2, 0, 0)],
    # 8 exit to map 3
    8: [('map', 3) + MAP3_ARRIVE, ('transition', 2), ('end',)],
    # 9 quest giver
    9: [('ifquest', 0, 3, '@given'), ('scene', S['give']),
        ('quest', 0), ('quest', 1), ('quest', 2), ('set', 0, 1), ('end',),
        '@given', ('ifquest', 0, 2, '@r1'), ('questreward', 0),
        '@r1', ('ifquest', 1, 2, '@r2'), ('questreward', 1),
        '@r2', ('ifquest', 2, 2, '@r3'), ('questreward', 2),
        '@r3', ('ifquest', 0, 4, '@busy'), ('ifquest', 1, 4, '@busy'), ('ifquest', 2, 4, '@busy'),
        ('scene', S['thanks']), ('set', 0, 2), ('end',),
        '@busy', ('scene', S['wait']), ('end',)],
    # 10 second member joins
    10: [('scene', S['join']), ('join', 1), ('set', 1, 1), ('flagoff', ME), ('end',)],
    # 11 exit back to map 0
    11: [('map', 0) + MAP0_BACK, ('transition', 2), ('end',)],
    # 12/13 map enemies (figure slots 0 and 1)
    12: [('battle', 8, 1, -1, 0, 0, 0, 0), ('flagoff', ME), ('end',)],
    13: [('battle', 8, 1, 9, 2, 0, 0, 1), ('flagoff', ME), ('end',)],
    # 14 scripted battle that may be lost, with an ally (kind 11); then the end if wished
    14: [('scene', S['boss']), ('ally', 0, 11), ('battle', 10, 1, -1, 0, 0, 1, -1), ('ally', 0, 0),
         ('scene', S['after']), ('flagoff', ME), ('yesno', S['retire'], S['stay']),
         ('state', 22)],
    # 15 stone: weather + wait + overview, switch leader, or leave (entries 20..22)
    15: [('scene', S['stone']), ('choice', S['sky'], S['swap'], S['leave'], 20), ('gochoice',)],
    # 16 quest NPC (its scene is the talk goal of quest 2)
    16: [('scene', S['guard']), ('end',)],
    17: [('scene', S['ans1']), ('end',)],
    18: [('scene', S['ans2']), ('end',)],
    19: [('scene', S['ans3']), ('end',)],
    20: [('ifvar', 3, 0, '@calm'), ('weather', 2), ('set', 3, 1), ('goto', '@look'),
         '@calm', ('weather', 0), ('set', 3, 0),
         '@look', ('wait', 20), ('state', 19)],
    21: [('ifvar', 1, 1, '@alone'), ('ifvar', 2, 0, '@back'), ('leader', 1), ('set', 2, 1), ('end',),
         '@back', ('leader', 0), ('set', 2, 0), ('end',),
         '@alone', ('scene', S['alone']), ('end',)],
    22: [('choice', S['anew'], S['load'], S['give_up'], 23), ('gochoice',)],
    23: [('state', 25)],
    24: [('ifsave', 0, '@none'), ('state', 26), '@none', ('scene', S['no_save']), ('end',)],
    25: [('state', 20)],
    # 26 exit to map 1, 27 back to the field
    26: [('map', 1) + MAP1_ARRIVE, ('transition', 2), ('end',)],
    27: [('map', 3) + MAP3_EAST, ('transition', 2), ('end',)],
}
START = 0


def assemble(entries):
    """Returns (entry code indices, code shorts)."""
    labels, offsets, code, fix = {}, [], [], []
    for n in range(len(entries)):
        offsets.append(len(code))
        for item in entries[n]:
            if isinstance(item, str):
                assert item not in labels, item
                labels[item] = len(code)
                continue
            op, args = item[0], list(item[1:])
            assert len(args) == ARGS[op], item
            code.append(OPS[op])
            for a in args:
                if isinstance(a, str):
                    fix.append((len(code), a))
                    a = 0
                code.append(a)
    for at, label in fix:
        code[at] = labels[label]
    return offsets, code


def navigator():
    offsets, code = assemble(ENTRIES)
    w = Writer().short(START).short(len(offsets))
    for o in offsets:
        w.short(o)
    w.short(len(code))
    for c in code:
        w.short(c)
    return w.bytes()


def scenes():
    lines = [line for _, scene in SCENES for line in scene]
    w = Writer().byte(len(SPEAKERS))
    for _, unit in SPEAKERS:
        w.byte(unit)
    w.short(len(SCENES)).short(HINTS).short(len(lines))
    start = 0
    for _, scene in SCENES:
        w.short(start)
        start += len(scene)
    for _, scene in SCENES:
        w.byte(len(scene))
    for speaker, _ in lines:
        w.byte(speaker).byte(0)
    return w.bytes(), [text for _, text in lines]


def quests():
    w = Writer().short(len(QUESTS))
    for _, _, goals, reward, value in QUESTS:
        goals = goals + [(3, 0, 0)] * (4 - len(goals))
        for kind, target, need in goals:
            w.byte(kind).short(target).byte(need)
        w.byte(reward).short(value)
    return w.bytes()


def pages():
    """ScriptEngine pages, numbered as GameApp's main menu addresses them (entry 6 and 262)."""
    book = [(6, ['关于', '', '武侠角色扮演游戏', '版本 1.0']),
            (262, ['更多游戏', '', '敬请期待'])]
    w = Writer().short(len(book))
    for number, lines in book:
        w.short(number).short(len(lines))
        for line in lines:
            w.utf(line)
    return w.bytes()


def _build():
    scene_stream, lines = scenes()
    texts = lines + [n for n, _ in SPEAKERS] + [q[0] for q in QUESTS] + [q[1] for q in QUESTS]
    for t in texts:
        assert [c for c in t if c in 'ABCD'] == (['A', 'A'] if t == HIGHLIGHTED else []), t
    return {
        0: pages(),
        12: quests(),
        13: text_table([q[0] for q in QUESTS]),
        14: text_table([q[1] for q in QUESTS]),
        17: navigator(),
        18: text_table(lines),
        19: text_table([n for n, _ in SPEAKERS]),
        20: scene_stream,
    }


STREAMS = _build()
FILES = {}
