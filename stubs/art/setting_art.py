#!/usr/bin/env python3
"""Placeholder art for the settings screens of issue 14 (the blacklist's add and cancel buttons,
which BlackItem sets and clips): one plain PNG of one colour each. Run from the project root."""
import struct, zlib, os

ART = {
    # name: (width, height, RGB)
    "add_black": (64, 28, (0xE5, 0x39, 0x35)),
    "cancel_black": (64, 28, (0x9E, 0x9E, 0x9E)),
}


def png(w, h, rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


for name, (w, h, rgb) in ART.items():
    with open(os.path.join("src/main/res/drawable", name + ".png"), "wb") as f:
        f.write(png(w, h, rgb))
