#!/usr/bin/env python3
"""Writes the camera render's placeholder art (plain one-colour PNGs, no real tables):
filter icons (res/drawable/filter_icon_00NN.png, 64x64), the 1728x1728 lookup tables the
LookupRender filters read (res/drawable-nodpi/<name>.png) and the curve, colour-table and texture
images the built-in shader filters read (assets/filter/...). Run from the project root."""
import colorsys
import os
import sys

sys.path.insert(0, os.path.dirname(__file__))
from png import write  # noqa: E402


def colour(i, n, light=0.55):
    r, g, b = colorsys.hls_to_rgb(i / float(n), light, 0.6)
    return int(r * 255), int(g * 255), int(b * 255)


RES = "src/main/res"
ASSETS = "src/main/assets/filter"

icons = list(range(0, 30)) + [102, 106, 107, 112, 131, 189, 201, 202, 203, 204, 205]
write({"filter_icon_%04d" % i: (64, 64, colour(k, len(icons))) for k, i in enumerate(icons)},
      RES + "/drawable", palette=True)

luts = ["fennen", "heibaijiaopian", "huaijiu", "jishi", "lianghong", "rixi", "shaokao", "shishang",
        "weimei", "wenyi", "xiangtian", "xiju", "xinxian", "yueguang", "ziran",
        "yishu", "renxiang", "fugu", "langman", "rouguang", "xiari", "tianmei", "zhidi", "zhenbao",
        "nuanyang", "dongri"]
write({name: (1728, 1728, colour(k, len(luts), 0.7)) for k, name in enumerate(luts)},
      RES + "/drawable-nodpi", palette=True)

# per-channel curves are read at (value, 0.5): 256x1
write({name: (256, 1, (200, 200, 200)) for name in ["102/amber", "106/moon", "107/lomo", "112/film", "131/japan", "189/fading"]},
      ASSETS + "/localFilter", palette=True)
# 2D maps read at (a, b): 256x256
write({name: (256, 256, (128, 128, 128)) for name in ["localFilter/102/amber_adjust", "localFilter/106/moon_adjust", "publicTexture/blendmap"]},
      ASSETS, palette=True)
# 8x4 tiles of 32 levels: 256x128
write({name: (256, 128, colour(k, 4, 0.75)) for k, name in enumerate(["201/hb1", "202/f2", "203/food", "204/mint"])},
      ASSETS + "/localFilter", palette=True)
# screen-sized overlays, read at the texture coordinate
write({name: (64, 64, (230, 230, 230)) for name in ["background_a", "multiply", "overlay", "vignette1", "vignette2", "vignette4"]},
      ASSETS + "/publicTexture", palette=True)
