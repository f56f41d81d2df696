#!/usr/bin/env python3
"""Stand-in for the game's API server, which is not here.

It answers the app's three calls (device, question, game) on 127.0.0.1 from the questions in
questions.json beside it, keeping the tokens it issued and what each device was given in memory:

    python3 stubs/api_server.py [port]      # 8765 by default, where R.string.api_url points

It prints "listening on <port>" once it is up, then a line "step <deviceID> <questionID> <isCorrect>"
for each setGameStep it records.
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

QUESTIONS = json.loads((Path(__file__).parent / "questions.json").read_text())
devices = {}  # token -> deviceID
given = {}  # deviceID -> ids of the questions it was given


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        query, param = body.get("query"), body.get("param", {})
        device = devices.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if self.path == "/device" and query == "regDevice":
            token = uuid.uuid4().hex
            devices[token] = param["deviceID"]
            self.reply({"status": "true", "data": token})
        elif device is None:
            self.reply({"status": "false", "message": "unknown token"})
        elif self.path == "/question" and query == "getNewQuestion":
            seen = given.setdefault(device, set())
            left = [q for q in QUESTIONS if q["level_raw"] == param["level"] and q["id"] not in seen]
            if left:
                seen.add(left[0]["id"])
                self.reply({"status": "true", "data": left[0]})
            else:
                self.reply({"status": "false", "is_finish": True,
                            "message": "no questions left in " + param["level"]})
        elif self.path == "/game" and query == "setGameStep":
            print("step", device, param["questionID"], param["isCorrect"], flush=True)
            self.reply({"status": "true"})
        else:
            self.send_error(404)

    def reply(self, answer):
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("listening on", port, flush=True)
    server.serve_forever()
