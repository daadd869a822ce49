#!/usr/bin/env python3
"""A stand-in for the payment gateway, for running the app here; not the real gateway.

It answers the calls that GatewayClient makes, on 127.0.0.1, and keeps its state in memory:
python3 stubs/gateway.py --port 8765 --merchant NAME:PASSWORD --api-key KEY --device ID:SECRET
"""
import argparse
import json
import re
import secrets
import time
from decimal import Decimal
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

AMOUNT = re.compile(r"[0-9]+(\.[0-9]{1,2})?")
ORDER_ID = re.compile(r"MP[0-9]{6}[0-9a-f]{12}")


class Fail(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class Gateway:
    def __init__(self, args):
        self.merchant, self.password = args.merchant.split(":", 1)
        self.api_key = args.api_key
        self.expire_seconds = args.expire_seconds
        self.devices = {}
        for pair in args.device:
            device_id, secret = pair.split(":", 1)
            self.devices[device_id] = {"secret": secret, "listener_ok": False, "last_seen": ""}
        self.sessions = set()
        self.orders = []  # oldest first
        self.events = set()

    def status(self, order):
        # An open order reads as expired once it is older than --expire-seconds.
        if order["status"] == "created" and time.time() - order["_t"] > self.expire_seconds:
            return "expired"
        return order["status"]

    def public(self, order):
        shown = {k: v for k, v in order.items() if not k.startswith("_")}
        shown["status"] = self.status(order)
        return shown

    def find(self, order_id):
        for order in self.orders:
            if order["id"] == order_id:
                return order
        raise Fail(404, "order_not_found", "订单不存在")

    def device(self, headers):
        found = self.devices.get(headers.get("X-Device-Id", ""))
        if not found or found["secret"] != headers.get("X-Device-Secret"):
            raise Fail(401, "bad_device", "设备 ID 或密钥错误")
        return found

    def session(self, headers):
        cookie = SimpleCookie(headers.get("Cookie", ""))
        if "haxu_session" not in cookie or cookie["haxu_session"].value not in self.sessions:
            raise Fail(401, "bad_session", "会话无效或已过期")

    def merchant_auth(self, headers):
        if headers.get("X-Api-Key") is not None:
            if headers["X-Api-Key"] != self.api_key:
                raise Fail(401, "bad_api_key", "API Key 无效")
        else:
            self.session(headers)

    def handle(self, method, path, query, headers, body):
        """Returns (status, answer, extra headers)."""
        if (method, path) == ("POST", "/api/v1/device/heartbeat"):
            device = self.device(headers)
            device["listener_ok"] = bool(body.get("listener_ok"))
            device["last_seen"] = time.strftime("%Y-%m-%d %H:%M:%S")
            return 200, {"ok": True}, {}
        if (method, path) == ("POST", "/api/v1/receipts"):
            self.device(headers)
            return 200, {"matched_order": self.receipt(body)}, {}
        if (method, path) == ("POST", "/api/v1/auth/login"):
            if (body.get("username"), body.get("password")) != (self.merchant, self.password):
                raise Fail(401, "bad_login", "用户名或密码错误")
            token = secrets.token_hex(16)
            self.sessions.add(token)
            cookie = f"haxu_session={token}; Path=/; HttpOnly"
            return 200, {"merchant": {"name": self.merchant}}, {"Set-Cookie": cookie}
        if (method, path) == ("GET", "/api/v1/auth/me"):
            self.session(headers)
            return 200, {"merchant": {"name": self.merchant}}, {}
        if (method, path) == ("GET", "/api/v1/onboarding"):
            self.session(headers)
            steps = [
                ("设备已发送心跳", any(d["last_seen"] for d in self.devices.values())),
                ("已创建订单", bool(self.orders)),
                ("已完成一笔收款", any(self.status(o) == "paid" for o in self.orders)),
            ]
            return 200, {"steps": [{"title": t, "done": d} for t, d in steps]}, {}
        self.merchant_auth(headers)
        limit, offset = int(query.get("limit", 20)), int(query.get("offset", 0))
        if (method, path) == ("GET", "/api/v1/orders"):
            wanted = query.get("status", "")
            found = [self.public(o) for o in reversed(self.orders)]
            found = [o for o in found if not wanted or o["status"] == wanted]
            return 200, {"orders": found[offset:offset + limit], "total": len(found)}, {}
        if (method, path) == ("POST", "/api/v1/orders"):
            return 201, {"order": self.public(self.create(body))}, {}
        if method == "GET" and path.startswith("/api/v1/orders/"):
            return 200, {"order": self.public(self.find(path.rsplit("/", 1)[1]))}, {}
        if (method, path) == ("GET", "/api/v1/devices"):
            found = [{"device_id": k, "listener_ok": d["listener_ok"], "last_seen": d["last_seen"]}
                     for k, d in self.devices.items()]
            return 200, {"devices": found[offset:offset + limit], "total": len(found)}, {}
        raise Fail(404, "not_found", "接口不存在")

    def create(self, body):
        amount = str(body.get("amount", ""))
        if not AMOUNT.fullmatch(amount) or Decimal(amount) <= 0:
            raise Fail(400, "bad_amount", "金额须为正数，最多两位小数")
        if body.get("channel") not in ("wechat", "alipay"):
            raise Fail(400, "bad_channel", "支付渠道须为 wechat 或 alipay")
        order = {
            "id": "MP" + time.strftime("%y%m%d") + secrets.token_hex(6),
            "amount": str(Decimal(amount).quantize(Decimal("0.01"))),
            "channel": body["channel"],
            "status": "created",
            "out_trade_no": body.get("out_trade_no", ""),
            "device_id": body.get("device_id", ""),
            "created_at": time.strftime("%Y-%m-%d %H:%M:%S"),
            "paid_at": "",
            "_t": time.time(),
        }
        self.orders.append(order)
        return order

    def receipt(self, body):
        """Marks paid the open order named in the note, else the oldest one of that channel and amount."""
        event_id = body.get("event_id", "")
        if event_id in self.events:
            return None
        self.events.add(event_id)
        named = ORDER_ID.search(body.get("note", ""))
        for order in self.orders:
            if self.status(order) != "created":
                continue
            if named and order["id"] != named.group(0):
                continue
            if not named and (order["channel"], order["amount"]) != (body.get("channel"), body.get("amount")):
                continue
            order["status"], order["paid_at"] = "paid", time.strftime("%Y-%m-%d %H:%M:%S")
            return order["id"]
        return None


def handler_for(gateway):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            self.answer("GET")

        def do_POST(self):
            self.answer("POST")

        def answer(self, method):
            url = urlsplit(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            extra = {}
            try:
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                try:
                    body = json.loads(raw or b"{}")
                except ValueError:
                    raise Fail(400, "bad_json", "请求体不是合法 JSON")
                status, answer, extra = gateway.handle(method, url.path, query, self.headers, body)
            except Fail as e:
                status, answer = e.status, {"error": e.code, "message": e.message}
            data = json.dumps(answer, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            for name, value in extra.items():
                self.send_header(name, value)
            self.end_headers()
            self.wfile.write(data)

    return Handler


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--merchant", required=True, help="NAME:PASSWORD")
    parser.add_argument("--api-key", required=True)
    parser.add_argument("--device", action="append", default=[], help="ID:SECRET, repeatable")
    parser.add_argument("--expire-seconds", type=int, default=300)
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), handler_for(Gateway(args)))
    print(f"gateway stand-in on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()
