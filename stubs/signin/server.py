#!/usr/bin/env python3
"""Stand-in for the pipeline server's sign-in API (the real server can't be had here).

Answers UserManager.fetchDatabaseSettings: POST /login with the form fields `user` and `password`
(the MD5 hex of the user's password). For a user of the config file (users.json beside this
script, or the path given as the first argument) whose password hashes to that value, it answers
200 with the database settings as `KEY=value` lines (DB_USER, DB_PASS, DB_PIPELINE, DB_COG,
DB_KOG, DB_TAXONOMY); any other login gets 403. The config is read at each request.
Usage: server.py [config.json] [port]   (port 18081 by default)
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

CONFIG = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 18081


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != "/login":
            self.send_error(404)
            return
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        user = form.get("user", [""])[0]
        md5 = form.get("password", [""])[0]
        with open(CONFIG, encoding="utf-8") as f:
            config = json.load(f)
        password = config["users"].get(user)
        if password is None or hashlib.md5(password.encode("utf-8")).hexdigest() != md5:
            self.send_error(403, "Wrong user name or password")
            return
        body = "".join("%s=%s\n" % item for item in config["settings"].items()).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
