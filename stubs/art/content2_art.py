#!/usr/bin/env python3
"""Placeholder art for the content screens of issue 14 (profiles, messages, settings, drafts,
discovery): one plain PNG of one colour per drawable their code sets. Run from the project root."""
import struct, zlib, os

ART = {
    # name: (width, height, RGB)
    "mine_file": (48, 48, (0x42, 0xA5, 0xF5)),
    "mine_setting": (48, 48, (0x66, 0xBB, 0x6A)),
    "default_video_cover": (96, 132, (0x55, 0x55, 0x55)),
    "default_cover_small": (60, 80, (0x77, 0x55, 0x33)),
    "default_msg_image": (56, 56, (0x8D, 0x6E, 0x63)),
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
