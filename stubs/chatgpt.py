#!/usr/bin/env python3
"""STAND-IN for the ChatGPT sign-in service and the ChatGPT back end.

    python3 stubs/chatgpt.py --port 8766 [--deny] [--ttl 3600] [--models gpt-5.6-sol,gpt-5.6-mini]

The app uses it when the string "server" in its prefs "chatgpt_signin" is "http://127.0.0.1:8766".
- GET /oauth/authorize: signs the one local account in at once and redirects to the app's callback
  with a code (with --deny, with error=access_denied instead).
- POST /oauth/token: exchanges a code (PKCE S256 checked) or a refresh token (used once) for tokens.
- GET /backend-api/codex/models: the account's models.
- POST /backend-api/codex/responses: a streamed reply built from the last user input; with a forced
  web search it also cites a source.
"""
import argparse, base64, hashlib, json, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, urlencode, quote

OPT = None
CODES, ACCESS, REFRESH = {}, {}, {}
ACCOUNT = "acct-local"


def b64(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()


def issue():
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    ACCESS[access] = time.time() + OPT.ttl
    REFRESH[refresh] = True
    claims = {"email": "you@localhost", "https://api.openai.com/auth": {"chatgpt_account_id": ACCOUNT}}
    id_token = ".".join([b64(b'{"alg":"none"}'), b64(json.dumps(claims).encode()), ""])
    return 200, {"access_token": access, "refresh_token": refresh, "id_token": id_token, "expires_in": OPT.ttl}


def token(form):
    grant = form.get("grant_type")
    if grant == "authorization_code":
        c = CODES.pop(form.get("code", ""), None)
        if not c or c["redirect"] != form.get("redirect_uri") or c["client"] != form.get("client_id"):
            return 400, {"error": "invalid_grant", "error_description": "That sign-in code isn't valid any more."}
        if b64(hashlib.sha256(form.get("code_verifier", "").encode()).digest()) != c["challenge"]:
            return 400, {"error": "invalid_grant", "error_description": "The code verifier doesn't match."}
        return issue()
    if grant == "refresh_token":
        if not REFRESH.pop(form.get("refresh_token", ""), None):
            return 400, {"error": "invalid_grant", "error_description": "refresh_token_invalidated"}
        return issue()
    return 400, {"error": "unsupported_grant_type", "error_description": "Unknown grant %s" % grant}


def reply_events(j):
    model = j.get("model", "")
    texts = [p.get("text", "") for m in j.get("input", []) if m.get("role") == "user"
             for p in m.get("content", []) if p.get("type") == "input_text"]
    words = (texts[-1] if texts else "").split()
    answer = "%s heard %d word%s: %s" % (model, len(words), "" if len(words) == 1 else "s", " ".join(w.upper() for w in words))
    yield {"type": "response.created", "response": {"model": model}}
    for i, w in enumerate(answer.split(" ")):
        yield {"type": "response.output_text.delta", "delta": w if i == 0 else " " + w}
    choice = j.get("tool_choice")
    if isinstance(choice, dict) and choice.get("type") == "web_search":
        query = " ".join(words)
        yield {"type": "response.output_text.annotation.added",
               "annotation": {"type": "url_citation", "title": "Search: " + query,
                              "url": "http://127.0.0.1:%d/search?q=%s" % (OPT.port, quote(query))}}
    yield {"type": "response.completed", "response": {"model": model}}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, obj, headers=()):
        data = json.dumps(obj).encode()
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def signed_in(self):
        key = self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
        if ACCESS.get(key, 0) < time.time():
            self.send(401, {"detail": "Your session has expired. Sign in again."})
            return False
        if self.headers.get("chatgpt-account-id") != ACCOUNT:
            self.send(403, {"detail": "Wrong account."})
            return False
        return True

    def do_HEAD(self):
        self.send_response(200)
        self.end_headers()

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/oauth/authorize":
            if q.get("response_type") != "code" or q.get("code_challenge_method") != "S256" or not q.get("redirect_uri"):
                return self.send(400, {"error": "invalid_request"})
            if OPT.deny:
                back = {"error": "access_denied", "error_description": "You cancelled the sign-in.", "state": q.get("state", "")}
            else:
                code = secrets.token_hex(12)
                CODES[code] = {"challenge": q.get("code_challenge"), "redirect": q["redirect_uri"], "client": q.get("client_id")}
                back = {"code": code, "state": q.get("state", "")}
            return self.send(302, {}, [("Location", q["redirect_uri"] + "?" + urlencode(back))])
        if url.path == "/backend-api/codex/models":
            if self.signed_in():
                self.send(200, {"models": [{"slug": m} for m in OPT.models.split(",") if m]})
            return
        self.send(404, {"detail": "Not found"})

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path == "/oauth/token":
            return self.send(*token({k: v[0] for k, v in parse_qs(body.decode()).items()}))
        if url.path == "/backend-api/codex/responses":
            if not self.signed_in():
                return
            j = json.loads(body or b"{}")
            if j.get("model") not in OPT.models.split(","):
                return self.send(400, {"detail": "The '%s' model is not supported when using Codex with a ChatGPT account." % j.get("model")})
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.end_headers()
            for e in reply_events(j):
                self.wfile.write(("event: %s\ndata: %s\n\n" % (e["type"], json.dumps(e))).encode())
                self.wfile.flush()
            return
        self.send(404, {"detail": "Not found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("chatgpt: " + (fmt % args) + "\n")


if __name__ == "__main__":
    a = argparse.ArgumentParser(description="Stand-in for the ChatGPT sign-in and back end")
    a.add_argument("--port", type=int, required=True)
    a.add_argument("--deny", action="store_true", help="refuse every sign-in")
    a.add_argument("--ttl", type=int, default=3600, help="seconds an access token lasts")
    a.add_argument("--models", default="gpt-5.6-sol,gpt-5.6-mini,gpt-image-2")
    OPT = a.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", OPT.port), Handler)
    print("chatgpt: port %d" % OPT.port, flush=True)
    server.serve_forever()
