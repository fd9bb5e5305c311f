#!/usr/bin/env python3
"""STAND-IN for Ember Desktop / Ember CLI, the program on the user's PC that the app talks to.

Answers every route the app calls on a PC: hello, stats and status (read from this machine),
pairing with a 6-digit code, the list of PCs, pictures made on the PC, the Ollama routes, and the
OpenAI-shaped /v1/models and streamed /v1/chat/completions (the reply is built from the last user
message). Every request needs "Authorization: Bearer <access code or paired device token>".

    python3 stubs/ember_desktop.py --port 8765 [--code ACCESS] [--pair 123456] [--kind "Ember CLI"]

More routes come from stubs/desktop_services.py when it exists: its dict ROUTES maps
(method, path prefix) to a handler; the longest matching prefix wins. A handler takes the request
and returns (status, body): a dict or list is sent as JSON, bytes as a file, str as text, and a
generator as server-sent events (each item one "data:" line; a dict is sent as JSON). Example:

    def echo(req):  # req.method, .path, .query (dict), .headers, .body (bytes), .json(), .state (shared dict)
        return 200, {"you_sent": req.json().get("text", "")}
    ROUTES = {("POST", "/ember/echo"): echo}

It may also define HAS, a list of extra abilities for the hello answer (e.g. ["comfyui"]).
"""
import argparse, json, os, random, re, secrets, shutil, sys, tempfile, time, types
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

STATE = {"pcs": [], "tokens": {}, "devices": {}, "loaded": set(), "running": True}


def hello(req):
    has = ["chat", "stats", "ollama"] + list(STATE["has"])
    return 200, {"name": STATE["name"], "kind": STATE["kind"], "version": "stand-in", "has": has}


def _memory():
    info = {}
    with open("/proc/meminfo") as f:
        for line in f:
            k, v = line.split(":", 1)
            info[k] = int(v.split()[0]) * 1024
    return info["MemTotal"] - info.get("MemAvailable", 0), info["MemTotal"]


def stats(req):
    used, total = _memory()
    disk = shutil.disk_usage("/")
    gb = 1024 ** 3
    return 200, {"gpu_name": None, "gpu_util": None, "vram_used": None, "vram_total": None, "unified": False,
                 "ram_used": used / gb, "ram_total": total / gb, "disk_used": disk.used / gb, "disk_total": disk.total / gb}


def status(req):
    used, total = _memory()
    disk = shutil.disk_usage("/")
    return 200, {"gpus": [], "ram": {"used": used, "total": total}, "disk": {"used": disk.used, "total": disk.total}}


def pair(req):
    code = str(req.json().get("code", "")).strip()
    if code != STATE["pair"]:
        return 403, {"error": {"message": "That code doesn't match the one on this PC. Check the 6 digits and try again."}}
    token = secrets.token_hex(16)
    STATE["tokens"][token] = req.json().get("name", "")
    return 200, {"token": token}


def pcs(req):
    STATE["pcs"] = req.json().get("pcs", [])
    return 200, {"ok": True, "known": len(STATE["pcs"])}


def created(req):
    d = STATE["created_dir"]
    names = sorted(os.listdir(d), key=lambda n: -os.path.getmtime(os.path.join(d, n)))
    return 200, {"pictures": [{"name": n, "size": os.path.getsize(os.path.join(d, n))} for n in names]}


def created_file(req):
    name = os.path.basename(req.query.get("name", ""))
    path = os.path.join(STATE["created_dir"], name)
    if not name or not os.path.isfile(path):
        return 404, {"error": {"message": "No such picture"}}
    with open(path, "rb") as f:
        return 200, f.read()


def _bare(model):
    return model[len("ollama/"):] if model.startswith("ollama/") else model


def ollama(req):
    return 200, {"running": STATE["running"], "models": STATE["models"] if STATE["running"] else []}


