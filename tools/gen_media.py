"""Placeholder art and sounds: plain one-colour PNG rectangles (the weather overlay blank) sized for
the layouts that draw them ('p' 0..119, 'h' 0..13, 's' 45..63) and short silent WAVs
(sound/<id>.wav).

's' entries are ImageBank strips (square cells side by side, one cell per frame, each cell one
shade): 45..54 = game.frames[0..9], 8 frames of 32x32 (effects 0..4, vehicle 5, hero battle
animations 6..9 as Unit uses them); 55..63 are one-frame battle sprites drawn whole through
game.sprites.get(64 - Unit.spriteSize[kind]): 32x32, 36x36 for 57..58, 48x48 (boss) for 60.
"""
import struct
import zlib


def rgb(c):
    return bytes((c >> 16 & 255, c >> 8 & 255, c & 255))


def png_rows(w, h, row, colour_type=2):
    """A w x h 8-bit PNG (colour type 2 RGB, 6 RGBA) whose every row is row (filter byte + pixels)."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, colour_type, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def png(w, h, c):
    """A w x h PNG filled with colour c; c None: fully transparent."""
    if c is None:
        return png_rows(w, h, b'\0' + b'\0\0\0\0' * w, 6)
    return png_rows(w, h, b'\0' + rgb(c) * w)


def strip(side, colours):
    """An ImageBank strip: square cells of side px in a row, cell k coloured colours[k]."""
    return png_rows(side * len(colours), side, b'\0' + b''.join(rgb(c) * side for c in colours))


def wav(seconds=0.2, rate=8000):
    """8-bit mono PCM silence."""
    n = int(seconds * rate)
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


# 'p' images: id -> (width, height, colour); ids not listed are unused 8x8 grey squares.
P = {
    0: (8, 6, 0xE8D8A0),                                   # list arrow
    1: (2, 2, 0xD0D8E0), 2: (3, 3, 0xD0D8E0),              # weather 1 particles
    37: (1, 6, 0x9FB8D0), 38: (2, 8, 0x9FB8D0),            # weather 3 streaks
    99: (2, 2, 0xE0E0E0), 100: (3, 3, 0xE0E0E0),           # weather 2 particles
    3: (240, 320, 0x2E3A4F),                               # title backdrop
    4: (117, 40, 0x5A6E5A), 5: (104, 20, 0x6E5A46),        # title pieces
    10: (160, 50, 0x4F5F7A), 11: (74, 30, 0x7A6A4F),
    20: (6, 6, 0xD19E33),                                  # panel corner
    24: (16, 24, 0x8A6A6A), 25: (16, 16, 0x8A8A6A),        # member icons 3-4 / game over / map centre
    30: (62, 10, 0xA04040), 41: (62, 10, 0x4050A0),        # HP (and art exp) bar, MP bar
    40: (178, 4, 0xB09060),                                # inventory tab rule
    31: (50, 20, 0xC0A070), 32: (50, 20, 0x70A0C0), 33: (50, 20, 0xA0C070),  # tabs, shown
    34: (50, 20, 0x806A4A), 35: (50, 20, 0x4A6A80), 36: (50, 20, 0x6A804A),  # tabs, normal
    42: (40, 40, None),                                    # tiled weather overlay (transparent)
    43: (110, 100, 0x3A3450),                              # in-game menu panel
    44: (26, 26, 0x5A5470), 45: (28, 28, 0xC0B070),        # menu icon ring, highlight
    82: (14, 12, 0xC8C8C8),                                # silver
    83: (78, 10, 0xE0E0E0),                                # digit strip
    84: (240, 320, 0x3C4A3C), 90: (240, 320, 0x4A3C3C), 91: (240, 320, 0x3C3C4A),
    93: (240, 320, 0x44443A),                              # intro backdrops
    85: (20, 20, 0x7A8A6A), 86: (30, 20, 0x6A7A8A), 87: (30, 30, 0x8A7A6A),
    88: (24, 24, 0x7A6A8A), 89: (16, 16, 0x6A8A7A),        # intro pieces
    92: (60, 60, 0x8A6A5A), 94: (60, 70, 0x5A6A8A), 95: (60, 80, 0x6A8A5A), 96: (80, 90, 0x8A5A7A),
    101: (12, 8, 0xF0D040),                                # target cursor
    102: (8, 12, 0xE8D8A0), 103: (8, 12, 0xE8D8A0),        # volume arrows
    104: (40, 30, 0xC0B070), 105: (40, 30, 0x908050),      # art cursor (blink)
    106: (29, 90, 0x70A070),                               # volume strip (6 rows of 15)
    113: (24, 16, 0x506070), 114: (24, 16, 0x706050),      # softkey icons
    115: (240, 80, 0x2A2440),                              # battle bottom panel
    119: (12, 12, 0xF0D040),                               # active art marker
}
for i in (6, 7, 8, 9, 12, 13):                             # title sparkle frames
    P[i] = (240, 60, 0x3E4A60)
for i, c in enumerate((0x6A7A9A, 0x9A6A6A, 0x6A9A6A)):     # member icons 0-2
    P[21 + i] = (16, 24, c)
for i, c in enumerate((0x9A8A6A, 0x6A8A9A, 0x8A6A9A, 0x7A9A7A)):  # portraits (portraitIds 1..4)
    P[26 + i] = (32, 40, c)
for i, c in enumerate((0x7A5A5A, 0x5A7A5A, 0x5A5A7A, 0x7A7A5A, 0x7A5A7A, 0x5A7A7A)):
    P[46 + i] = (24, 24, c)                                # menu icons
    P[52 + i] = (24, 24, c + 0x303030)                     # menu icons, selected
    P[68 + i] = (120, 24, c)                               # main-menu rows
    P[75 + i] = (120, 24, c + 0x404040)                    # main-menu rows, selected
    P[107 + i] = (32, 28, c + 0x202020)                    # art icons
for i, c in enumerate((0x9A5050, 0x5070A0, 0x50A070, 0xA09050)):
    P[14 + i] = (14, 14, c)                                # battle commands
P[18] = (20, 20, 0x403A5A)                                 # command button
P[19] = (20, 20, 0xC0B070)                                 # command button, chosen

H = {4: (240, 320, 0x34405A), 5: (240, 320, 0x9C8B6E)}    # main-menu picture, in-game backdrop
for i, c in enumerate((0x4E6A4E, 0x5A5A46, 0x4A5A6E, 0x6A5A4A, 0x50506A, 0x5E4A4A, 0x4A6262, 0x606060)):
    H[6 + i] = (240, 211, c)                               # battle backdrops, mapBg 0..7

STREAMS = {}
FILES = {}
for i in range(120):
    w, h, c = P.get(i, (8, 8, 0x808080))
    FILES['p/%d' % i] = png(w, h, c)
for i in range(14):
    w, h, c = H.get(i, (8, 8, 0x808080))
    FILES['h/%d' % i] = png(w, h, c)
for i in range(10):                                        # banks 0..9: 8 frames of 32x32
    base = (0xC05040, 0x4070C0, 0x40A060, 0xC0A040, 0x9050B0, 0xC07030, 0x40A0A0, 0xA04070,
            0x80A040, 0x6060C0)[i]
    FILES['s/%d' % (45 + i)] = strip(32, [base + 0x040404 * k for k in range(8)])
for i, side in enumerate((32, 32, 36, 36, 32, 48, 32, 32, 32)):  # battle sprites 55..63
    FILES['s/%d' % (55 + i)] = png(side, side, (0x6A4A3A, 0x3A5A4A, 0x4A3A6A, 0x6A6A3A, 0x3A6A6A,
                                                0x7A3A3A, 0x5A6A3A, 0x6A3A5A, 0x3A4A6A)[i])
for i in (0, 1, 2, 3, 4, 7):
    FILES['sound/%d.wav' % i] = wav()
