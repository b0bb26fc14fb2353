#!/usr/bin/env python3
"""Writes the placeholder art of the time-effect editor: the undo row's icon, enabled and
disabled (res/drawable/<name>.png), one plain one-colour 48x48 PNG each. Run from the project root."""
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


for name, rgb in [("selector_video_effect_undo", (240, 200, 40)), ("effects_button_revoke_disabled", (110, 110, 110))]:
    png("src/main/res/drawable/%s.png" % name, 48, 48, rgb)
