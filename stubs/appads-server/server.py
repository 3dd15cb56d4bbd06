# Stand-in for the cross-promotion (app list) server that AppAds asks: serves, from the files in
# ./appads next to this script, the version answer (appads/version.json), the app list
# (appads/list.json) and the icons the list names, under http://localhost:PORT/appads/.
# AppAds sends POST; GET works too. Start: python3 stubs/appads-server/server.py [port]  (default 8089)
import functools
import http.server
import os
import sys


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_POST(self):
        self.do_GET()


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    root = os.path.dirname(os.path.abspath(__file__))
    handler = functools.partial(Handler, directory=root)
    with http.server.ThreadingHTTPServer(("localhost", port), handler) as server:
        print("app list stand-in on http://localhost:%d/appads/" % port, flush=True)
        server.serve_forever()
