#!/usr/bin/env python3
"""Writes the placeholder art of the time-effect editor: the undo row's icon, enabled and
disabled (res/drawable/<name>.png), one plain one-colour 48x48 PNG each. Run from the project root."""
import os
import sys

sys.path.insert(0, os.path.dirname(__file__))
from png import write  # noqa: E402


write({"selector_video_effect_undo": (48, 48, (240, 200, 40)),
       "effects_button_revoke_disabled": (48, 48, (110, 110, 110))}, palette=True)
