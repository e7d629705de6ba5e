#!/usr/bin/env python3
"""Stand-in for the site's API server, which can't be had here (see README).
Serves api/domains, api/token (the user of the session cookie sent) and api/payments/{id} on this
machine, computing each answer from the request and site_data.json. Usage: site_api.py [port];
it leaves quietly when the port is already served."""
import json
import os
import sys
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "site_data.json")))


class SiteApi(BaseHTTPRequestHandler):
    def do_GET(self):
        path = urlparse(self.path).path.rstrip("/")
        if path == "/api/domains":
            self.answer(200, DATA["domains"])
        elif path == "/api/token":
            cookie = SimpleCookie(self.headers.get("Cookie", ""))
            session = cookie.get(DATA["sessionCookie"])
            user = DATA["users"].get(session.value) if session else None
            if user is None:
                self.answer(200, {"status": True, "responseStatus": False})
            else:
                self.answer(200, {"status": True, "responseStatus": True, **user})
        elif path.startswith("/api/payments/"):
            payment = DATA["payments"].get(unquote(path[len("/api/payments/"):]))
            if payment is None:
                self.answer(404, {"error": "unknown payment"})
            else:
                self.answer(200, {**payment, "final": payment["status"] in DATA["finalStatuses"]})
        else:
            self.answer(404, {"error": "unknown path " + path})

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    try:
        server = ThreadingHTTPServer(("localhost", port), SiteApi)
    except OSError as error:
        print(f"site API stub not started on port {port}: {error}")
        sys.exit(0)
    print(f"site API stub on http://localhost:{port}/")
    server.serve_forever()
