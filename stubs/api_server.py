#!/usr/bin/env python3
"""
STAND-IN for outside services the app talks to (not the real ones): the site's JSON API
(/api/v1/...), its SMS/e-mail sign-in gateway (codes are printed on this console instead of being
sent) and its billing service (the pay page only says it is a stand-in; no order is ever marked
paid by this server). Python 3 standard library only; state is in memory, loaded from seed.json
beside this file. Port: env ILIA_PORT (default 8765), bound to 127.0.0.1.
Run: python3 stubs/api_server.py
"""
import json, os, re, secrets, struct, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

DB = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8"))
USERS = {u["id"]: u for u in DB["users"]}
for u in USERS.values():
    u.update(devices=[], progress={}, bookmarks={}, favorites=[], playback={}, questions=[])
BOOKS = {b["id"]: b for b in DB["books"]}
CODES, PENDING, ACCESS, REFRESH, READER, ORDERS = {}, {}, {}, {}, {}, {}
SEQ = {"user": 100, "device": 1, "order": 1000, "q": 100}
ACCESS_TTL, READER_TTL = 900, 600


class Err(Exception):
    def __init__(self, status, code, message, **extra):
        self.status, self.code, self.message, self.extra = status, code, message, extra


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.localtime())


def nid(k):
    SEQ[k] += 1
    return SEQ[k]


def user_json(u):
    return {"id": u["id"], "display_name": u.get("display_name"), "theme": u.get("theme", "system"),
            "has_password": bool(u.get("password")), "mobile": u.get("mobile"), "email": u.get("email")}


def find_user(target):
    for u in USERS.values():
        for k in ("mobile", "email"):
            if u.get(k) and u[k]["value"] == target:
                return u


def need(body, *keys):
    for k in keys:
        if not str(body.get(k) or "").strip():
            raise Err(400, "invalid", "لطفاً همه‌ی خانه‌های لازم را پر کنید.")


def send_code(channel, target):
    if channel not in ("sms", "email"):
        raise Err(400, "invalid_channel", "روش ارسال نامعتبر است.")
    if channel == "sms" and not re.fullmatch(r"09\d{9}", target):
        raise Err(400, "invalid_target", "شماره‌ی موبایل نامعتبر است.")
    if channel == "email" and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", target):
        raise Err(400, "invalid_target", "ایمیل نامعتبر است.")
    code = "%06d" % secrets.randbelow(10 ** 6)
    CODES[(channel, target)] = (code, time.time() + 300)
    print("[%s gateway] code for %s: %s" % (channel, target, code), flush=True)


def check_code(channel, target, code):
    c = CODES.get((channel, target))
    if not c or c[1] < time.time() or c[0] != code:
        raise Err(400, "invalid_code", "کد واردشده نادرست یا منقضی است.")
    del CODES[(channel, target)]


def device_json(d, cur=None):
    return dict({k: v for k, v in d.items() if k != "refresh"}, current=d["id"] == cur)


def issue(u, dev, replace=None):
    if replace is not None:
        drop_device(u, replace)
    if len(u["devices"]) >= DB.get("device_limit", 2):
        p = secrets.token_hex(16)
        PENDING[p] = (u["id"], dev)
        raise Err(409, "device_limit", "به سقف دستگاه‌ها رسیده‌اید؛ یکی را خارج کنید.",
                  devices=[device_json(d) for d in u["devices"]], pending_token=p)
    d = {"id": nid("device"), "platform": dev.get("platform", ""), "name": dev.get("name"),
         "app_version": dev.get("app_version"), "last_seen_at": now(), "created_at": now()}
    u["devices"].append(d)
    return tokens(u, d)


def tokens(u, d):
    a, r = secrets.token_hex(16), secrets.token_hex(16)
    ACCESS[a] = (u["id"], d["id"], time.time() + ACCESS_TTL)
    REFRESH[r] = (u["id"], d["id"])
    return {"access_token": a, "expires_in": ACCESS_TTL, "refresh_token": r, "device_id": d["id"], "user": user_json(u)}


def drop_device(u, did):
    u["devices"] = [d for d in u["devices"] if d["id"] != did]
    for t in [t for t, v in ACCESS.items() if v[1] == did]:
        del ACCESS[t]
    for t in [t for t, v in REFRESH.items() if v[1] == did]:
        del REFRESH[t]


