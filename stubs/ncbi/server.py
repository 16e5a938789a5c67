#!/usr/bin/env python3
"""Stand-in for NCBI's E-utilities efetch (the real service can't be had here).

Answers GenbankDownloader and EntrezSequenceDownloader: GET /entrez/eutils/efetch.fcgi
?db=nuccore|protein&id=ID&rettype=gb|gp|fasta[&seq_start=N&seq_stop=M&strand=1|2]. The records come
from the GenBank flat files (*.gb, *.gbk, *.gp, one or more records each) of the data folder, read
at each request; a record is found by its accession, accession.version, GI or locus name, and
belongs to db "protein" when its LOCUS line counts "aa", else to "nuccore". rettype gb/gp answers
the record as it is in the file, fasta builds ">accession.version definition" and the ORIGIN
sequence (70 letters a line), or its seq_start..seq_stop part (1-based, inclusive), reverse
complemented for strand 2. An id with no record is answered 400.
Usage: server.py [data_folder] [port]   (/tmp/calvetro-stubs/ncbi and 18082 by default)
"""
import glob
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = sys.argv[1] if len(sys.argv) > 1 else "/tmp/calvetro-stubs/ncbi"
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 18082


def records():
    """Yields (db, keys, definition, version, sequence, text) for each record of the data files."""
    for path in sorted(glob.glob(os.path.join(DATA, "*.gb*")) + glob.glob(os.path.join(DATA, "*.gp"))):
        with open(path, encoding="utf-8") as f:
            for text in re.split(r"(?m)^//\s*$\n?", f.read()):
                if not text.strip().startswith("LOCUS"):
                    continue
                fields, field = {}, None
                for line in text.strip().splitlines():
                    if not line[:1].isspace():
                        field = line[:12].strip()
                        fields.setdefault(field, []).append(line[12:].strip())
                    elif field:
                        fields[field].append(line.strip())
                locus = fields["LOCUS"][0].split()
                version = fields.get("VERSION", [locus[0]])[0].split()
                keys = {locus[0], version[0], version[0].split(".")[0]}
                keys.update(fields.get("ACCESSION", [""])[0].split())
                keys.update(v[3:] for v in version if v.startswith("GI:"))
                sequence = re.sub(r"[^A-Za-z]", "", "".join(fields.get("ORIGIN", []))).upper()
                db = "protein" if "aa" in locus else "nuccore"
                yield db, keys, " ".join(fields.get("DEFINITION", [])), version[0], sequence, text.strip() + "\n//\n"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/entrez/eutils/efetch.fcgi":
            self.send_error(404)
            return
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        answer = None
        for db, keys, definition, version, sequence, text in records():
            if db == query.get("db") and query.get("id", "").strip() in keys:
                answer = text
                if query.get("rettype", "gb") == "fasta":
                    if "seq_start" in query:
                        sequence = sequence[int(query["seq_start"]) - 1:int(query["seq_stop"])]
                        if query.get("strand") == "2":
                            sequence = sequence[::-1].translate(str.maketrans("ACGTN", "TGCAN"))
                    lines = [sequence[i:i + 70] for i in range(0, len(sequence), 70)]
                    answer = ">%s %s\n%s\n" % (version, definition, "\n".join(lines))
                break
        body = (answer or "Error: no record found for the given id\n").encode("utf-8")
        self.send_response(200 if answer else 400)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    os.makedirs(DATA, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
