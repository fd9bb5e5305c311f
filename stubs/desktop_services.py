"""Stand-in for the services of Ember Desktop / Ember CLI on the user's PC that the phone's
ChatSync, browser-job watcher, web search and ComfyUI pictures call (not the real program).

Its ROUTES dict, merged by stubs/ember_desktop.py, maps (method, path prefix) to a handler that
takes ember_desktop's request (.method, .path, .query, .headers, .body, .json(), .state) and
returns (status, body); ember_desktop checks the access code and sends the body. HAS adds
"comfyui" to the PC's hello.

State lives in memory for the life of the process:
- chats synced from phones (merged message by message, pictures kept by name) and the pins;
- a queue of browser jobs waiting for approval, filled by POST /ember/browser/jobs;
- pictures drawn by the ComfyUI stand-in (a small PNG computed from the prompt), written to the
  PC's folder of created pictures, so /ember/created lists them;
- the web search ranks the passages of a local text corpus (Python's own reference topics)
  against the query.
"""
import hashlib
import math
import os
import re
import struct
import threading
import uuid
import zlib

_lock = threading.Lock()


HAS = ["comfyui"]


def _error(status, message):
    return status, {"error": {"message": message}}


def _body(req):
    b = req.json()
    return b if isinstance(b, dict) else None


# ---------------------------------------------------------------- chat sync

CHATS = {}       # id -> {"chat": chat without imageData, "images": {name: b64}, "rev": int}
DELETED = set()  # ids deleted by a phone, so other phones drop them too
PINS = []
PICTURE_BUDGET = 3 * 1024 * 1024


def _names(chat):
    for m in chat.get("messages") or []:
        for n in m.get("images") or []:
            yield n


def _merge(mine, theirs):
    """The phone's copy wins message by message; messages only the PC holds are kept in time
    order, and the longer picture list of a message is kept."""
    old = {m.get("id"): m for m in mine.get("messages") or []}
    out = []
    for m in theirs.get("messages") or []:
        o = old.pop(m.get("id"), None)
        if o is not None and len(o.get("images") or []) > len(m.get("images") or []):
            m = dict(m, images=o["images"])
        out.append(m)
    for m in (mine.get("messages") or []):
        if m.get("id") not in old:
            continue
        at = next((i for i, x in enumerate(out) if x.get("time", 0) > m.get("time", 0)), len(out))
        out.insert(at, m)
    merged = dict(theirs, messages=out)
    if not theirs.get("customTitle") and mine.get("customTitle"):
        merged["customTitle"] = mine["customTitle"]
        merged["title"] = mine["customTitle"]
    merged["createdAt"] = min([t for t in (mine.get("createdAt"), theirs.get("createdAt")) if t] or [0])
    merged["updatedAt"] = max(mine.get("updatedAt") or 0, theirs.get("updatedAt") or 0)
    return merged


def _with_images(entry, skip=()):
    chat = dict(entry["chat"])
    room, data = PICTURE_BUDGET, {}
    for n in _names(chat):
        b64 = entry["images"].get(n)
        if n in skip or b64 is None or n in data or len(b64) * 3 // 4 > room:
            continue
        room -= len(b64) * 3 // 4
        data[n] = b64
    if data:
        chat["imageData"] = data
    return chat