def price(b, typ):
    p = (b.get("print") or {}).get("price_toman") if typ == "print" else (b.get("digital") or {}).get("price_toman")
    if typ == "digital" and (b.get("digital") or {}).get("is_free"):
        return 0
    if p is None:
        raise Err(400, "not_for_sale", "این کتاب به این شکل فروخته نمی‌شود.")
    return p


def make_quote(b, typ, code):
    sub = price(b, typ)
    ship = DB.get("shipping_toman", 0) if typ == "print" else 0
    q = {"subtotal": sub, "shipping": ship, "discount": 0}
    if code:
        pct = DB["discounts"].get(code.strip().upper())
        if pct is None:
            q["discount_error"] = "کد تخفیف معتبر نیست."
        else:
            q["discount"] = sub * pct // 100
    q["total"] = sub + ship - q["discount"]
    return q


LABELS = {"pending_payment": "در انتظار پرداخت", "paid": "پرداخت‌شده"}


def order_json(o):
    return {k: v for k, v in o.items() if k not in ("user", "ship")}


def owns(u, bid):
    return u is not None and (bid in u["owned"] or ((BOOKS[bid].get("digital") or {}).get("is_free")))


def png(w, h, rgb, n):
    """A plain page with the page number drawn as 3x5 blocks."""
    font = {"0": "111101101101111", "1": "010110010010111", "2": "111001111100111", "3": "111001111001111",
            "4": "101101111001001", "5": "111100111001111", "6": "111100111101111", "7": "111001001001001",
            "8": "111101111101111", "9": "111101111001111"}
    s, digits = 12, str(n)
    x0, y0 = (w - len(digits) * 4 * s) // 2, (h - 5 * s) // 2
    rows = []
    for y in range(h):
        row = bytearray(rgb * w)
        if y0 <= y < y0 + 5 * s:
            for i, ch in enumerate(digits):
                bits = font[ch][(y - y0) // s * 3:(y - y0) // s * 3 + 3]
                for j, bit in enumerate(bits):
                    if bit == "1":
                        a = x0 + (i * 4 + j) * s
                        row[a * 3:(a + s) * 3] = b"\x20\x20\x20" * s
        rows.append(b"\x00" + bytes(row))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, data, ctype="application/json; charset=utf-8"):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def user(self, required=True):
        m = re.match(r"Bearer (\S+)", self.headers.get("Authorization", ""))
        t = ACCESS.get(m.group(1)) if m else None
        if t and t[2] < time.time():
            raise Err(401, "token_expired", "نشست منقضی شد.")
        if not t or t[0] not in USERS:
            if required:
                raise Err(401, "unauthorized", "ابتدا وارد حساب شوید.")
            return None
        self.dev = t[1]
        for d in USERS[t[0]]["devices"]:
            if d["id"] == t[1]:
                d["last_seen_at"] = now()
        return USERS[t[0]]

    def handle_any(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(n) or b"{}") if n else {}
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.send(400, {"ok": False, "error": "bad_json", "message": "درخواست نامعتبر است."})
        try:
            if u.path.startswith("/api/v1/"):
                r = route(self, self.command, u.path[8:].strip("/"), q, body)
                if isinstance(r, tuple):
                    return self.send(200, r[1], r[0])
                return self.send(200, dict(ok=True, **r))
            m = re.fullmatch(r"/pay/([\w-]+)", u.path)
            if m:
                o = ORDERS.get(m.group(1))
                return self.send(200 if o else 404, (
                    "<!doctype html><meta charset=utf-8><h1>درگاه پرداخت (جایگزین آزمایشی)</h1>"
                    "<p>این صفحه جانشین سرویس پرداخت است و هیچ سفارشی را پرداخت‌شده نمی‌کند.</p>"
                    "<p>سفارش %s: %s</p>" % (m.group(1), LABELS[o["status"]] if o else "یافت نشد")).encode(),
                    "text/html; charset=utf-8")
            if u.path == "/files/app.apk":
                return self.send(200, b"PK\x03\x04 stand-in apk bytes", "application/vnd.android.package-archive")
            raise Err(404, "not_found", "یافت نشد.")
        except Err as e:
            self.send(e.status, dict(ok=False, error=e.code, message=e.message, **e.extra))

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

    def log_message(self, fmt, *a):
        print("%s %s" % (self.command, self.path), flush=True)


