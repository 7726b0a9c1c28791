#!/usr/bin/env python3
"""Writes the text and UI resources the game reads into src/main/resources/.

Standard library only. Makes:
  /loading.pak  0: loading header and tips (GameCanvas.loadResources, showLoading, drawLoading)
  /menu.pak     0: the overwrite question, 1: the help dialog header, 2: the 20 menu texts
  /help         the help text appended to menu.pak 1
  /main.pak     0-3: UI images (PNG, blank placeholders: plain fills), 4: labels of GameScreen
                states 3, 4 and 7
  /talk.pak     0-15: help pages, story entries, 13: shop lines, 15: labels of states 1 and 5
  /s.pak        0: message lines of GameScreen.showMessage, 1: the Overlay purchase prompts
  /5.wav        the sound GameCanvas.playSound plays

A pak is a big-endian short entry count, then for each entry an int length and its bytes.
Texts are UTF-8; lists of lines are joined with '\\n' and never end with one, because
Painter.split would add an empty last line (which breaks the story pairs).

Level and sprite data are made elsewhere.
"""
import os
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, "src", "main", "resources")


# ---------------------------------------------------------------- writers

def text(s):
    return s.encode("utf-8")


def lines(items):
    for item in items:
        assert "\n" not in item, item
    return text("\n".join(items))


def pak(entries):
    out = [struct.pack(">h", len(entries))]
    for data in entries:
        out.append(struct.pack(">i", len(data)))
        out.append(data)
    return b"".join(out)


def png(width, height, pixel):
    """An RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)  # filter: none
        for x in range(width):
            raw.extend(pixel(x, y))

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))


def wav(freq, seconds=0.2, rate=8000):
    """A plain beep: 8-bit unsigned mono PCM, square wave with a short fade at both ends."""
    count = int(rate * seconds)
    fade = rate // 100
    samples = bytearray()
    for i in range(count):
        level = min(1.0, i / fade, (count - 1 - i) / fade)
        high = (i * freq * 2 // rate) % 2 == 0
        samples.append(128 + int((40 if high else -40) * level))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(samples)) + bytes(samples))


# ---------------------------------------------------------------- UI images (main.pak 0-3)

def flat(width, height, color):
    """A blank placeholder: one plain fill."""
    return png(width, height, lambda x, y: color)


UI_IMAGES = [
    flat(10, 4, (0xFF, 0xFF, 0xFF, 255)),  # paintCounter draws frame 0 between the two digits of the stage number
    flat(8, 8, (0, 0, 0, 0)),              # frame 1 under the stage number
    flat(8, 8, (0x0A, 0x3A, 0x80, 255)),   # drawFrame's edge, turned (transforms 2, 6, 5) for each side
    flat(8, 8, (0x0A, 0x3A, 0x80, 255)),   # drawFrame's corner, turned (2, 5, 4) for each corner
]


# ---------------------------------------------------------------- texts

LOADING = [
    "正在载入……",
    "跳到敌人头上就能打倒它。",
    "在空中按下键，可以向下猛砸。",
    "按#键随时进入商店购买道具。",
    "按7键开启能量护体，碰到的敌人都会受伤。",
    "打倒敌人积累经验，经验满了等级就会提升。",
    "买了飞弹手套，就能按5键发射飞弹。",
    "来到出口按下键，进入下一关。",
    "左软键打开菜单，右软键查看属性。",
]

MENU_QUESTION = "已有游戏进度，开始新游戏将覆盖原有进度。\n确定：开始新游戏\n返回：回到菜单"

MENU_HELP_HEADER = "游戏帮助"

# Items 0..17 (item k is sprite k of GameCanvas.enterMenu), then the two soft keys.
MENU_TEXTS = [
    "返回",       # 0: not on any page; selecting it backs out
    "回主菜单",   # 1: pause menu: quit to the main menu
    "退出游戏",   # 2: exit
    "开始游戏",   # 3: new game (the width of this text sizes every item cell)
    "继续游戏",   # 4: continue the saved run
    "游戏帮助",   # 5: help dialog
    "关于游戏",   # 6: about dialog (GameCanvas.helpText)
    "游戏设置",   # 7: settings (opens menu page 1, which has no order)
    "音量：低",   # 8: settings byte 0 = 1
    "音量：中",   # 9: = 2
    "音量：高",   # 10: = 3
    "关闭声音",   # 11: = 0
    "提升等级",   # 12: pause menu: buy a higher rank
    "--",         # 13: unused
    "--",         # 14: unused
    "购买金币",   # 15: pause menu: buy 4000 coins
    "进入商店",   # 16: pause menu: shop
    "声音设置",   # 17: options screen (screen 10)
    "确定",       # 18: left soft key
    "返回",       # 19: right soft key
]

HELP = """【游戏操作】
左右键或4、6键：移动，按住加速奔跑
上键或2键：跳跃；1、3键：向左、向右跳
下键或8键：蹲下；在空中按下：向下猛砸；在斜坡上按下：滑行
跳到敌人头上：攻击敌人
5键或确定键：发射飞弹（需要魔法果或飞弹手套）
7键：开启、关闭能量护体（消耗能量，碰到的敌人会受伤）
#键：进入商店
左软键：菜单（商店、购买金币、提升等级、帮助、回主菜单）
右软键：查看属性
在出口处按下键：进入下一关