def chats_sync(req):
    global PINS
    b = _body(req)
    if not isinstance(b, dict):
        return _error(400, "Not a sync request")
    have = b.get("have") or {}
    back, sent = [], set()
    with _lock:
        for chat in b.get("chats") or []:
            cid = chat.get("id")
            if not cid or cid in DELETED:
                continue
            sent.add(cid)
            pics = chat.pop("imageData", None) or {}
            entry = CHATS.get(cid)
            if entry is None:
                entry = CHATS[cid] = {"chat": {}, "images": {}, "rev": 0}
            entry["images"].update({k: v for k, v in pics.items() if k not in entry["images"]})
            merged = _merge(entry["chat"], chat) if entry["chat"] else chat
            if merged != entry["chat"]:
                entry["chat"], entry["rev"] = merged, entry["rev"] + 1
            if merged != chat:
                # The phone's copy lacks something: send the merge with the pictures it lacks.
                back.append(_with_images(entry, skip=set(pics) | set(_names(chat))))
        for cid, entry in CHATS.items():
            if cid not in sent and have.get(cid, -1) < entry["rev"]:
                back.append(_with_images(entry))

        mine, base = b.get("pins") or [], b.get("pinsBase")
        if base is None:
            PINS = PINS + [p for p in mine if p not in PINS]
        else:
            gone = {p for p in base if p not in mine}
            PINS = [p for p in PINS if p not in gone] + [p for p in mine if p not in base and p not in PINS]
        return 200, {
            "chats": back,
            "revs": {cid: e["rev"] for cid, e in CHATS.items()},
            "deleted": sorted(cid for cid in DELETED if cid in have),
            "pins": PINS,
        }


def chats_delete(req):
    cid = req.path.rstrip("/").rsplit("/", 1)[-1]
    with _lock:
        found = CHATS.pop(cid, None) is not None
        DELETED.add(cid)
    return 200, {"deleted": cid, "found": found}


# ---------------------------------------------------------------- browser jobs

JOBS = []


def jobs_list(req):
    with _lock:
        return 200, {"jobs": list(JOBS)}


def jobs_add(req):
    b = _body(req)
    if not isinstance(b, dict) or not str(b.get("goal", "")).strip():
        return _error(400, "A browser job needs a goal")
    job = {"id": uuid.uuid4().hex[:12], "goal": str(b["goal"]).strip(),
           "sites": [str(s) for s in b.get("sites") or []]}
    with _lock:
        JOBS.append(job)
    return 200, job


# ---------------------------------------------------------------- web search

_STOP = set("the a an and or of to in on for is are was were be been what who when where which how "
            "why does did do can could should would will about with from this that these those it its "
            "me my you your please tell latest today news".split())
_corpus = None


def _passages():
    global _corpus
    if _corpus is None:
        from pydoc_data.topics import topics
        out = []
        for name, text in sorted(topics.items()):
            for part in re.split(r"\n\s*\n", text):
                part = " ".join(part.split())
                if len(part) > 80:
                    title = " ".join(text.strip().splitlines()[0].split())
                    out.append((name, title, part))
        _corpus = out
    return _corpus


def search(req):
    b = _body(req)
    q = str((b or {}).get("query", "")).strip()
    if not q:
        return _error(400, "Nothing to search for")
    count = int((b or {}).get("count") or 6)
    terms = [t for t in re.findall(r"[a-z0-9_]+", q.lower()) if len(t) > 2 and t not in _STOP]
    docs = _passages()
    df = {t: sum(1 for d in docs if t in d[2].lower()) for t in terms}
    scored = []
    for name, title, text in docs:
        low = text.lower()
        s = sum(math.log(1 + low.count(t)) * math.log(len(docs) / df[t]) for t in terms if df[t])
        if s > 0:
            scored.append((s, name, title, text))
    scored.sort(key=lambda x: -x[0])
    results, seen = [], set()
    for s, name, title, text in scored:
        if name in seen:
            continue
        seen.add(name)
        low = text.lower()
        at = min((low.find(t) for t in terms if t in low), default=0)
        start = max(0, at - 80)
        results.append({"title": title, "url": "https://docs.python.org/3/search.html?q=" + name,
                        "snippet": ("…" if start else "") + text[start:start + 280]})
        if len(results) >= count:
            break
    return 200, {"query": q, "results": results}


# ---------------------------------------------------------------- ComfyUI (through the tool route)

COMFY = "/ember/media/tool/8188"
CHECKPOINTS = ["ember-tiny.safetensors"]
HISTORY = {}


