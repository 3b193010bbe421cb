#!/usr/bin/env python3
"""Stand-in for the app's REST server, which is not available here: it answers only what
IDEApi calls, keeping everything in memory.

    python3 stubs/api_server.py PORT USER:PASSWORD [USER:PASSWORD ...]

POST /api-token-auth/ {"user": ..., "pass": ...}  -> 200 {"token": new token}, 400 if refused.
POST /endpoints/<app>/<end>/ with "Authorization: Token <token>" and a JSON object -> 201 with the
object stored, its "id" and "url" added; the object is printed as one JSON line on stdout.
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1])
USERS = dict(arg.split(":", 1) for arg in sys.argv[2:])
TOKENS = set()
STORED = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = None
        parts = self.path.strip("/").split("/")
        if self.path == "/api-token-auth/":
            if not isinstance(body, dict) or body.get("user") not in USERS or USERS[body["user"]] != body.get("pass"):
                return self.answer(400, {"detail": "Credenciales incorrectas."})
            token = secrets.token_hex(20)
            TOKENS.add(token)
            return self.answer(200, {"token": token})
        if len(parts) != 3 or parts[0] != "endpoints":
            return self.answer(404, {"detail": "No encontrado."})
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Token ") or auth[len("Token "):] not in TOKENS:
            return self.answer(401, {"detail": "Token invalido."})
        if not isinstance(body, dict):
            return self.answer(400, {"detail": "Se esperaba un objeto JSON."})
        records = STORED.setdefault((parts[1], parts[2]), [])
        record = dict(body, id=len(records) + 1)
        record["url"] = "http://127.0.0.1:%d/endpoints/%s/%s/%d/" % (PORT, parts[1], parts[2], record["id"])
        records.append(record)
        print(json.dumps(record), flush=True)
        self.answer(201, record)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", PORT), Handler)
    print("listening on http://127.0.0.1:%d" % PORT, flush=True)
    server.serve_forever()
