#!/usr/bin/env python3
"""Stand-in for the measuring module (no module is attached to these machines).

Opens a pseudo-terminal in raw mode, links its slave at LINK (a name that jssc lists) and
answers as the module does:
  'L' locks; 'l' or 'u' and 4 key bytes unlocks when they equal KEY (packed high byte first,
  as ConnectionManager packs a lock name) and answers '1', else locks and answers '0';
  while locked nothing else is answered;
  'i' -> IDENT '\\n'; 'g' -> ms since start '\\r\\n'; 'D' / 'E' -> PULSES / WRONG '\\n';
  '6' and anything else: no answer.

Usage: module.py LINK KEY IDENT PULSES WRONG
"""
import os
import sys
import time
import tty

link, key, ident, pulses, wrong = sys.argv[1:6]
expected = (b"\0\0\0\0" + key.encode())[-4:]
master, slave = os.openpty()  # the slave stays open, so reading the master never fails
tty.setraw(slave)
os.symlink(os.ttyname(slave), link)
start = time.monotonic()
unlocked = False
key_bytes = None  # the key bytes received so far, while a key is being read

while True:
	for b in os.read(master, 256):
		answer = b""
		if key_bytes is not None:
			key_bytes.append(b)
			if len(key_bytes) == 4:
				unlocked = bytes(key_bytes) == expected
				answer = b"1" if unlocked else b"0"
				key_bytes = None
		elif b == ord("L"):
			unlocked = False
		elif b in b"lu":
			key_bytes = bytearray()
		elif not unlocked:
			pass
		elif b == ord("i"):
			answer = ident.encode() + b"\n"
		elif b == ord("g"):
			answer = b"%d\r\n" % int((time.monotonic() - start) * 1000)
		elif b == ord("D"):
			answer = pulses.encode() + b"\n"
		elif b == ord("E"):
			answer = wrong.encode() + b"\n"
		os.write(master, answer)