def _png(w, h, pixel):
    raw = b"".join(b"\x00" + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def _draw(prompt, seed, side):
    """A gradient between two colours taken from the prompt, with one disc per word."""
    d = hashlib.sha256(("%s|%s" % (prompt, seed)).encode("utf-8")).digest()
    a, c = d[0:3], d[3:6]
    words = [w for w in re.findall(r"\w+", prompt.lower())][:8]
    discs = []
    for w in words:
        h = hashlib.md5(w.encode("utf-8")).digest()
        discs.append((h[0] * side // 256, h[1] * side // 256, side // 10 + h[2] * side // 1024, h[3:6]))

    def pixel(x, y):
        for cx, cy, r, col in discs:
            if (x - cx) ** 2 + (y - cy) ** 2 <= r * r:
                return col
        t = (x + y) / (2.0 * side)
        return tuple(int(a[i] * (1 - t) + c[i] * t) for i in range(3))
    return _png(side, side, pixel)


def comfy_object_info(req):
    return 200, {"CheckpointLoaderSimple": {"input": {"required": {"ckpt_name": [list(CHECKPOINTS)]}}}}


def comfy_prompt(req):
    b = _body(req)
    graph = (b or {}).get("prompt")
    if not isinstance(graph, dict) or not all(isinstance(n, dict) and "class_type" in n for n in graph.values()):
        return _error(400, "This isn't a ComfyUI workflow.")
    texts = [n["inputs"].get("text") for n in graph.values() if n["class_type"] == "CLIPTextEncode"]
    sampler = next((n["inputs"] for n in graph.values() if n["class_type"] == "KSampler"), {})
    latent = next((n["inputs"] for n in graph.values() if n["class_type"] == "EmptyLatentImage"), {})
    ckpt = next((n["inputs"].get("ckpt_name") for n in graph.values() if n["class_type"] == "CheckpointLoaderSimple"), None)
    saves = [k for k, n in graph.items() if n["class_type"] == "SaveImage"]
    if not texts or not saves or ckpt not in CHECKPOINTS:
        return _error(400, "ComfyUI refused the workflow.")
    pid = uuid.uuid4().hex
    side = max(16, min(int(latent.get("width") or 512), 1024) // 8)
    png = _draw(texts[0] or "", sampler.get("seed", 0), side)
    name = "Ember_%s_.png" % pid[:10]
    with open(os.path.join(req.state["created_dir"], name), "wb") as f:
        f.write(png)
    with _lock:
        HISTORY[pid] = {"prompt": [0, pid, graph, {}, saves],
                        "outputs": {saves[0]: {"images": [{"filename": name, "subfolder": "", "type": "output"}]}},
                        "status": {"status_str": "success", "completed": True, "messages": []}}
    return 200, {"prompt_id": pid, "number": len(HISTORY), "node_errors": {}}


def comfy_history(req):
    pid = req.path.rstrip("/").rsplit("/", 1)[-1]
    with _lock:
        h = HISTORY.get(pid)
    return 200, {pid: h} if h else {}


def comfy_view(req):
    name = os.path.basename(req.query.get("filename", ""))
    path = os.path.join(req.state["created_dir"], name)
    if not name or not os.path.isfile(path):
        return _error(404, "No such picture")
    with open(path, "rb") as f:
        return 200, f.read()


ROUTES = {
    ("POST", "/ember/chats/sync"): chats_sync,
    ("DELETE", "/ember/chats/"): chats_delete,
    ("GET", "/ember/browser/jobs"): jobs_list,
    ("POST", "/ember/browser/jobs"): jobs_add,
    ("POST", "/ember/search"): search,
    ("GET", COMFY + "/object_info"): comfy_object_info,
    ("POST", COMFY + "/prompt"): comfy_prompt,
    ("GET", COMFY + "/history/"): comfy_history,
    ("GET", COMFY + "/view"): comfy_view,
}
