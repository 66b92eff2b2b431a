#!/usr/bin/env python3
"""Stand-in for the app's account server, which can't be had: it refuses every PIN (403; the PIN check is a
licence check and stays in force) and answers GET /servers with servers.json. Usage: account_server.py [port]"""
import pathlib, sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/servers":
            return self.send_error(403 if self.path.startswith("/pin/") else 404)
        body = (pathlib.Path(__file__).parent / "servers.json").read_bytes()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