def ollama_switch(req):
    on = req.path.endswith("/start")
    was = STATE["running"]
    STATE["running"] = on
    if not on:
        STATE["loaded"].clear()
    note = ("Ollama was already running" if was else "Ollama started") if on else ("Ollama stopped" if was else "Ollama wasn't running")
    return 200, {"running": on, "note": note}


def ollama_ps(req):
    if not STATE["running"]:
        return 502, {"error": {"message": "Ollama isn't running"}}
    return 200, {"models": [{"name": m} for m in sorted(STATE["loaded"])]}


def _load(model, on):
    if not STATE["running"]:
        return 502, {"error": {"message": "Ollama isn't running"}}
    if _bare(model) not in STATE["models"]:
        return 400, {"error": {"message": "model '%s' not found" % model}}
    (STATE["loaded"].add if on else STATE["loaded"].discard)(_bare(model))
    return None


def ollama_load(req):
    j = req.json()
    return _load(j.get("model", ""), bool(j.get("on"))) or (200, {"model": j.get("model"), "loaded": bool(j.get("on"))})


def ollama_generate(req):
    # Ollama's own API as reached through Ember CLI: keep_alive 0 unloads, anything else loads.
    j = req.json()
    return _load(j.get("model", ""), j.get("keep_alive", -1) != 0) or (200, {"model": j.get("model"), "response": "", "done": True})


def models(req):
    return 200, {"object": "list", "data": [{"id": m, "object": "model", "owned_by": "ember"} for m in STATE["models"]]}


def _text(content):
    if isinstance(content, str):
        return content, 0
    texts = [p.get("text", "") for p in content if p.get("type") == "text"]
    return " ".join(texts), sum(1 for p in content if p.get("type") == "image_url")