def items_or_404(lst, i):
    for x in lst:
        if x["id"] == i:
            return {"item": x}
    raise Err(404, "not_found", "یافت نشد.")


def route(h, meth, p, q, b):
    seg = p.split("/")
    G = meth == "GET"
    host = "http://%s" % h.headers.get("Host", "127.0.0.1")
    # ── public content
    if G and p == "home":
        return {"site": DB["site"], "hadith": DB["hadith"], "videos": [s for s in DB["speeches"] if s.get("video")],
                "audios": [s for s in DB["speeches"] if s.get("audio")], "books": DB["books"],
                "sessions": DB["sessions"]["upcoming"], "amal_categories": DB["amal_categories"], "live": {}}
    if G and seg[0] in ("speeches", "books", "gallery", "amaal") and len(seg) <= 2:
        lst = {"speeches": DB["speeches"], "books": DB["books"], "gallery": DB["gallery"], "amaal": DB["amaal"]}[seg[0]]
        if len(seg) == 2:
            return items_or_404(lst, seg[1])
        return {"items": [x for x in lst if not q.get("category") or x.get("category") == q["category"]]}
    if G and p == "amal-categories":
        return {"items": DB["amal_categories"]}
    # Read-only documents served whole from the seed.
    doc = {"sessions": "sessions", "reports": "reports", "pages/bio": "bio", "pages/charity": "charity",
           "settings/public": "settings", "calendar": "calendar"}.get(p)
    if G and doc:
        return DB[doc]
    if G and p == "search":
        t = q.get("q", "").strip()
        f = lambda lst, *ks: [x for x in lst if t and any(t in str(x.get(k, "")) for k in ks)]
        return {"speeches": f(DB["speeches"], "title"), "amaal": f(DB["amaal"], "title"),
                "books": f(DB["books"], "title", "summary"),
                "questions": [{"id": x["id"], "question": x["question"]} for x in f(DB["questions"], "question")]}
    if p == "qa":
        if G:
            t = q.get("q", "").strip()
            return {"items": [x for x in DB["questions"] if not t or t in x["question"] or t in x["answer"]["text"]]}
        if meth == "POST":
            u = h.user(required=False)
            need(b, "topic", "question") if u else need(b, "name", "contact", "topic", "question")
            x = {"id": "q%d" % nid("q"), "question": b["question"].strip(), "topic": b["topic"], "created": now(),
                 "answered": False, "public": False}
            if u:
                u["questions"].append(x)
            return {"message": "پرسش شما ثبت شد و پس از پاسخ اطلاع داده می‌شود."}
    if G and p == "notifications":
        after = int(q.get("after") or 0)
        return {"items": [x for x in DB["notifications"] if x["id"] > after],
                "latest_id": max([x["id"] for x in DB["notifications"]] + [0])}
    if G and p == "app/android/latest":
        return {"release": dict(DB["release"], url=host + "/files/app.apk")}
    # ── auth
    if meth == "POST" and seg[0] == "auth":
        a = "/".join(seg[1:])
        if a == "code/request":
            need(b, "channel", "target")
            send_code(b["channel"], b["target"].strip())
            return {"message": "کد ارسال شد."}
        if a == "code/verify":
            need(b, "channel", "target", "code")
            t = b["target"].strip()
            check_code(b["channel"], t, b["code"].strip())
            u = find_user(t)
            if not u:
                u = {"id": nid("user"), "display_name": None, "theme": "system", "password": None, "owned": [],
                     "devices": [], "progress": {}, "bookmarks": {}, "favorites": [], "playback": {}, "questions": [],
                     "mobile": None, "email": None}
                u["mobile" if b["channel"] == "sms" else "email"] = {"value": t, "verified": True}
                USERS[u["id"]] = u
            return issue(u, b.get("device") or {})
        if a == "password/login":
            need(b, "target", "password")
            u = find_user(b["target"].strip())
            if not u or not u.get("password") or u["password"] != b["password"]:
                raise Err(401, "invalid_credentials", "نام کاربری یا رمز عبور نادرست است.")
            return issue(u, b.get("device") or {})
        if a == "complete":
            pend = PENDING.pop(b.get("pending_token", ""), None)
            if not pend:
                raise Err(400, "invalid_pending", "مهلت ورود گذشته است؛ دوباره وارد شوید.")
            return issue(USERS[pend[0]], b.get("device") or pend[1], int(b.get("replace_device_id") or 0))
        if a == "refresh":
            r = REFRESH.pop(b.get("refresh_token", ""), None)
            if not r or r[0] not in USERS:
                raise Err(401, "invalid_refresh", "نشست منقضی شد؛ دوباره وارد شوید.")
            u = USERS[r[0]]
            return tokens(u, next(d for d in u["devices"] if d["id"] == r[1]))
        if a == "logout":
            u = h.user()
            drop_device(u, h.dev)
            return {}
    # ── reader page images
    if G and seg[0] == "reader" and len(seg) == 4 and seg[2] == "pages":
        u = h.user(required=False)
        t = READER.get(h.headers.get("X-Reader-Token", ""))
        if not t or t[0] != seg[1]:
            raise Err(403, "reader_denied", "دسترسی به این کتاب ندارید.")
        if t[2] < time.time():
            raise Err(403, "reader_expired", "نشست خواندن منقضی شد.")
        n = int(seg[3])
        if not 1 <= n <= t[1]:
            raise Err(403, "page_locked", "این صفحه در دسترس نیست.")
        return ("image/png", png(300, 420, bytes([250, 244, 228 - n * 9 % 60]), n))
    u = h.user()
    # ── account
    if p == "me":
        if meth == "PATCH":
            if "display_name" in b:
                need(b, "display_name")
                u["display_name"] = b["display_name"].strip()[:60]
            if "theme" in b:
                if b["theme"] not in ("system", "light", "dark"):
                    raise Err(400, "invalid", "پوسته نامعتبر است.")
                u["theme"] = b["theme"]
        return {"user": user_json(u)}
    if meth == "POST" and p == "me/password":
        if len(b.get("new_password") or "") < 6:
            raise Err(400, "weak_password", "رمز عبور باید دست‌کم ۶ نویسه باشد.")
        if u.get("password") and b.get("current_password") != u["password"]:
            raise Err(400, "wrong_password", "رمز عبور فعلی نادرست است.")
        u["password"] = b["new_password"]
        return {"user": user_json(u)}
    if meth == "POST" and p == "me/contacts/request":
        need(b, "channel", "target")
        o = find_user(b["target"].strip())
        if o and o is not u:
            raise Err(409, "contact_taken", "این نشانی برای حساب دیگری ثبت شده است.")
        send_code(b["channel"], b["target"].strip())
        return {}
    if meth == "POST" and p == "me/contacts/verify":
        need(b, "channel", "target", "code")
        check_code(b["channel"], b["target"].strip(), b["code"].strip())
        u["mobile" if b["channel"] == "sms" else "email"] = {"value": b["target"].strip(), "verified": True}
        return {"user": user_json(u)}
    if p == "me/devices" and G:
        return {"devices": [device_json(d, h.dev) for d in u["devices"]]}
    if p == "me/devices/logout-others" and meth == "POST":
        for d in [d for d in u["devices"] if d["id"] != h.dev]:
            drop_device(u, d["id"])
        return {}
    if seg[:2] == ["me", "devices"] and len(seg) == 3 and meth == "DELETE":
        if not any(d["id"] == int(seg[2]) for d in u["devices"]):
            raise Err(404, "not_found", "این دستگاه یافت نشد.")
        drop_device(u, int(seg[2]))
        return {}
    if G and p == "me/questions":
        return {"items": u["questions"]}
    if G and p == "me/library":
        return {"items": [{"book": BOOKS[i], "source": "purchase" if i in u["owned"] else "free",
                           "page_count": BOOKS[i]["digital"]["page_count"], "last_page": u["progress"].get(i)}
                          for i in BOOKS if owns(u, i)]}
    if seg[:2] == ["me", "favorites"]:
        if G:
            return {"items": u["favorites"]}
        f = {"item_type": seg[2], "item_id": seg[3]}
        u["favorites"] = [x for x in u["favorites"] if x != f] + ([f] if meth == "PUT" else [])
        return {}
    if seg[:2] == ["me", "playback"]:
        if G:
            return {"items": list(u["playback"].values())}
        need(b, "media")
        u["playback"][seg[2] + "/" + seg[3]] = {"item_type": seg[2], "item_id": seg[3], "media": b["media"],
                                                "position_sec": int(b.get("position_sec") or 0), "duration_sec": b.get("duration_sec")}
        return {}
    if seg[:2] == ["me", "progress"] and meth == "PUT":
        u["progress"][seg[2]] = int(b.get("page") or 1)
        return {}
    if seg[:2] == ["me", "bookmarks"] and len(seg) == 4:
        s = set(u["bookmarks"].get(seg[2], [])) - {int(seg[3])}
        u["bookmarks"][seg[2]] = sorted(s | ({int(seg[3])} if meth == "PUT" else set()))
        return {}
    if G and p == "me/orders":
        return {"items": [order_json(o) for o in ORDERS.values() if o["user"] == u["id"]][::-1]}
    # ── reader
    if meth == "POST" and seg[0] == "reader" and len(seg) == 3 and seg[2] == "open":
        bk = BOOKS.get(seg[1])
        if not bk or not bk.get("digital"):
            raise Err(404, "not_found", "کتاب یافت نشد.")
        full, pc = owns(u, seg[1]), bk["digital"]["page_count"]
        allowed = pc if full else bk["digital"].get("sample_pages", 0)
        if not allowed:
            raise Err(403, "not_owned", "این کتاب در کتابخانه‌ی شما نیست.")
        t = secrets.token_hex(12)
        READER[t] = (seg[1], allowed, time.time() + READER_TTL)
        return {"book": bk, "page_count": pc, "allowed_pages": allowed, "full": full, "version": 1,
                "sizes": [[300, 420]] * pc, "last_page": u["progress"].get(seg[1], 1),
                "bookmarks": u["bookmarks"].get(seg[1], []), "token": t, "expires_in": READER_TTL}
    # ── shop
    if seg[0] == "orders":
        if G and p == "orders/quote":
            bk = BOOKS.get(q.get("book_id", ""))
            if not bk:
                raise Err(404, "not_found", "کتاب یافت نشد.")
            typ = q.get("type", "print")
            return {"book": bk, "type": typ, "quote": make_quote(bk, typ, q.get("code", "")),
                    "owned": typ == "digital" and owns(u, bk["id"]), "payment_ready": True}
        if meth == "POST" and p in ("orders/print", "orders/digital"):
            typ = seg[1]
            bk = BOOKS.get(b.get("book_id", ""))
            if not bk:
                raise Err(404, "not_found", "کتاب یافت نشد.")
            if typ == "print":
                need(b, "first_name", "last_name", "mobile", "postal_code", "address")
                if not re.fullmatch(r"\d{10}", b["postal_code"].strip()):
                    raise Err(400, "invalid_postal_code", "کد پستی باید ۱۰ رقم باشد.")
            elif owns(u, bk["id"]):
                raise Err(409, "owned", "این کتاب را پیش‌تر خریده‌اید.")
            qt = make_quote(bk, typ, b.get("discount_code", ""))
            if qt.get("discount_error"):
                raise Err(400, "invalid_discount", qt["discount_error"])
            code = "IL%d" % nid("order")
            free = qt["total"] == 0
            if free and typ == "digital":
                u["owned"].append(bk["id"])
            st = "paid" if free else "pending_payment"
            ORDERS[code] = dict(code=code, type=typ, status=st, status_label=LABELS[st], subtotal=qt["subtotal"],
                                shipping=qt["shipping"], discount=qt["discount"], total=qt["total"], book_id=bk["id"],
                                title=bk["title"], created_at=now(), paid_at=now() if free else None, payment=None,
                                user=u["id"], ship={k: b.get(k) for k in ("first_name", "last_name", "mobile", "landline", "postal_code", "address")})
            return {"order": order_json(ORDERS[code])}
        o = ORDERS.get(seg[1]) if len(seg) > 1 else None
        if not o or o["user"] != u["id"]:
            raise Err(404, "order_not_found", "سفارش یافت نشد.")
        if G and len(seg) == 2:
            return {"order": order_json(o)}
        if meth == "POST" and len(seg) == 3 and seg[2] == "pay":
            if o["status"] != "pending_payment":
                raise Err(409, "not_payable", "این سفارش در انتظار پرداخت نیست.")
            o["payment"] = "started"
            return {"url": host + "/pay/" + o["code"]}
    raise Err(404, "not_found", "یافت نشد.")


if __name__ == "__main__":
    port = int(os.environ.get("ILIA_PORT", "8765"))
    print("API stand-in on http://127.0.0.1:%d/api/v1/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), H).serve_forever()
