#!/usr/bin/env python3
"""Writes the placeholder resources to src/main/resources: the archives /ply.bin, /fp.bin,
/moregame.bin, /ttl.bin, /rp.bin (PNG images), /rd.bin (pose groups) and /txt.bin (texts and
the glyph font), plus /font, /dx.png and the silent MIDI clips. Art is plain colour blocks of
the sizes and strip layouts the code needs. Run: python3 tools/make_resources.py (the glyph font
also needs java, see tools/Glyphs.java)"""
import os
import struct
import subprocess
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# 3x5 digits and signs for the digit strips and the glyph font
DIGITS = {
    "0": "111101101101111", "1": "010110010010111", "2": "111001111100111", "3": "111001111001111",
    "4": "101101111001001", "5": "111100111001111", "6": "111100111101111", "7": "111001001001001",
    "8": "111101111101111", "9": "111101111001111", "+": "000010111010000", "/": "001001010100100",
}


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def archive(name, entries):
    """BinArchive layout: u16 n, n + 1 u32 offsets from the start of the file, the entries."""
    offset = 2 + 4 * (len(entries) + 1)
    head = struct.pack(">H", len(entries))
    for e in entries:
        head += struct.pack(">I", offset)
        offset += len(e)
    write(name + ".bin", head + struct.pack(">I", offset) + b"".join(entries))


