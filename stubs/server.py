#!/usr/bin/env python3
"""Stand-in for the app's web service (cityguide/api/*.php and travel-guide/data/*).

A small working replacement, run on this machine: the app's URLs stay as written and the JVM's
http.proxyHost/http.proxyPort send them here, so requests arrive in absolute form.

  python3 stubs/server.py [PORT]   serve (PORT 0 or none: any free port); prints the port first
  python3 stubs/server.py --obb F  write the expansion file F (the sample guide, db.sqlite on top)

Accounts come from stubs/accounts.json; tokens, changed passwords and backups live while it runs.
The content (db.sqlite and one zip per top folder) is built from the sample guide in stubs/guide
and stubs/guide.sql.
"""
import json
import os
import secrets
import sqlite3
import sys
import tempfile
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
GUIDE = os.path.join(HERE, "guide")
FOLDERS = ["html", "images", "shared"]
VERSION = 14
API = ("login", "forgotpw", "changepw", "backup", "restore")


def build_database(path):
    with open(os.path.join(HERE, "guide.sql")) as f:
        sql = f.read()
    con = sqlite3.connect(path)
    con.executescript(sql)
    con.commit()
    con.close()


def add_folder(zf, folder):
    for root, _, names in os.walk(os.path.join(GUIDE, folder)):
        for name in sorted(names):
            full = os.path.join(root, name)
            zf.write(full, os.path.relpath(full, GUIDE).replace(os.sep, "/"))


def build_content(outdir):
    """db.sqlite and html.zip, images.zip, shared.zip, their entries under their top folder."""
    build_database(os.path.join(outdir, "db.sqlite"))
    for folder in FOLDERS:
        with zipfile.ZipFile(os.path.join(outdir, folder + ".zip"), "w") as zf:
            add_folder(zf, folder)


def write_expansion(path):
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    with tempfile.TemporaryDirectory() as tmp:
        db = os.path.join(tmp, "db.sqlite")
        build_database(db)
        with zipfile.ZipFile(path, "w") as zf:
            zf.write(db, "db.sqlite")
            for folder in FOLDERS:
                add_folder(zf, folder)


class Service:
    def __init__(self, content):
        self.content = content
        with open(os.path.join(HERE, "accounts.json")) as f:
            self.accounts = json.load(f)
        self.tokens = {}   # userid -> token of the last login
        self.backups = {}  # (userid, app id) -> backed-up data
        self.lock = threading.Lock()

    def login(self, q):
        account = self.accounts.get(q.get("email", ""))
        if account is None or account["password"] != q.get("password"):
            return {"success": 0, "message": "That email and password combination is invalid."}
        token = secrets.token_hex(16)
        self.tokens[account["userid"]] = token
        return {"success": 1, "userid": account["userid"], "token": token}

    def forgotpw(self, q):
        email = q.get("email", "")
        account = self.accounts.get(email)
        if account is None:
            return {"success": 0, "message": "There is no account for that email."}
        print("mail to %s: your password is %s" % (email, account["password"]), flush=True)
        return {"success": 1}

    def changepw(self, q):
        account = self.accounts.get(q.get("email", ""))
        if account is None or account["password"] != q.get("oldpassword"):
            return {"success": 0, "message": "That email and old password combination is invalid."}
        if not q.get("newpassword"):
            return {"success": 0, "message": "Please enter a new password."}
        account["password"] = q["newpassword"]
        return {"success": 1}

    def user(self, q):
        try:
            userid = int(q.get("userid", ""))
        except ValueError:
            return None
        token = self.tokens.get(userid)
        return userid if token is not None and token == q.get("token") else None

    def backup(self, q):
        userid = self.user(q)
        try:
            items = json.loads(q.get("data", ""))
        except ValueError:
            items = None
        if userid is None or not isinstance(items, list):
            return {"success": 0, "message": "Please log in again."}
        for item in items:
            self.backups[(userid, item.get("googleid", ""))] = {
                "favorites": item.get("favorites", []), "notes": item.get("notes", {})}
        return {"success": 1}

    def restore(self, q):
        userid = self.user(q)
        data = self.backups.get((userid, q.get("placeid", "")))
        if userid is None or data is None:
            return {"success": 0, "message": "There is no backup to restore."}
        return {"success": 1, "data": data}

    def data_txt(self, host):
        base = "http://%s/travel-guide/data/" % host
        names = ["db.sqlite"] + [f + ".zip" for f in FOLDERS]
        size = sum(os.path.getsize(os.path.join(self.content, n)) for n in names)
        return {"database": base + "db.sqlite", "version": VERSION, "size": size,
                "files": [base + f + ".zip" for f in FOLDERS]}


def make_handler(service):
    class Handler(BaseHTTPRequestHandler):
        def route(self, body):
            url = urlsplit(self.path)
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            q.update({k: v[0] for k, v in parse_qs(body).items()})
            name = url.path.rsplit("/", 1)[-1]
            if url.path.startswith("/cityguide/api/") and name[:-4] in API and name.endswith(".php"):
                with service.lock:
                    answer = getattr(service, name[:-4])(q)
                return self.send(200, json.dumps(answer).encode(), "application/json")
            elif url.path == "/travel-guide/data/data.txt":
                host = url.netloc or self.headers.get("Host", "")
                return self.send(200, json.dumps(service.data_txt(host)).encode(), "text/plain")
            elif url.path.startswith("/travel-guide/data/"):
                path = os.path.join(service.content, name)
                if name and os.path.isfile(path):
                    with open(path, "rb") as f:
                        return self.send(200, f.read(), "application/octet-stream")
            self.send(404, b"not found", "text/plain")

        def send(self, code, data, kind):
            self.send_response(code)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.route("")

        def do_POST(self):
            length = int(self.headers.get("Content-Length", "0"))
            self.route(self.rfile.read(length).decode("utf-8"))

        def log_message(self, fmt, *args):
            pass

    return Handler


def main(argv):
    if len(argv) == 2 and argv[0] == "--obb":
        write_expansion(argv[1])
        return
    content = tempfile.mkdtemp(prefix="guide-content-")
    build_content(content)
    server = ThreadingHTTPServer(("127.0.0.1", int(argv[0]) if argv else 0), make_handler(Service(content)))
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
