#!/usr/bin/env python3
"""Stand-in for the licence server, which is not part of this program: it always refuses.

It answers every request (GET or the POST of "key=...&product=..." that Settings.checkLicense
sends) with a refusal that names the key it got, and never grants a licence.
Start: python3 licence_server.py [PORT]  (PORT 0 or none: a free one). It listens on 127.0.0.1
and prints "listening on 127.0.0.1:PORT" once it is ready; point the phone at it with
licenseserver=http://127.0.0.1:PORT/.
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Refuse(BaseHTTPRequestHandler):
    def refuse(self, query):
        key = parse_qs(query).get("key", [""])[0].strip()
        reason = "no licence key given" if not key else "licence key %s is not valid" % key
        body = ("REFUSED: %s\n" % reason).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.refuse(urlsplit(self.path).query)

    def do_POST(self):
        size = int(self.headers.get("Content-Length") or 0)
        self.refuse(self.rfile.read(size).decode("utf-8", "replace"))

    def log_message(self, fmt, *args):
        sys.stderr.write("licence stand-in: " + (fmt % args) + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Refuse)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
