#!/usr/bin/env python3
"""Placeholder art for the settings screens (the blacklist's add and cancel buttons,
which BlackItem sets and clips): one plain PNG of one colour each. Run from the project root."""
import os
import sys

sys.path.insert(0, os.path.dirname(__file__))
from png import write  # noqa: E402

ART = {
    # name: (width, height, RGB)
    "add_black": (64, 28, (0xE5, 0x39, 0x35)),
    "cancel_black": (64, 28, (0x9E, 0x9E, 0x9E)),
}


write(ART)
