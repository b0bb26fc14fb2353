#!/usr/bin/env python3
"""Placeholder art for the content screens (profiles, messages, settings, drafts,
discovery): one plain PNG of one colour per drawable their code sets. Run from the project root."""
import os
import sys

sys.path.insert(0, os.path.dirname(__file__))
from png import write  # noqa: E402

ART = {
    # name: (width, height, RGB)
    "mine_file": (48, 48, (0x42, 0xA5, 0xF5)),
    "mine_setting": (48, 48, (0x66, 0xBB, 0x6A)),
    "default_video_cover": (96, 132, (0x55, 0x55, 0x55)),
    "default_cover_small": (60, 80, (0x77, 0x55, 0x33)),
    "default_msg_image": (56, 56, (0x8D, 0x6E, 0x63)),
}


write(ART)
