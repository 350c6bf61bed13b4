# Writes the placeholder art, animation sets, levels, shadow.bin and music.mid under
# src/main/resources/res. Run once from the project root: python3 tools/make_res.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')


def png(w, h, colour_at):
    """A plain RGB PNG; colour_at(x, y) gives each pixel's colour."""
    raw = b''.join(b'\0' + b''.join(bytes(colour_at(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def flat(name, w, h, c):
    write(name, png(w, h, lambda x, y: c))


def rows(name, w, h, size, shades):
    """Each size px row its own shade, so the row the code picks shows."""
    write(name, png(w, h, lambda x, y: shades[y // size]))


def cells(name, w, h, size, shades):
    write(name, png(w, h, lambda x, y: shades[x // size]))


def grey(n, i):
    v = 60 + 160 * i // max(n - 1, 1)
    return (v, v, v)


# Splash, menu and settings
for i in range(3):
    flat('logo%d.png' % i, 160, 80, (200 - 50 * i, 80, 40 + 60 * i))
flat('menu.png', 240, 320, (40, 70, 120))
flat('mc.png', 64, 24, (230, 200, 60))
rows('menufont.png', 72, 96, 16, [grey(6, i) for i in range(6)])
flat('set.png', 240, 320, (200, 220, 190))
rows('setfont.png', 76, 48, 16, [grey(3, i) for i in range(3)])
flat('sound.png', 16, 16, (90, 90, 160))
cells('switch.png', 32, 16, 16, [(60, 180, 60), (180, 60, 60)])

# Backgrounds: bg<set> and layers lv<set><layer>; layer 5 sits on the level's bottom
flat('bg0.png', 240, 276, (120, 170, 220))
flat('bg1.png', 240, 320, (150, 130, 200))
flat('bg2.png', 240, 320, (200, 150, 110))
layer_heights = [[40, 48, 40, 40, 40, 16], [40, 40, 40, 40, 40, 16],
                 [40, 40, 40, 40, 40, 16], [195, 28, 27, 39, 31]]
for s, heights in enumerate(layer_heights):
    for i, h in enumerate(heights):
        flat('lv%d%d.png' % (s, i), 120, h, (30 + 40 * i, 60 + 30 * s, 90 + 20 * i))

# HUD and dialog
flat('hp.png', 60, 24, (160, 40, 40))
flat('grey.png', 42, 3, (128, 128, 128))
cells('num.png', 90, 12, 9, [grey(10, i) for i in range(10)])
flat('life.png', 28, 16, (220, 120, 160))
flat('frame.png', 240, 48, (240, 220, 170))
for status in range(3):
    flat('h%d.png' % status, 48, 48, (100 + 60 * status, 150, 200 - 60 * status))

# shadow.bin: a count, one short size per frame, then each PNG without its first 18 and last 12 bytes
frames = [png(24, 16, lambda x, y, i=i: (40 + 20 * i, 40, 80)) for i in range(10)]
write('shadow.bin', struct.pack('>b', len(frames)) + b''.join(struct.pack('>h', len(f) - 30) for f in frames)
      + b''.join(f[18:-12] for f in frames))

# One note, looped by the game
track = b'\x00\x90\x3c\x40\x60\x80\x3c\x40\x00\xff\x2f\x00'
write('music.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)

# Animation sets a<kind>.bin (layout in AnimationSet) with a flat a<kind>.png each.
# Frame ids: 0 body, 1 forward attack, 2 contact, 3 bullet, 4 strike up, 5 strike down.
N, A, C, B, U, D = range(6)
SIZES = {0: (24, 40), 1: (20, 24), 2: (24, 24), 3: (24, 40), 6: (32, 24), 8: (40, 40), 9: (16, 16),
         10: (16, 16), 13: (32, 24), 14: (40, 48), 17: (16, 16), 18: (24, 24), 19: (32, 24), 21: (16, 48)}
STATES = {
    0: [[(N, 2, 3)]] * 4,
    1: [[(N, 2, 2)]],
    2: [[(N, 1, 2)], [(N, 3, 1)]],
    3: [[(N, 2, 2)], [(N, 4, 1)], [(A, 5, 1)], [(A, 4, 1)], [(B, 3, 1)], [(U, 5, 1)], [(U, 5, 1)],
        [(D, 5, 1)], [(D, 5, 1)], [(N, 2, 1)], [(N, 1, 1)], [(N, 3, 1)], [(N, 1, 1)], [(B, 3, 1)],
        [(B, 3, 1)], [(N, 4, 1)], [(N, 4, 2)]],
    6: [[(N, 2, 2)], [(N, 2, 2)], [(C, 2, 2)]],
    8: [[(N, 2, 2)], [(A, 12, 1)], [(A, 4, 1)], [(N, 3, 2)]],
    9: [[(C, 4, 1)]],
    10: [[(N, 2, 2)]] * 4,
    11: [[(N, 2, 3)]] * 3,
    14: [[(N, 2, 2)], [(A, 4, 1)], [(A, 10, 1)], [(A, 15, 1)], [(N, 3, 1)], [(N, 3, 1)], [(N, 3, 1)],
         [(B, 6, 1)], [(B, 4, 1)], [(N, 3, 2)]],
    15: [[(N, 2, 2)], [(N, 2, 2)], [(A, 4, 1)], [(N, 3, 2)]],
    17: [[(C, 6, 1)]],
    18: [[(C, 2, 2)]],
    20: [[(N, 2, 2)], [(N, 2, 2)], [(A, 4, 1)], [(A, 6, 1)], [(B, 3, 1)], [(N, 3, 2)]],
    21: [[(C, 2, 2)]] * 2,
}
for k in (4, 5, 7, 12, 16):
    STATES[k] = [[(N, 2, 2)], [(A, 4, 1)], [(N, 3, 2)]]
STATES[13] = STATES[19] = STATES[6]


def frame_boxes(kind, w, h):
    body = (-w // 2 + 2, -h + 2, w // 2 - 2, 0)
    reach = 40 if kind == 3 else w // 2 + 24
    bullet = (-6, -12, 6, 0)
    return [body + (0, 0, 0, 0), body + (0, -h + 4, reach, 0), body + body, bullet + bullet,
            body + (-20, -64, 20, 0), body + (-20, -40, 20, 20)]


for kind in range(22):
    w, h = SIZES.get(kind, (32, 32))
    flat('a%d.png' % kind, w, h, (60 + 8 * kind, 200 - 7 * kind, 90 + 5 * kind))
    data = struct.pack('>b', 6)
    for fid, box in enumerate(frame_boxes(kind, w, h)):
        fw, fh = (12, 12) if fid == B else (w, h)
        data += struct.pack('>hhhhbb', 0, 0, fw, fh, fw // 2, fh) + struct.pack('>8b', *box)
    states = STATES.get(kind, [[(N, 2, 2)]])
    data += struct.pack('>b', len(states))
    for steps in states:
        seq = [(fid, dur) for fid, count, dur in steps for _ in range(count)]
        data += struct.pack('>b', len(seq)) + b''.join(struct.pack('>bb', f, d) for f, d in seq)
    write('a%d.bin' % kind, data)

# Levels lvl<n>.bin (layout in GameCanvas.loadLevel). 40 x 20 tiles; the floor line is y 312.
WIDTH, HEIGHT, FLOOR = 40, 20, 20 * 16 - 8


def actor(status, kind, x, left, right, health=10, damage=5, solid=0, platform=0, moving=1, trigger=0, top=0, y=FLOOR):
    return (struct.pack('>10b', status, kind, 0, health, damage, solid, platform, moving, trigger, 0)
            + struct.pack('>6h', left, top, right, HEIGHT * 16, x, y))


def patrol(status, kind, x, **kw):
    return actor(status, kind, x, x - 60, x + 60, **kw)


def still(status, kind, x, **kw):
    return actor(status, kind, x, x - 40, x + 40, solid=1, moving=0, **kw)


# Per level: its actors after the player, the guard's kind, and the dialog lines, each with who
# speaks (0 the player, else the status of the actor at the end, whose face shows).
LEVELS = [
    ([still(18, 10, 180), still(1, 2, 260, health=1), actor(2, 1, 10, 0, 640, moving=0), still(14, 11, 330)],
     4, [(1, u'前方就是妖怪的巢穴，小心它们的偷袭。消灭守卫之后，我们继续向东前进，寻找龙王的宝珠。'), (0, u'明白，我这就出发。')]),
    ([patrol(3, 5, 300), still(12, 6, 380, health=100), still(19, 10, 420), still(3, 18, 200, damage=10)],
     5, [(0, u'守卫倒下了，前进！')]),
    ([patrol(3, 7, 320, top=220, damage=8, health=15), patrol(3, 16, 380), still(25, 13, 240, health=100), still(20, 10, 300)],
     16, [(0, u'这里的妖怪更凶了。')]),
    ([patrol(3, 8, 330, top=220, health=30, damage=10), still(34, 21, 8), still(21, 10, 200)],
     4, [(2, u'宝珠就在前面。')]),
    ([patrol(3, 14, 300, health=30, damage=10), patrol(3, 12, 420, damage=8)],
     5, [(0, u'快追上那个妖怪！')]),
    ([patrol(3, 15, 320, top=220), still(32, 19, 260, health=100), patrol(3, 4, 400)],
     16, [(2, u'天色暗下来了。')]),
    ([patrol(3, 20, 340, health=30, damage=10), patrol(3, 5, 420)],
     4, [(0, u'小心天上的东西！')]),
    ([patrol(3, 14, 320, top=220, health=30, damage=10), patrol(3, 16, 420)],
     5, [(2, u'终于找到它了。')]),
    ([patrol(3, 12, 420, damage=8), patrol(3, 7, 320, top=220, damage=8, health=15), still(3, 18, 250, damage=10)],
     16, [(0, u'最后的关口就在眼前。')]),
    ([patrol(3, 8, 300, top=220, health=30, damage=10), patrol(3, 20, 380, health=30, damage=10), patrol(3, 15, 260, top=220)],
     4, [(2, u'宝珠回来了，我们回家吧。')]),
]

for n, (others, guard_kind, lines) in enumerate(LEVELS):
    acts = [actor(0, 3, 40, 0, WIDTH * 16)] + others
    acts.append(patrol(3, guard_kind, 500))
    guard = len(acts)
    acts.append(actor(max(who for who, line in lines) or 1, 0, 600, 560, 640, solid=1, moving=0, trigger=1))
    # Entry 0: no commands in its first list; then wait for the guard, the dialog lines, next level
    script = struct.pack('>bbbbb', 1, 0, 2 + len(lines), 3, guard)
    for i, (who, line) in enumerate(lines):
        script += struct.pack('>bbb', 2, len(acts) if who else 1, i + 1)
    script += struct.pack('>b', 1)
    text = u'%d|' % len(lines) + u'|'.join(line for who, line in lines)
    body = struct.pack('>hhh', WIDTH, HEIGHT, len(acts)) + b''.join(acts) + script
    write('lvl%d.bin' % n, body + text.encode('utf-16-be'))