def png(w, h, color, cols=1, rows=1, labels="", mark=False, hollow=False):
    """A w x h block in color, split into cols x rows cells: cell i shows the 3x5 sign labels[i],
    or without labels each cell is framed 1 px darker. mark puts a dark 'face' at the left;
    hollow leaves only a 2-px frame and a transparent inside."""
    dark = tuple(c * 5 // 8 for c in color)
    ink = (0, 0, 0) if sum(color) > 384 else (255, 255, 255)
    px = [[color] * w for _ in range(h)]
    cw, ch = w // cols, h // rows
    for n in range(cols * rows):
        x0, y0 = n % cols * cw, n // cols * ch
        if cw >= 6 and ch >= 6 and not labels:
            for x in range(cw):
                px[y0][x0 + x] = px[y0 + ch - 1][x0 + x] = dark
            for y in range(ch):
                px[y0 + y][x0] = px[y0 + y][x0 + cw - 1] = dark
        if n < len(labels) and labels[n] in DIGITS:
            s = max(1, min((cw - 1) // 3, (ch - 1) // 5))
            ox, oy = x0 + (cw - 3 * s) // 2, y0 + (ch - 5 * s) // 2
            for i, bit in enumerate(DIGITS[labels[n]]):
                if bit == "1":
                    for y in range(s):
                        for x in range(s):
                            px[oy + i // 3 * s + y][ox + i % 3 * s + x] = ink
    if mark:
        for y in range(3, 7):
            for x in range(2, 6):
                px[y][x] = dark
    alpha = [[0 if hollow and 1 < x < w - 2 and 1 < y < h - 2 else 255 for x in range(w)] for y in range(h)]
    raw = b"".join(b"\0" + bytes(c for x, p in enumerate(row) for c in p + (alpha[y][x],))
                   for y, row in enumerate(px))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rgb(v):
    return (v >> 16, v >> 8 & 255, v & 255)


GREY = (8, 8, 0x808080)  # never drawn
# archive: [(indices, (w, h, colour[, cols, rows, labels, mark, hollow]))]; other rp tiles are the body
ART = {
    "ply": [
        (range(0, 5), (24, 24, 0xFF8800)),            # result burst
        ((5, 6, 9, 10, 15, 16), GREY),
        ((7, 8, 11, 12, 13, 14), (6, 6, 0xFFFF66)),   # sparkles
        ((17,), (130, 30, 0xFFFFFF, 1, 1, "", False, True)),  # menu cursor / banner, hollow
        ((18,), (130, 30, 0xFFEE66, 1, 1, "", False, True)),
        (range(19, 28), (12, 10, 0xEEEEEE)),          # birds
        ((28, 29, 38), (70, 12, 0x33CCCC)),           # conveyor platforms
        (range(30, 34), (70, 12, 0x996633)),          # crumbling
        ((34,), (70, 12, 0x33AA33)),                  # plain
        ((35, 36, 39), (70, 12, 0xDDCC22)),           # spring
        ((37, 40), (70, 12, 0xCC3333)),               # spikes
        (range(41, 44), (30, 30, 0x99FF99)),          # return effect
        ((44,), (32, 10, 0xAA4444)),                  # ceiling spikes
        ((45,), (320, 60, 0x223355)), ((46,), (320, 60, 0x224455)), ((47,), (320, 60, 0x333355)),
        ((48,), (320, 60, 0x443355)), ((49,), (320, 60, 0x553333)),  # backgrounds
        (range(50, 55), (30, 30, 0x99FFFF)),          # launch effect
    ],
    "fp": [
        ((0,), (16, 16, 0xFFCC00)), ((1,), (16, 16, 0xFFFFFF)),  # skill cursor
        ((2, 3), (16, 16, 0xFF6600)),                 # tutorial arrows
        ((4,), (40, 24, 0x2255AA)), ((5,), (40, 24, 0x3366BB)),  # score frame
        ((6,), (16, 16, 0x00CC66)),                   # equipped mark
        ((7, 50), (160, 20, 0xCC8800)),               # result titles
        ((8, 51), (80, 30, 0xAA6600)),                # challenge badges
        ((9,), (76, 22, 0x3377DD)), ((10,), (76, 22, 0x55AAFF)), ((11,), (76, 22, 0x224488)),  # tabs
        ((12,), (66, 8, 0xFFEE88, 11, 1, "0123456789+")), ((13,), (66, 8, 0xFFCC44, 11, 1, "0123456789+")),
        ((14,), (66, 8, 0xFFAA00, 11, 1, "0123456789+")),  # "+N" labels
        ((15,), (70, 9, 0x2266AA, 10, 1, "0123456789")), ((16,), (70, 9, 0xFF8800, 10, 1, "0123456789")),
        ((17,), (60, 40, 0x88BBFF)),                  # text panel picture
        ((18,), (28, 28, 0xFF3366)),                  # health icon
        ((19,), (120, 19, 0x4488FF)),                 # choice highlight
        ((20,), (12, 8, 0xFFFFFF)), ((21,), (10, 10, 0xFFFF00)), ((22,), (12, 14, 0x999999)),
        ((23,), (28, 28, 0x66CCFF)), ((24, 25), (40, 16, 0x4477CC)), (range(26, 30), (60, 16, 0x335599)),
        ((30,), (80, 12, 0x113366, 10, 1, "0123456789")),  # score digits
        ((31, 32), (56, 16, 0x4477CC)), ((33,), (60, 20, 0x225599)), ((34,), (60, 20, 0x3377CC)),
    ] + [((35 + i,), (30, 16, 0x5599EE, 1, 1, str(i))) for i in range(6)] + [  # soft-key captions
        ((41,), GREY),
        ((42,), (8, 24, 0x2255AA)), ((43,), (8, 24, 0x3366CC)),  # button caps and fills
        ((44,), (8, 24, 0xFF8800)), ((45,), (8, 24, 0xFFAA33)), ((46,), (8, 24, 0xFFAA00)), ((47,), (8, 24, 0xFFCC66)),
        ((48, 49), (40, 16, 0xDDEEFF)), ((52,), (14, 14, 0x3399FF)), ((53,), (14, 14, 0xFF66AA)),
        ((54, 55), (60, 16, 0x5599EE)),
        ((56,), (8, 24, 0x2255AA)), ((57,), (8, 24, 0x3366CC)), ((58, 59), (8, 24, 0xFF8800)),
        ((60, 61), (8, 24, 0xFFAA00)),                # skill tabs
    ] + [((62 + i,), (24, 24, 0x33BB99, 1, 1, str(i))) for i in range(10)] + [  # skill icons
        ((72,), (40, 40, 0x9933CC)), ((73,), (40, 40, 0xBB66EE)),  # skill button
        ((74,), (10, 3, 0xAAAAAA)),                   # level pip
        ((75,), (36, 12, 0xFFDD00, 3, 1)),            # stars: full, half, empty
    ] + [((76 + i,), (120, 30, 0x114488, 1, 1, str(i))) for i in range(5)] + [  # page titles
        ((81,), (48, 200, 0x7744AA, 1, 10)),          # launch banner rows
    ],
    "moregame": [
        ((0,), (32, 16, 0xFF6600, 2, 1)), ((1,), (16, 16, 0xFF6600)), ((2,), (320, 30, 0x333366)),
        ((3,), (320, 210, 0x222244)), ((4,), (40, 40, 0xFF9900, 1, 2)), ((5, 6, 12), GREY),
        ((7, 8, 10), (12, 12, 0xFFCC00)), ((9,), (40, 40, 0x66CC66, 1, 2)),
        ((11,), (24, 5, 0x333333, 6, 1, "12345/")),   # 4x5 digit cells
        ((13,), (128, 64, 0xCC4444)), ((14,), (128, 64, 0x44CC44)), ((15,), (128, 64, 0x4444CC)),  # previews
        ((16,), (60, 60, 0xFFAA66)), ((17,), (20, 12, 0xFF0000)), ((18,), (40, 20, 0xFFFFFF, 2, 1)),
        ((19,), (8, 8, 0xFF0000)), ((20,), (200, 14, 0xFFFF99)),
    ],
    "ttl": [
        ((0,), (320, 20, 0x224488)), (range(1, 4), (10, 10, 0xFFFFFF)), ((4, 30, 31, 37), GREY),
    ] + [((5 + 2 * r,), (120, 24, 0x3366CC, 1, 1, str(r + 1))) for r in range(9)]  # menu items
      + [((6 + 2 * r,), (120, 24, 0xFF9933, 1, 1, str(r + 1))) for r in range(9)] + [
        ((23, 24), (20, 20, 0xFFFF66)), ((25,), (40, 60, 0xFF99CC)), ((26,), (40, 40, 0xFFCC99)),
        ((27,), (40, 40, 0xCC9966)), ((28,), (40, 40, 0xFFDDAA)), ((29,), (40, 20, 0x996633)),
        ((32, 33), (40, 40, 0xFFFFCC)), ((34,), (120, 40, 0x6699FF, 3, 1)), ((35,), (16, 10, 0xFFFFFF)),
        ((36,), (180, 60, 0xFF6633)),                 # logo
    ],
    "rp": [
        ((94,), (8, 120, 0xFFFFFF)),                  # speed lines
        ((95,), (8, 8, 0xFF0000)), ((96,), (8, 8, 0x00FF00)),  # hurt / heal marks
        (range(110, 113), (10, 10, 0xCCEEFF)),        # bubbles
    ],
}
COUNTS = {"ply": 55, "fp": 82, "moregame": 21, "ttl": 38, "rp": 113}


def images():
    for name, count in COUNTS.items():
        spec = {}
        for indices, s in ART[name]:
            for i in indices:
                spec[i] = s
        body = png(20, 25, rgb(0xFF9933), mark=True)  # rp: the player's body tiles, facing left
        archive(name, [png(spec[i][0], spec[i][1], rgb(spec[i][2]), *spec[i][3:]) if i in spec else body
                       for i in range(count)])
    write("dx.png", png(16, 16, rgb(0xFFFFFF)))


def groups():
    """rd: one record per pose group: a 20x25 box with its origin at the feet centre and one rp
    tile. The hurt (67..71) and heal (72..82) overlays put a small mark on the head."""
    records = []
    for g in range(105):
        tile, x, y = g % 94, 0, 0
        if 67 <= g <= 82:
            tile, x, y = (95 if g < 72 else 96), 6, 0
        records.append(struct.pack(">BhhhhHBbhh", 1, 20, 25, 10, 25, tile, 0, 0, x, y))
    archive("rd", records)


def textview(lines):
    data = "".join(lines).encode("utf-8")
    return (struct.pack(">H", len(lines)) + bytes(len(s) for s in lines)
            + struct.pack(">i", len(data)) + data)


def font():
    """Digits 0..9, each the 3x5 sign at twice the size (advance 8), and the characters of the
    wrapped texts (advance 8, drawn by tools/Glyphs.java), in a 12-px line. drawWrapped wraps
    glyph text 72 px wider than the system font measures it, so these glyphs must be narrower
    than the system font's 10-px ones; other characters fall back to the system font."""
    height, width = 12, 8
    wide = sorted(set(c for c in WRAPPED + "".join(EFFECTS) if ord(c) > 127))
    out = subprocess.run(["java", os.path.join(os.path.dirname(os.path.abspath(__file__)), "Glyphs.java"),
                          str(height)] + ["%x" % ord(c) for c in wide], capture_output=True, text=True, check=True)
    chars = list("0123456789") + wide
    head = struct.pack(">BH", height, len(chars))
    bits = b""
    for ch in chars[:10]:
        for row in range(height):
            r = row - 1
            byte = 0
            if 0 <= r < 10:
                for col in range(6):
                    if DIGITS[ch][r // 2 * 3 + col // 2] == "1":
                        byte |= 0x80 >> col
            bits += bytes([byte])
    for line in out.stdout.split():
        bits += bytes.fromhex(line)
    for ch in chars:
        head += struct.pack(">HB", ord(ch), width)
    return head + bits


# Texts drawn with the glyph font by drawWrapped: the option hints (GameScreen.optionNames), and the
# skill effects (EFFECTS) with their prefix "尚未学习，" and suffix "，N级"
WRAPPED = "左右增加或减少游戏音量|金币达到一定数量后，按5键或右软键手动发动技能，推荐高手使用|自动发动技能，推荐新手使用|尚未学习，级"
# effects of skills 0..9 (GameConfig.skillNames) and their unlock conditions
EFFECTS = ["向下冲撞，撞开挡路的平台", "踩到尖刺不受伤害", "碰到顶部尖刺不扣生命", "平台上升变慢", "左右移动加快",
           "显示下方平台的小地图", "落地回复更多生命", "尖刺伤害减少", "发动技能所需金币减少", "更容易遇到金币"]
UNLOCK = ["一开始就可以学习", "冲撞术达到2级后解锁", "护体术达到2级后解锁", "守护术达到3级后解锁",
          "缓时术达到3级后解锁", "一开始就可以学习", "最高纪录达到50层后解锁", "最高纪录达到100层后解锁",
          "单局收集300个金币后解锁", "连续20层不受伤后解锁"]
# txt entries: 0 about, 18 help (lines split by "|"), 1..15 tutorial texts (two digits first);
# 16, 17 and 19..22 are filled in by texts()
TEXTS = [
    "关于|一款向下闯关的休闲游戏。|版本：1.0|本版本的图片、声音和文字都是占位内容。",
    "01按左右键移动，落到下面的平台上，一层一层往下走。",
    "01右上角的小地图显示下面的平台，提前看好落脚点。",
    "01落在普通平台上会回复生命，生命显示在左上角。",
    "01这一局结束了！得到的勇气勋章可以用来学习技能。",
    "01去技能界面学习冲撞术，它能帮你渡过难关。",
    "01继续往下走吧。",
    "01继续往下走吧。",
    "01继续往下走吧。",
    "01收集平台周围的金币可以为技能充能。",
    "01右下角的数字是收集的金币，集满后就能发动技能。",
    "01金币已满，按5键或右软键发动技能！",
    "01技能结束了，再收集金币就能再次发动。",
    "01做得好！多闯几层能得到更多勇气勋章。",
    "01教学到此结束，祝你越闯越深！",
    "01右下角的技能按钮亮起时，技能就可以发动了。",
    "",
    "",
    "游戏帮助|按左右键移动，落到下面的平台上，一层一层往下走。"
    "|不要碰到顶部的尖刺，也不要掉出屏幕底部。|普通平台回复生命，尖刺平台扣除生命。"
    "|弹簧平台会把你弹起，碎裂平台踩上后很快消失。|传送带平台会把你带向一边。"
    "|收集金币为技能充能，充满后发动技能。|用勇气勋章学习和升级技能。",
    "",
    "",
    "",
    "",
]


def texts():
    entries = [s.encode("utf-8") for s in TEXTS]
    entries[16] = textview(["才这么几层，再接再厉！", "不错的开始，继续加油！", "越来越熟练了！",
                            "身手敏捷，很厉害！", "高手！更深的地方在等着你。", "太强了，简直是传说！"])
    entries[17] = font()
    entries[19] = textview(["落在普通平台上可以回复生命。", "尖刺平台会扣除生命，尽量避开。",
                            "弹簧平台会把你弹得很高。", "碎裂平台踩上后很快会消失。",
                            "传送带会把你带向一边。", "勇气勋章可以学习和升级技能。"])
    # skill s at level l+1 is line s*5+l: the effect (20) and the upgrade text (21)
    effects = ["%s，%d级" % (effect, l + 1) for effect in EFFECTS for l in range(5)]
    entries[20] = textview(effects)
    entries[21] = textview(["升级后：" + e for e in effects])
    entries[22] = textview(UNLOCK)
    archive("txt", entries)
    write("font", font())


def sounds():
    """0.5 s of silence: a tempo event, then the end of the track 96 ticks later."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track
    for name in ("thorn", "thorn_down", "a_hp", "crawler", "spring", "board", "flap", "skill", "die", "tip",
                 "ok", "choose", "study_lvup", "equip", "get_medal",
                 "back1", "back2", "back3", "war", "title", "skill_opt", "back_all"):
        write(name + ".mid", midi)


images()
groups()
texts()
sounds()
