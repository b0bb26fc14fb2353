#!/usr/bin/env python3
"""Placeholder art for the discovery tab and the topic, challenge and music pages: one plain PNG of
one colour per drawable their code sets. Run from the project root."""
import os
import sys

sys.path.insert(0, os.path.dirname(__file__))
from png import write  # noqa: E402

ART = {
    # name: (width, height, RGB)
    "idol_default_bitmap": (140, 82, (0x60, 0x60, 0x70)),
    "topic_icon": (40, 40, (0xFF, 0x98, 0x00)),
    "music_icon": (40, 40, (0x29, 0xB6, 0xF6)),
    "default_cover": (96, 128, (0x50, 0x50, 0x50)),
    "video_num1": (48, 48, (0xFF, 0xD7, 0x00)),
    "video_num2": (48, 48, (0xC0, 0xC0, 0xC0)),
    "video_num3": (48, 48, (0xCD, 0x7F, 0x32)),
}


write(ART)