def reply_for(model, messages):
    """The answer: what the last user message holds, and its words backwards."""
    last = next((m for m in reversed(messages) if m.get("role") == "user"), {"content": ""})
    text, pictures = _text(last.get("content", ""))
    words = text.split()
    out = "%s read %d word%s" % (model, len(words), "" if len(words) == 1 else "s")
    if pictures:
        out += " and %d picture%s" % (pictures, "" if pictures == 1 else "s")
    out += ". Backwards: " + " ".join(reversed(words))
    # Asked for exactly n lines (the app's three follow-up suggestions), the answer comes in n lines.
    n = re.search(r"exactly (two|three|four|five) lines", text)
    if n:
        k, ws = ["two", "three", "four", "five"].index(n.group(1)) + 2, out.split(" ")
        out = "\n".join(" ".join(ws[i * len(ws) // k:(i + 1) * len(ws) // k]) for i in range(k))
    return out


def chat(req):
    j = req.json()
    model = j.get("model", "")
    if _bare(model) not in STATE["models"]:
        return 404, {"error": {"message": "model '%s' not found" % model}}
    answer = reply_for(model, j.get("messages", []))
    if not j.get("stream"):
        return 200, {"object": "chat.completion", "model": model,
                     "choices": [{"index": 0, "message": {"role": "assistant", "content": answer}, "finish_reason": "stop"}]}

    def chunks():
        pieces = answer.split(" ")
        for i, piece in enumerate(pieces):
            yield {"object": "chat.completion.chunk", "model": model,
                   "choices": [{"index": 0, "delta": {"content": piece if i == 0 else " " + piece}, "finish_reason": None}]}
        yield {"object": "chat.completion.chunk", "model": model, "choices": [{"index": 0, "delta": {}, "finish_reason": "stop"}]}
        yield "[DONE]"
    return 200, chunks()


ROUTES = {
    ("GET", "/ember/media/hello"): hello,
    ("GET", "/ember/stats"): stats,
    ("GET", "/ember/media/status"): status,
    ("POST", "/ember/pair"): pair,
    ("POST", "/ember/pcs"): pcs,
    ("GET", "/ember/created"): created,
    ("GET", "/ember/created/file"): created_file,
    ("GET", "/ember/ollama"): ollama,
    ("POST", "/ember/ollama/start"): ollama_switch,
    ("POST", "/ember/ollama/stop"): ollama_switch,
    ("GET", "/ember/ollama/ps"): ollama_ps,
    ("POST", "/ember/ollama/load"): ollama_load,
    ("GET", "/ember/media/tool/11434/api/ps"): ollama_ps,
    ("POST", "/ember/media/tool/11434/api/generate"): ollama_generate,
    ("GET", "/models"): models,
    ("GET", "/v1/models"): models,
    ("POST", "/v1/chat/completions"): chat,
}


class Handler(BaseHTTPRequestHandler):
    def _serve(self):
        url = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n else b""
        req = types.SimpleNamespace(method=self.command, path=url.path, headers=self.headers, body=body, state=STATE,
                                    query={k: v[0] for k, v in parse_qs(url.query).items()},
                                    json=lambda: json.loads(body or b"{}"))
        key = self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
        if key != STATE["code"] and key not in STATE["tokens"]:
            return self._send(401, {"error": {"message": "Wrong access code"}})
        if self.headers.get("X-Ember-Device"):
            STATE["devices"][self.headers["X-Ember-Device"]] = self.headers.get("X-Ember-Device-Name", "")
        found = [(p, h) for (m, p), h in ROUTES.items()
                 if m == self.command and (url.path == p or url.path.startswith(p.rstrip("/") + "/"))]
        if not found:
            return self._send(404, {"error": {"message": "No route " + url.path}})
        try:
            status, out = max(found, key=lambda f: len(f[0]))[1](req)
        except (ValueError, KeyError, TypeError) as e:
            status, out = 400, {"error": {"message": "Bad request: %s" % e}}
        self._send(status, out)

    def _send(self, status, out):
        if isinstance(out, types.GeneratorType):
            self.send_response(status)
            self.send_header("Content-Type", "text/event-stream")
            self.end_headers()
            for item in out:
                line = item if isinstance(item, str) else json.dumps(item)
                self.wfile.write(("data: %s\n\n" % line).encode())
                self.wfile.flush()
            return
        if isinstance(out, (dict, list)):
            data, kind = json.dumps(out).encode(), "application/json"
        elif isinstance(out, bytes):
            data, kind = out, "application/octet-stream"
        else:
            data, kind = str(out).encode(), "text/plain; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = _serve

    def log_message(self, fmt, *args):
        sys.stderr.write("ember_desktop: " + (fmt % args) + "\n")


def main():
    a = argparse.ArgumentParser(description="Stand-in for Ember Desktop / Ember CLI")
    a.add_argument("--port", type=int, required=True)
    a.add_argument("--code", default="ember", help="access code the app sends as its bearer key")
    a.add_argument("--pair", default="%06d" % random.randrange(10 ** 6), help="6-digit code that verifies a phone")
    a.add_argument("--name", default="Stand-in PC")
    a.add_argument("--kind", default="Ember Desktop", help='"Ember Desktop" or "Ember CLI"')
    a.add_argument("--models", default="llama3.2:3b,qwen2.5-vl:7b", help="comma-separated model ids")
    a.add_argument("--created", default="", help="folder of pictures made on this PC")
    o = a.parse_args()
    STATE.update(code=o.code, pair=o.pair, name=o.name, kind=o.kind, has=[],
                 models=[m for m in o.models.split(",") if m], created_dir=o.created or tempfile.mkdtemp(prefix="ember-created-"))
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    try:
        import desktop_services
    except ModuleNotFoundError as e:
        if e.name != "desktop_services":
            raise
    else:
        ROUTES.update(desktop_services.ROUTES)
        STATE["has"] = list(getattr(desktop_services, "HAS", []))
    server = ThreadingHTTPServer(("127.0.0.1", o.port), Handler)
    print("ember_desktop: port %d, access code %s, pairing code %s" % (o.port, o.code, o.pair), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