【地图】
方向键选择已到达的关卡，确定键进入。

【对话与说明】
下键、8键或确定键：下一页；上键、2键：上一页。
说明页按0键跳过。

【成长】
打倒敌人得到经验，经验满了等级提升，生命上限和攻击随之提高。
生命耗尽后，可在9秒内选择继续。"""

# talk.pak 15: read while GameScreen states 1 and 5 are active.
TALK_LABELS = [
    "蘑菇怪",     # 0: hit text of enemy type 13 (shown as "N级 " + text)
    "刺猬兵",     # 1: type 14
    "爆爆虫",     # 2: type 15
    "飞天鼠",     # 3: type 16
    "跳跳蛙",     # 4: type 17
    "石头人",     # 5: type 18
    "恶狼",       # 6: type 19
    "飞鱼",       # 7: type 20
    "食人鱼",     # 8: type 21
    "狐狸兵",     # 9: type 22
    "幽灵",       # 10: type 23
    "小火球",     # 11: not read
    "冰块怪",     # 12: not read
    "沙虫",       # 13: not read
    "木偶兵",     # 14: not read
    "雪球怪",     # 15: not read
    "雪人兵",     # 16: type 28
    "变身！",     # 17: pickup kind 0
    "生命恢复少量", # 18: kind 1, +1/5 health
    "生命恢复一半", # 19: kind 2, +1/2 health
    "生命恢复，可发飞弹", # 20: kind 3, +1/2 health and shots
    "能量+20",    # 21: kind 4
]

# Shop items 0..10: name, price (an integer, halved by half price), description.
SHOP_ITEMS = [
    ("小药水", 50, "恢复五分之一的生命。"),
    ("能量饮料", 50, "恢复20点能量。"),
    ("大药水", 120, "恢复一半的生命。"),
    ("能量瓶", 150, "能量全部恢复。"),
    ("魔法果", 200, "恢复一半生命，生命过半时可按5键发射飞弹。"),
    ("飞弹手套", 800, "从此可以按5键发射飞弹。"),
    ("暴击戒指", 600, "大幅提高暴击的机会。"),
    ("寻宝罗盘", 600, "打倒敌人时更容易掉出宝物。"),
    ("经验之书", 1000, "打倒敌人得到双倍经验。"),
    ("升级丹", 300, "立即提升一个等级。"),
    ("能量护符", 800, "站着不动时慢慢恢复能量。"),
]

SHOP_REPLIES = [
    "确定购买“",                 # 36: prefix; the code appends the name and "”"
    "购买成功！",                 # 37: done (also state 13)
    "金币不足！",                 # 38
    "生命已满，不需要购买。",     # 39
    "能量已满，不需要购买。",     # 40
    "已经拥有这件道具了。",       # 41
    "等级已达上限。",             # 42
    "已有飞弹手套，不能再用魔法果。",  # 43: item 4 used again while item 5 is owned
    "变身时不能使用。",           # 44: item 4 while transformed
    "现在不能购买。",             # 45: the player is dying or leaving
]


def shop_lines():
    out = ["物品", "价格", "说明"]       # 0, 1 column headers; 2 not read
    for name, price, about in SHOP_ITEMS:
        out += [name, str(price), about]  # 3 + 3i, 4 + 3i, 5 + 3i
    assert len(out) == 36
    return out + SHOP_REPLIES


# main.pak 4: read while GameScreen states 3, 4 and 7 are active.
MAIN_LABELS = [
    "等级",       # 0: stats panel, before the rank
    "生命",       # 1: health / max health
    "攻击",       # 2: damage of a stomp
    "射击",       # 3: damage of a bullet
    "幸运",       # 4: chance of a drop
    "升级经验",   # 5: experience title; its width also sets the value columns
    "能量",       # 6: energy
    "重击",       # 7: damage of a smash or slide
    "飞弹",       # 8: damage of a thrown shot
    "暴击",       # 9: chance of a critical hit
    "金币",       # 10: not read
    "关卡",       # 11: not read
    "时间",       # 12: not read
    "是否继续？", # 13: continue countdown, above the seconds
]

# Story entries: pairs of a key line (second character: the speaker digit of paintMessage:
# 0 玛丽, 1 火云邪狐, 2 瞌睡龙, 3 大河蟹, 4 木乃伊, 5 雪巨人, 6 提示) and the shown text.
STORIES = {
    1: [  # storyIndex of the boss on a new run (prologue)
        ("#1火云邪狐", "哈哈哈！森林的宝珠归我火云邪狐了！"),
        ("#0玛丽", "站住！快把宝珠还给我！"),
    ],
    2: [  # the player falls in the prologue
        ("#1火云邪狐", "就凭你？回去再练几年吧！"),
        ("#0玛丽", "啊……我不会放弃的……"),
    ],
    3: [  # checkpoint 0
        ("#6提示", "玛丽醒来时，已经回到了森林的入口。"),
        ("#0玛丽", "可恶的狐狸，我一定要把宝珠夺回来！"),
        ("#6提示", "穿过各个关卡，找到火云邪狐吧！"),
        ("#0玛丽", "出发！"),
    ],
    4: [
        ("#2瞌睡龙", "呼……呼……是谁吵醒了我？"),
        ("#0玛丽", "对不起，我只是路过！"),
    ],
    5: [  # checkpoint 4
        ("#4木乃伊", "闯进金字塔的小丫头，留下来陪我吧！"),
        ("#0玛丽", "让开！我要去找火云邪狐！"),
        ("#6提示", "已经走完一半的路程了，加油！"),
        ("#0玛丽", "宝珠，等着我！"),
    ],
    6: [
        ("#3大河蟹", "横着走路才是王道！"),
        ("#0玛丽", "我还是直着走吧。"),
    ],
    7: [  # checkpoint 8
        ("#5雪巨人", "前面就是火云邪狐的老巢，回去吧！"),
        ("#0玛丽", "不拿回宝珠，我绝不回去！"),
        ("#1火云邪狐", "你竟然追到了这里！"),
        ("#0玛丽", "这一次，我不会再输了！"),
    ],
    8: [
        ("#5雪巨人", "好冷……谁来陪我堆雪人？"),
        ("#0玛丽", "等我打败狐狸再来陪你！"),
    ],
    9: [
        ("#6提示", "按#键可以随时进入商店。"),
        ("#0玛丽", "记住了！"),
    ],
    10: [
        ("#6提示", "生命不多时，记得买药水。"),
        ("#0玛丽", "知道了！"),
    ],
    11: [
        ("#6提示", "等级越高，生命和攻击越强。"),
        ("#0玛丽", "我要变得更强！"),
    ],
    12: [  # storyIndex of the boss on a saved run
        ("#1火云邪狐", "又是你！这次我不会手下留情了！"),
        ("#0玛丽", "来吧，决一胜负！"),
    ],
}

FIRST_HELP = """【操作说明】
左右键/4、6：移动
上键/2：跳跃（1、3斜跳）
下键/8：蹲下，空中按下猛砸
跳到敌人头上可以攻击
5键/确定：发射飞弹（需道具）
7键：能量护体
#键：商店
左软键：菜单
右软键：属性
到达出口按下键进入
按0键跳过"""

ENDING = """恭喜通关！
火云邪狐被打败了，宝珠回到了森林。
森林又恢复了往日的平静。
感谢您的游戏！"""


def story(pairs):
    out = []
    for key, said in pairs:
        out += [key, said]
    return lines(out)


def talk_entries():
    entries = []
    for i in range(16):
        if i == 0:
            entries.append(text(FIRST_HELP))
        elif i == 13:
            entries.append(lines(shop_lines()))
        elif i == 14:
            entries.append(text(ENDING))
        elif i == 15:
            entries.append(lines(TALK_LABELS))
        else:
            entries.append(story(STORIES[i]))
    return entries


# s.pak 0: GameScreen.showMessage reads line 5 (type 4, state 11: rank 85 or more).
# Lines 0 to 4 are not read by any code; they name the offers of states 10, 9 and 12.
MESSAGES = [
    "试玩结束，购买正式版继续冒险。",
    "是否花费金币继续游戏？",
    "",
    "是否购买4000金币？",
    "是否提升等级？",
    "你的等级已经很高了，不能再提升。按任意键返回。",
]

# s.pak 1: Overlay reads line `type`.
PROMPTS = [
    "试玩结束！购买正式版，即可继续后面的全部关卡。确定：购买　返回：退出",
    "是否立即复活，继续本次冒险？确定：购买　返回：放弃",
    "是否购买4000金币？确定：购买　返回：取消",
    "是否将等级提升到49级？确定：购买　返回：取消",
    "是否将等级提升到84级？确定：购买　返回：取消",
]

# GameCanvas.playSound(n) plays "/" + n + ".wav": n is 5 (GameScreen: the signpost and the boss).
SOUNDS = {5: 660}


def build():
    return {
        "loading.pak": pak([lines(LOADING)]),
        "menu.pak": pak([text(MENU_QUESTION), text(MENU_HELP_HEADER), lines(MENU_TEXTS)]),
        "help": text(HELP),
        "main.pak": pak(UI_IMAGES + [lines(MAIN_LABELS)]),
        "talk.pak": pak(talk_entries()),
        "s.pak": pak([lines(MESSAGES), lines(PROMPTS)]),
        **{"%d.wav" % n: wav(f) for n, f in SOUNDS.items()},
    }


def main():
    out = os.path.normpath(OUT)
    os.makedirs(out, exist_ok=True)
    for name, data in sorted(build().items()):
        with open(os.path.join(out, name), "wb") as f:
            f.write(data)
        print("%-12s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    sys.exit(main())
