#!/usr/bin/env python3
"""Writes the placeholder art of the camera's recording screens (camera, dance, framed): one
plain one-colour PNG per drawable the code sets, 96x96 (count-down digits 160x160), each in its
own colour (a button's states in fixed colours, apart in hue and lightness). Run from the
project root."""
import colorsys
import os
import sys

sys.path.insert(0, os.path.dirname(__file__))
from png import write  # noqa: E402


NAMES = """camera_paster_close camera_paster_turn camera_paster_zoom camera_sticker_load_default_graph
count_down_1 count_down_2 count_down_3 count_down_4 count_down_5 defaultpics_filter_200
edit_filter_icon_hot edit_filter_icon_new edit_filter_icon_recommed edit_sticker_close
edit_sticker_download edit_sticker_fail layer_record_video posted_button_music_cd
props_button_turnoff_hl props_button_turnoff_normal props_stickers_icon_3d props_stickers_icon_music
selector_dance_music selector_edit_music shoot_button_long_press shoot_button_music_cover_frame
shoot_button_shoot shoot_button_shoot_pausel shoot_nav_button_flip_front shoot_nav_button_flip_rear
shoot_set_button_countdown_3s shoot_set_button_countdown_5s shoot_set_button_countdown_off
shoot_set_button_flash_close shoot_set_button_flash_disabled shoot_set_button_flash_open
toast_network_error""".split()

art = {}
for i, name in enumerate(NAMES):
    r, g, b = colorsys.hls_to_rgb(i / float(len(NAMES)), 0.5, 0.7)
    size = 160 if name.startswith("count_down_") else 96
    art[name] = (size, size, (int(r * 255), int(g * 255), int(b * 255)))
# a button's states apart in hue and lightness (a tap shows), none too light under its white word
STATES = {
    "shoot_set_button_flash_disabled": (0x42, 0x42, 0x42),  # dark grey
    "shoot_set_button_flash_close": (0x1E, 0x6F, 0xD0),  # mid blue
    "shoot_set_button_flash_open": (0xE6, 0x9A, 0x00),  # amber
    "shoot_set_button_countdown_off": (0x42, 0x42, 0x42),  # dark grey
    "shoot_set_button_countdown_3s": (0x2E, 0x7D, 0x32),  # green
    "shoot_set_button_countdown_5s": (0xE6, 0x9A, 0x00),  # amber
    "shoot_nav_button_flip_front": (0x26, 0xA6, 0x9A),  # light teal
    "shoot_nav_button_flip_rear": (0x4A, 0x14, 0x8C),  # deep purple
    "shoot_button_shoot": (0xE5, 0x39, 0x35),  # red
    "shoot_button_shoot_pausel": (0xE6, 0x9A, 0x00),  # amber (recording)
    "shoot_button_long_press": (0x1E, 0x6F, 0xD0),  # mid blue
}
for name, rgb in STATES.items():
    art[name] = (96, 96, rgb)
for name in ("posted_button_music_cd", "selector_edit_music"):
    del art[name]  # camera_edit_art.py writes these two
del art["defaultpics_filter_200"]  # a round shape now (res/drawable/defaultpics_filter_200.xml)
write(art, palette=True)
