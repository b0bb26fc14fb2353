#!/usr/bin/env python3
"""Writes the placeholder art of the camera's edit, music and gallery screens: one plain
one-colour 48x48 PNG each (res/drawable/<name>.png), colours spread so they tell apart.
Run from the project root."""
import colorsys
import os
import struct
import zlib


def png(path, width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = zlib.compress((b"\x00" + b"\x00" * width) * height, 9)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)))
        f.write(chunk(b"PLTE", bytes(rgb)))
        f.write(chunk(b"IDAT", raw))
        f.write(chunk(b"IEND", b""))


names = ["selector_edit_voice", "selector_edit_voice_mute", "selector_edit_music", "posted_button_music_cd",
         "postedpage_icon_challenge_add", "postedpage_icon_challenge_closed", "postedpage_icon_check",
         "postedpage_icon_checkbox", "music_cover_default", "music_cover_icon_play", "music_cover_icon_pause",
         "music_button_use", "icon_default", "edit_button_back", "edit_button_draft", "edit_button_publish"]
for k, name in enumerate(names):
    r, g, b = colorsys.hls_to_rgb(k / float(len(names)), 0.5, 0.7)
    png("src/main/res/drawable/%s.png" % name, 48, 48, (int(r * 255), int(g * 255), int(b * 255)))
