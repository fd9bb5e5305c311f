#!/usr/bin/env python3
"""STAND-IN for the server the on-device models are downloaded from.

    python3 stubs/model_files.py --port 8767 [--size 4194304] [--rate 0]

GET /<name>.gguf answers a model file of --size bytes: the "GGUF" mark the on-device engine checks,
then bytes computed from the name (a SHA-256 chain), at --rate bytes a second like a real line (0: as
fast as it goes). The app downloads from it when the string "server" in its prefs "local_models" is
"http://127.0.0.1:8767".
"""
import argparse, hashlib, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SIZE = RATE = 0


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        name = self.path.lstrip("/")
        if not name.endswith(".gguf") or "/" in name:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(SIZE))
        self.end_headers()
        self.wfile.write(b"GGUF")
        sent, block = 4, hashlib.sha256(name.encode()).digest() * 2048
        try:
            while sent < SIZE:
                part = block[:SIZE - sent]
                self.wfile.write(part)
                sent += len(part)
                if RATE:
                    time.sleep(len(part) / RATE)
                block = hashlib.sha256(block[:32]).digest() * 2048
        except (BrokenPipeError, ConnectionResetError):
            pass  # the app cancelled the download

    def log_message(self, fmt, *args):
        sys.stderr.write("model_files: " + (fmt % args) + "\n")


if __name__ == "__main__":
    a = argparse.ArgumentParser(description="Stand-in for the model download server")
    a.add_argument("--port", type=int, required=True)
    a.add_argument("--size", type=int, default=4 * 1024 * 1024, help="bytes per model file")
    a.add_argument("--rate", type=int, default=0, help="bytes a second (0: as fast as it goes)")
    o = a.parse_args()
    SIZE, RATE = max(o.size, 4), o.rate
    server = ThreadingHTTPServer(("127.0.0.1", o.port), Handler)
    print("model_files: port %d" % o.port, flush=True)
    server.serve_forever()
