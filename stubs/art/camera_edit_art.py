#!/usr/bin/env python3
"""Writes the placeholder art of the camera's edit, music and gallery screens: one plain
one-colour 48x48 PNG each (res/drawable/<name>.png), colours spread so they tell apart.
Run from the project root."""
import colorsys
import os
import sys

sys.path.insert(0, os.path.dirname(__file__))
from png import write  # noqa: E402


names = ["selector_edit_voice", "selector_edit_voice_mute", "selector_edit_music", "posted_button_music_cd",
         "postedpage_icon_challenge_add", "postedpage_icon_challenge_closed", "postedpage_icon_check",
         "postedpage_icon_checkbox", "music_cover_default", "music_cover_icon_play", "music_cover_icon_pause",
         "music_button_use", "icon_default", "edit_button_back", "edit_button_draft", "edit_button_publish"]
art = {}
for k, name in enumerate(names):
    r, g, b = colorsys.hls_to_rgb(k / float(len(names)), 0.5, 0.7)
    art[name] = (48, 48, (int(r * 255), int(g * 255), int(b * 255)))
# states apart at a glance, and dark under the white words 试听/暂停 and 添加/移除
FIXED = {
    "postedpage_icon_check": (0x43, 0xD8, 0x5B),  # bright green: checked
    "postedpage_icon_checkbox": (0x55, 0x55, 0x55),  # dark grey: unchecked
    "music_cover_icon_play": (0x1A, 0x3A, 0x6E),  # dark blue
    "music_cover_icon_pause": (0x5A, 0x1E, 0x1E),  # dark red
    "postedpage_icon_challenge_add": (0x2E, 0x7D, 0x32),  # dark green
    "postedpage_icon_challenge_closed": (0xA8, 0x2A, 0x2A),  # dark red
}
for name, rgb in FIXED.items():
    art[name] = (48, 48, rgb)
write(art, palette=True)
