#!/usr/bin/env python3
"""Stand-in for KEGG's pathway pages and map images (the real site can't be had here).

Answers the KEGG viewer, KeggMapDownloadJob and the metabolic pathways' map download from the
data folder, read at each request: <mapId>.png (the plain map, 8-bit RGB or RGBA PNG),
<mapId>.conf (KEGG map coordinates, lines "rect (x1,y1) (x2,y2)<TAB>...": the enzyme codes
named on a line are the objects of that box) and pathway.list (lines "map00010<TAB>name").
  GET /kegg/pathway/map/<mapId>.png               the plain map image
  GET /kegg-bin/show_pathway?<mapId>              the pathway page showing the plain map
  GET /kegg-bin/show_pathway?<mapId>/<ec>%09<bg>,<fg>/...
                                                  the page of the coloured map: each box of an
                                                  enzyme filled with bg and framed with fg (colour
                                                  names or #rrggbb), the image made at
  GET /tmp/mark_pathway<n>/<mapId>.png            (kept while the server runs)
Usage: server.py [data_folder] [port]   (/tmp/calvetro-stubs/kegg and 18083 by default)
"""
import html
import os
import re
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

DATA = sys.argv[1] if len(sys.argv) > 1 else "/tmp/calvetro-stubs/kegg"
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 18083
COLORS = {"red": "ff0000", "blue": "0000ff", "brown": "a52a2a", "yellow": "ffff00", "pink": "ffc0cb",
          "green": "008000", "cyan": "00ffff", "violet": "ee82ee", "tan": "d2b48c", "magenta": "ff00ff",
          "coral": "ff7f50", "gold": "ffd700", "azure": "f0ffff", "gray": "808080", "orange": "ffa500",
          "bisque": "ffe4c4", "wheat": "f5deb3", "turquoise": "40e0d0", "yellowgreen": "9acd32",
          "thistle": "d8bfd8", "salmon": "fa8072", "darkorange": "ff8c00", "lightyellow": "ffffe0",
          "blueviolet": "8a2be2", "darkturquoise": "00ced1", "darkslategray": "2f4f4f",
          "darkslateblue": "483d8b", "darkseagreen": "8fbc8f", "darksalmon": "e9967a",
          "cadetblue": "5f9ea0", "orangered": "ff4500", "black": "000000", "white": "ffffff"}
marked = {}
lock = threading.Lock()


def read_png(data):
    """Returns width, height and rows of [r, g, b] lists of an 8-bit RGB/RGBA non-interlaced PNG."""
    pos, chunks, header = 8, b"", None
    while pos < len(data):
        length, kind = struct.unpack(">I4s", data[pos:pos + 8])
        if kind == b"IHDR":
            header = struct.unpack(">IIBBBBB", data[pos + 8:pos + 21])
        elif kind == b"IDAT":
            chunks += data[pos + 8:pos + 8 + length]
        pos += 12 + length
    width, height, depth, color = header[:4]
    if depth != 8 or color not in (2, 6):
        raise ValueError("only 8-bit RGB/RGBA maps are read")
    bpp = 3 if color == 2 else 4
    raw, stride, rows, previous = zlib.decompress(chunks), width * bpp, [], bytearray(width * bpp)
    for y in range(height):
        kind, line = raw[y * (stride + 1)], bytearray(raw[y * (stride + 1) + 1:(y + 1) * (stride + 1)])
        for i in range(stride):
            a = line[i - bpp] if i >= bpp else 0
            b, c = previous[i], previous[i - bpp] if i >= bpp else 0
            if kind == 1:
                line[i] = (line[i] + a) & 255
            elif kind == 2:
                line[i] = (line[i] + b) & 255
            elif kind == 3:
                line[i] = (line[i] + (a + b) // 2) & 255
            elif kind == 4:
                p = a + b - c
                pa, pb, pc = abs(p - a), abs(p - b), abs(p - c)
                line[i] = (line[i] + (a if pa <= pb and pa <= pc else b if pb <= pc else c)) & 255
        rows.append([list(line[x * bpp:x * bpp + 3]) for x in range(width)])
        previous = line
    return width, height, rows


def write_png(width, height, rows):
    raw = b"".join(b"\0" + bytes(v for pixel in row for v in pixel) for row in rows)
    chunk = lambda kind, body: struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def rgb(name):
    code = COLORS.get(name.strip().lower(), name.strip().lstrip("#"))
    return [int(code[i:i + 2], 16) for i in (0, 2, 4)] if re.fullmatch(r"[0-9a-fA-F]{6}", code) else None


def colour_map(map_id, objects):
    """The map image with the boxes of the given enzymes ({ec: (bg, fg)}) coloured."""
    width, height, rows = read_png(open(os.path.join(DATA, map_id + ".png"), "rb").read())
    with open(os.path.join(DATA, map_id + ".conf"), encoding="utf-8") as f:
        for line in f:
            box = re.match(r"rect \((\d+),(\d+)\) \((\d+),(\d+)\)\s+(.*)", line)
            codes = set(re.findall(r"\d+\.\d+\.\d+\.\d+", box.group(5))) if box else set()
            for ec in codes & set(objects):
                x1, y1, x2, y2 = (int(v) for v in box.groups()[:4])
                bg, fg = (rgb(c) if c else None for c in objects[ec])
                for y in range(max(y1, 0), min(y2, height)):
                    for x in range(max(x1, 0), min(x2, width)):
                        frame = y < y1 + 2 or y >= y2 - 2 or x < x1 + 2 or x >= x2 - 2
                        if frame and fg or bg:
                            rows[y][x] = fg if frame and fg else bg
    return write_png(width, height, rows)


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        try:
            image = re.fullmatch(r"/kegg/pathway/map/(\w+)\.png", url.path)
            if image:
                return self.answer(open(os.path.join(DATA, image.group(1) + ".png"), "rb").read(), "image/png")
            if url.path in marked:
                return self.answer(marked[url.path], "image/png")
            if url.path != "/kegg-bin/show_pathway":
                return self.send_error(404)
            parts = [unquote(p) for p in url.query.split("/") if p]
            map_id = re.sub(r"\W", "", parts[0])
            listing = os.path.join(DATA, "pathway.list")
            names = dict(line.rstrip("\n").split("\t", 1) for line in (open(listing, encoding="utf-8") if os.path.exists(listing) else [])
                         if "\t" in line)
            if not os.path.exists(os.path.join(DATA, map_id + ".png")):
                return self.send_error(404)
            src = "/kegg/pathway/map/%s.png" % map_id
            if len(parts) > 1:
                objects = {}
                for part in parts[1:]:
                    ec, _, colours = part.partition("\t")
                    objects[ec.strip()] = (colours.split(",") + [""])[:2]
                with lock:
                    src = "/tmp/mark_pathway%d/%s.png" % (len(marked) + 1, map_id)
                    marked[src] = colour_map(map_id, objects)
            page = ("<html><head><title>KEGG PATHWAY: %s</title></head><body><h2>%s</h2>"
                    "<img src=\"%s\" name=\"pathwayimage\" usemap=\"#mapdata\" border=\"0\"></body></html>"
                    % (map_id, html.escape(names.get(map_id, map_id)), src))
            self.answer(page.encode("utf-8"), "text/html; charset=utf-8")
        except (OSError, ValueError) as e:
            self.send_error(404, str(e))


if __name__ == "__main__":
    os.makedirs(DATA, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
