#!/usr/bin/env python3
"""Stand-in for the chat server that ChatWidget loads its page from (the real one can't be had here).

Serves chatViewer.html beside this script, under its own name and under chatViewer_win.html (the
page ChatWidget asks for on Windows). The program reaches it with -Dcalvetro.chat.url=http://127.0.0.1:18084.
Usage: server.py [port]   (port 18084 by default)
"""
import functools
import os
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18084
PAGES = {"/chatViewer.html": "/chatViewer.html", "/chatViewer_win.html": "/chatViewer.html"}


class Handler(SimpleHTTPRequestHandler):
    def do_GET(self):
        page = PAGES.get(self.path.split("?")[0])
        if page is None:
            self.send_error(404)
            return
        self.path = page
        super().do_GET()


if __name__ == "__main__":
    handler = functools.partial(Handler, directory=os.path.dirname(os.path.abspath(__file__)))
    ThreadingHTTPServer(("127.0.0.1", PORT), handler).serve_forever()
