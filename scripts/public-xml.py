#!/usr/bin/env python3
"""public-xml.py <R.java> <res dir>: pins each resource that res/ defines at its id in the committed R.java
(aapt v1 honours values/public.xml), and declares the pinned ids."""
import os, re, sys

r_java, res = sys.argv[1], sys.argv[2]
defined = set()
for d in os.listdir(res):
    kind = d.split("-")[0]
    for f in os.listdir(os.path.join(res, d)):
        text = open(os.path.join(res, d, f), encoding="utf-8").read()
        if kind == "values":
            for t, n in re.findall(r'<(string|color|style|plurals|dimen|bool|integer|array|string-array)\s+name="([^"]+)"', text):
                defined.add(("string" if t == "string-array" else t, n.replace(".", "_")))
        else:
            defined.add((kind, os.path.splitext(f)[0]))
        defined.update(("id", n) for n in re.findall(r'@\+id/(\w+)', text))

out = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static int (\w+) = (-?\d+);", line)
    if m and (kind, m.group(1)) in defined:
        name = m.group(1) if kind != "style" else m.group(1).replace("_", ".")
        out.append(f'  <public type="{kind}" name="{name}" id="0x{int(m.group(2)) & 0xffffffff:08x}"/>')
        if kind == "id":
            out.append(f'  <item type="id" name="{name}"/>')
out.append("</resources>")
open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(out) + "\n")
