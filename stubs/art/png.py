"""The placeholder-art scripts' PNG writer: plain images of one colour. The scripts import it
(sys.path.insert(0, os.path.dirname(__file__))) and are run from the project root."""
import os
import struct
import zlib


def png(width, height, rgb, palette=False):
    """The bytes of a width x height PNG all of colour rgb: 8-bit RGB, or with palette a one-entry
    palette, 1 byte per pixel (a solid image that stays small at any size)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    if palette:
        header = struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)
        body = chunk(b"PLTE", bytes(rgb)) + chunk(b"IDAT", zlib.compress((b"\x00" + b"\x00" * width) * height, 9))
    else:
        header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
        body = chunk(b"IDAT", zlib.compress(b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + body + chunk(b"IEND", b"")


def write(art, folder="src/main/res/drawable", palette=False):
    """Writes folder/<name>.png for each name: (width, height, rgb) of art."""
    for name, (width, height, rgb) in art.items():
        path = os.path.join(folder, name + ".png")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(png(width, height, rgb, palette))
