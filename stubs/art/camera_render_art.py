#!/usr/bin/env python3
"""Writes the camera render's placeholder art (plain one-colour PNGs, no real tables):
filter icons (res/drawable/filter_icon_00NN.png, 64x64), the 1728x1728 lookup tables the
LookupRender filters read (res/drawable-nodpi/<name>.png) and the curve, colour-table and texture
images the built-in shader filters read (assets/filter/...). Run from the project root."""
import colorsys
import os
import struct
import zlib


def png(path, width, height, rgb):
    # one-entry palette, 1 byte per pixel: a solid image that stays small at any size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    row = b"\x00" + b"\x00" * width
    raw = zlib.compress(row * height, 9)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)))
        f.write(chunk(b"PLTE", bytes(rgb)))
        f.write(chunk(b"IDAT", raw))
        f.write(chunk(b"IEND", b""))


def colour(i, n, light=0.55):
    r, g, b = colorsys.hls_to_rgb(i / float(n), light, 0.6)
    return int(r * 255), int(g * 255), int(b * 255)


RES = "src/main/res"
ASSETS = "src/main/assets/filter"

icons = list(range(0, 30)) + [102, 106, 107, 112, 131, 189, 201, 202, 203, 204, 205]
for k, i in enumerate(icons):
    png("%s/drawable/filter_icon_%04d.png" % (RES, i), 64, 64, colour(k, len(icons)))

luts = ["fennen", "heibaijiaopian", "huaijiu", "jishi", "lianghong", "rixi", "shaokao", "shishang",
        "weimei", "wenyi", "xiangtian", "xiju", "xinxian", "yueguang", "ziran",
        "yishu", "renxiang", "fugu", "langman", "rouguang", "xiari", "tianmei", "zhidi", "zhenbao",
        "nuanyang", "dongri"]
for k, name in enumerate(luts):
    png("%s/drawable-nodpi/%s.png" % (RES, name), 1728, 1728, colour(k, len(luts), 0.7))

# per-channel curves are read at (value, 0.5): 256x1
for name in ["102/amber", "106/moon", "107/lomo", "112/film", "131/japan", "189/fading"]:
    png("%s/localFilter/%s.png" % (ASSETS, name), 256, 1, (200, 200, 200))
# 2D maps read at (a, b): 256x256
for name in ["localFilter/102/amber_adjust", "localFilter/106/moon_adjust", "publicTexture/blendmap"]:
    png("%s/%s.png" % (ASSETS, name), 256, 256, (128, 128, 128))
# 8x4 tiles of 32 levels: 256x128
for k, name in enumerate(["201/hb1", "202/f2", "203/food", "204/mint"]):
    png("%s/localFilter/%s.png" % (ASSETS, name), 256, 128, colour(k, 4, 0.75))
# screen-sized overlays, read at the texture coordinate
for name in ["background_a", "multiply", "overlay", "vignette1", "vignette2", "vignette4"]:
    png("%s/publicTexture/%s.png" % (ASSETS, name), 64, 64, (230, 230, 230))
