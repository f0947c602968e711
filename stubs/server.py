#!/usr/bin/env python3
"""Stands in for the app's backend, which can't be had.

One small server on loopback that serves every path the app calls from the data in seed.json,
kept in memory while it runs: lists filtered by country, category or member and sliced by
current_page/per_page, sign in with member tokens, favourites, done, answers, accounts, new ads
and questions with field messages, and a plain placeholder PNG for every picture link.

    python3 stubs/server.py [port]        (8080 when not given)

The app goes to it when the Java system property quanerio.server is http://127.0.0.1:PORT.
"""
import hashlib
import json
import os
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")) as seed:
    DATA = json.load(seed)
TOKENS = {}  # member token -> member id
LOCK = threading.Lock()


def png(name):
    """A 96x64 picture of one solid colour, which the name decides."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    rows = (b"\0" + bytes((r, g, b)) * 96) * 64

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 96, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def member(member_id):
    return next((m for m in DATA["members"] if str(m["id"]) == str(member_id)), None)


def errors(form, prefix, fields):
    """Field messages for what the form leaves blank, as {"field": ["can't be blank"]}."""
    return {f: ["can't be blank"] for f in fields if not form.get("%s[%s]" % (prefix, f), "").strip()}


def created(record):
    return [{"success": "true"}, record]


def refused(messages):
    return [{"success": "false"}, messages]


class Handler(BaseHTTPRequestHandler):

    def link(self, name):
        return "http://%s/images/%s.png" % (self.headers.get("Host", "127.0.0.1"), name)

    def ad(self, a, done=False):
        out = {k: a[k] for k in ("id", "title", "detail", "date", "read_count", "city_name", "phone",
                                 "favourite_members")}
        out["image"] = self.link("ad-%d-1" % a["id"])
        if done:
            out["Done"] = a["Done"]
        return out

    def question(self, q):
        answers = [{"answer": a["answer"], "date": a["date"], "member_name": member(a["member_id"])["name"]}
                   for a in q["answers"]]
        return {"id": q["id"], "title": q["title"], "detail": q["detail"], "date": q["date"],
                "member_name": member(q["member_id"])["name"], "answers": answers}

    def page(self, items):
        current = int(self.query.get("current_page", "1"))
        per = int(self.query.get("per_page", "4"))
        return items[(current - 1) * per:current * per]

    def signed_in(self, member_id):
        """True when the member_token of the query belongs to the member."""
        return str(TOKENS.get(self.query.get("member_token"))) == str(member_id)

    def send(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode(), keep_blank_values=True).items()}
        parts = url.path.strip("/").split("/")
        if parts[0] == "images" and len(parts) == 2:
            return self.send(200, png(parts[1]), "image/png")
        if parts[:2] != ["api", "v1"]:
            return self.send(404, {"error": "not found"})
        with LOCK:
            status, body = self.route(self.command, parts[2:], form)
        self.send(status, body)

    do_GET = do_POST = do_PUT = handle_any

    def route(self, method, p, form):
        ads, today = DATA["ads"], time.strftime("%Y-%m-%d %H:%M")
        newest = lambda items: sorted(items, key=lambda i: -i["id"])
        if method == "GET" and p == ["countries"]:
            return 200, [{"id": c["id"], "name": c["name"]} for c in DATA["countries"]]
        if method == "GET" and len(p) == 2 and p[0] == "countryads":
            return 200, self.page([self.ad(a) for a in newest(ads) if str(a["country_id"]) == p[1]])
        if method == "GET" and len(p) == 3 and p[0] == "categoryads":
            return 200, self.page([self.ad(a) for a in newest(ads)
                                   if str(a["country_id"]) == p[1] and str(a.get("category_id")) == p[2]])
        if method == "GET" and len(p) == 3 and p[0] in ("ads", "usefulinfo") and p[2] == "images":
            kind, items = ("ad", ads) if p[0] == "ads" else ("info", DATA["info"])
            found = next((i for i in items if str(i["id"]) == p[1]), None)
            if found is None:
                return 404, {"error": "not found"}
            return 200, self.page([{"image": self.link("%s-%s-%d" % (kind, p[1], n))}
                                   for n in range(1, found["images"] + 1)])
        if method == "GET" and len(p) == 2 and p[0] == "countryinfo":
            return 200, self.page([{"id": i["id"], "title": i["title"], "detail": i["detail"], "date": i["date"],
                                    "image": self.link("info-%d-1" % i["id"])}
                                   for i in newest(DATA["info"]) if str(i["country_id"]) == p[1]])
        if method == "GET" and p == ["questions"]:
            return 200, self.page([self.question(q) for q in newest(DATA["questions"])
                                   if str(q["country_id"]) == self.query.get("country_id")])
        if method == "POST" and p == ["sessions"]:
            m = next((m for m in DATA["members"] if m["email"] == form.get("session[email]")
                      and m["password"] == form.get("session[password]")), None)
            if m is None:
                return 200, {"success": False}
            token = secrets.token_hex(16)
            TOKENS[token] = m["id"]
            return 200, {"success": True, "id": m["id"], "member_name": m["name"], "member_email": m["email"],
                         "member_phone": m["phone"], "member_token": token}
        if method == "POST" and p == ["members"]:
            messages = errors(form, "member", ("name", "email", "phone", "password"))
            if any(m["email"] == form.get("member[email]") for m in DATA["members"]):
                messages.setdefault("email", []).append("has already been taken")
            if messages:
                return 200, refused(messages)
            m = {"id": max(m["id"] for m in DATA["members"]) + 1}
            m.update({f: form["member[%s]" % f] for f in ("name", "email", "phone", "password")})
            DATA["members"].append(m)
            return 200, created({k: m[k] for k in ("id", "name", "email", "phone")})

        # Everything below is a member's own: the member_token must be that member's.
        if len(p) == 2 and p[0] in ("memberads", "memberfavads", "memberquestions") and not self.signed_in(p[1]):
            return 401, {"success": "false"}
        if method == "GET" and len(p) == 2 and p[0] == "memberads":
            return 200, self.page([self.ad(a, True) for a in newest(ads) if str(a["member_id"]) == p[1]])
        if method == "GET" and len(p) == 2 and p[0] == "memberfavads":
            return 200, self.page([self.ad(a) for a in newest(ads) if int(p[1]) in a["favourite_members"]])
        if method == "GET" and len(p) == 2 and p[0] == "memberquestions":
            return 200, self.page([self.question(q) for q in newest(DATA["questions"])
                                   if str(q["member_id"]) == p[1]])
        if method == "POST" and len(p) == 2 and p[0] == "memberads":
            messages = errors(form, "advertisement", ("title", "detail", "city_name", "phone", "country_id"))
            if messages:
                return 200, refused(messages)
            a = {"id": max(a["id"] for a in ads) + 1, "country_id": int(form["advertisement[country_id]"]),
                 "category_id": None, "member_id": int(p[1]), "date": today, "read_count": 0, "images": 1,
                 "favourite_members": [], "Done": "false"}
            a.update({f: form["advertisement[%s]" % f] for f in ("title", "detail", "city_name", "phone")})
            ads.append(a)
            return 200, created(self.ad(a, True))
        if method == "POST" and p == ["questions"]:
            if not self.signed_in(form.get("question[member_id]")):
                return 401, {"success": "false"}
            messages = errors(form, "question", ("title", "detail", "country_id"))
            if messages:
                return 200, refused(messages)
            q = {"id": max(q["id"] for q in DATA["questions"]) + 1, "country_id": int(form["question[country_id]"]),
                 "member_id": int(form["question[member_id]"]), "title": form["question[title]"],
                 "detail": form["question[detail]"], "date": today, "answers": []}
            DATA["questions"].append(q)
            return 200, created(self.question(q))
        if method == "POST" and len(p) == 3 and p[0] == "questions" and p[2] == "answer":
            q = next((q for q in DATA["questions"] if str(q["id"]) == p[1]), None)
            if q is None:
                return 404, {"error": "not found"}
            if not self.signed_in(self.query.get("answer[member_id]")):
                return 401, {"success": "false"}
            messages = errors(self.query, "answer", ("answer",))
            if messages:
                return 200, refused(messages)
            a = {"answer": self.query["answer[answer]"], "date": today, "member_id": int(self.query["answer[member_id]"])}
            q["answers"].insert(0, a)
            return 200, created({"answer": a["answer"], "date": a["date"], "member_name": member(a["member_id"])["name"]})
        if len(p) == 3 and p[0] == "memberadvertisements":
            a = next((a for a in ads if str(a["id"]) == p[1]), None)
            if a is None:
                return 404, {"error": "not found"}
            if method == "POST" and p[2] == "favourite" and self.signed_in(self.query.get("member_id")):
                m = int(self.query["member_id"])
                if m in a["favourite_members"]:
                    a["favourite_members"].remove(m)
                if self.query.get("favourite") == "true":
                    a["favourite_members"].append(m)
                return 200, {"success": "true"}
            if method == "PUT" and p[2] == "done" and self.signed_in(a["member_id"]):
                a["Done"] = "true"
                return 200, {"success": "true"}
            return 401, {"success": "false"}
        return 404, {"error": "not found"}


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("stub backend on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
