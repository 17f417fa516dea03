"""Items, consumables, inner arts and the menu/battle/help texts (loader streams 1-5, 21-24).

Formats follow the readers: BattleScreen.loadItems (stream 2), GameScreen.readSkills (stream 5),
the rest are TextTable streams. Dialogue-style text avoids 'A'..'D' (colour markers in drawText).
"""
from gen_common import Writer, text_table

# id: (name, type, atk, def, crit, root, hp, mp, rank (price = rank*rank/2), itemLevel, speed)
# ids 1..10: one item per equipment kind 0..9 (kinds 0-4 go in slot 0); 1 is the starting weapon.
ITEMS = [
    ('无', 0, 0, 0, 0, 0, 0, 0, 0, 99, 0),
    ('铁剑', 0, 6, 0, 1, 0, 0, 0, 8, 0, 0),
    ('钢刀', 1, 7, 0, 0, 0, 0, 0, 8, 0, 0),
    ('长枪', 2, 8, 0, 0, 0, 0, 0, 9, 0, 0),
    ('木杖', 3, 4, 0, 0, 3, 0, 0, 8, 0, 0),
    ('铁扇', 4, 5, 0, 3, 0, 0, 0, 8, 0, 0),
    ('布衣', 5, 0, 5, 0, 0, 20, 0, 8, 0, 0),
    ('头巾', 6, 0, 2, 0, 0, 10, 0, 6, 0, 0),
    ('布鞋', 7, 0, 2, 0, 0, 0, 0, 6, 0, 2),
    ('腰带', 8, 0, 1, 0, 1, 0, 10, 6, 0, 0),
    ('玉佩', 9, 0, 0, 2, 2, 0, 10, 7, 0, 0),
    ('精钢剑', 0, 14, 0, 2, 0, 0, 0, 16, 10, 0),
    ('信物', 10, 0, 0, 0, 0, 0, 0, 0, 0, 0),
]

# id: (name, type, hp, mp, area (1 = whole party), flags, value (price = value*value/2))
CONSUMABLES = [
    ('小还丹', 0, 60, 0, 0, 0, 5),
    ('回气丹', 1, 0, 30, 0, 0, 5),
    ('金创药', 0, 50, 0, 1, 0, 8),
    ('凝神散', 1, 0, 25, 1, 0, 8),
    ('大还丹', 0, 200, 0, 0, 0, 10),
    ('大回气丹', 1, 0, 100, 0, 0, 10),
]

# inner arts, slots 0..5: (name, type, cost, effect 1, effect 2, effect 3, power rate, extra)
# effects are combat skills: 1 damage one, 2 damage all, 3 heal one, 4 heal all (0 = none);
# a learned art adds rate * (art level + 10) percent to those skills.
ARTS = [
    ('破军诀', 0, 0, 1, 0, 0, 2, 0),
    ('横扫诀', 0, 0, 2, 0, 0, 2, 0),
    ('回春诀', 1, 0, 3, 0, 0, 2, 0),
    ('普济诀', 1, 0, 4, 0, 0, 1, 0),
    ('刚柔诀', 0, 0, 1, 2, 0, 1, 0),
    ('归元诀', 1, 0, 1, 3, 4, 1, 0),
]

HELP = [
    '【地图操作】',
    '方向键或2468键：行走',
    '5键：确定',
    '左软键：快捷菜单',
    '右软键：游戏菜单',
    '1键：当前提示',
    '3键：任务',
    '7键：内功',
    '9键：驾车或下车',
    '',
    '【游戏菜单】',
    '可查看装备、物品、',
    '内功、任务，',
    '也可存档和设置音量。',
    '',
    '',
    '【战斗操作】',
    '上：攻击',
    '左：技能',
    '下：物品',
    '右：购买药品',
    '5键：确定',
    '右软键：返回',
    '',
    '敌人全部倒下即胜利，',
    '我方全部倒下即失败。',
]

INFO = [''] * 36
INFO[7:10] = ['保存游戏', '音量设置', '返回主菜单']
INFO[10:15] = ['即时存档', '获得3000两银子', '经验银子加倍', '开启驾车', '全员升级']
INFO[17:36] = [
    '战斗开始',          # 17 after the opening sweep
    '请选择指令',        # 18 command menu
    '攻击',              # 19 menu: attack
    '技能',              # 20 menu: skills
    '物品',              # 21 menu: items
    '购买药品',          # 22 menu: shop
    '请选择目标',        # 23 target choice
    '我方行动',          # 24 next member's turn
    '请选择要买的药品',  # 25 battle shop
    '请选择物品',        # 26 item use
    '战斗胜利',          # 27 rewards
    '没有可用的技能',    # 28 no skills
    '造成伤害',          # 29 + damage
    '暴击！造成伤害',    # 30 + damage
    '技能伤害',          # 31 + damage
    '技能暴击！伤害',    # 32 + damage
    '恢复',              # 33 + amount
    '点生命',            # 34
    '点内力',            # 35
]

INTRO = ['很久以前', '江湖纷争不断', '一位少年', '离开了家乡', '旅程由此开始']
TITLES = ['第一章 启程', '第二章', '第三章']


def items_stream():
    w = Writer().byte(len(ITEMS))
    for _, kind, atk, dfn, crit, root, hp, mp, rank, level, speed in ITEMS:
        w.byte(kind).short(atk).short(dfn).byte(crit).byte(root).short(hp).short(mp)
        w.byte(rank).byte(level).short(speed)
    w.byte(len(CONSUMABLES))
    for _, kind, hp, mp, area, flags, value in CONSUMABLES:
        w.byte(kind).short(hp).short(mp).byte(area).byte(flags).short(value)
    return w.bytes()


def arts_stream():
    w = Writer().byte(len(ARTS))
    for art in ARTS:
        for v in art[1:]:
            w.byte(v)
    return w.bytes()


STREAMS = {
    1: text_table([i[0] for i in ITEMS]),
    2: items_stream(),
    3: text_table([c[0] for c in CONSUMABLES]),
    4: text_table([a[0] for a in ARTS]),
    5: arts_stream(),
    21: text_table(HELP),
    22: text_table(INFO),
    23: text_table(INTRO),
    24: text_table(TITLES),
}
FILES = {}
