#!/usr/bin/env python3
"""Stand-in for the platform's cash drawer controller on a serial line (a device, not rebuilt).

Usage: serial_drawer.py <port name> <platform version> <status byte index>, e.g. ttyFT0 F140 4.
Opens a pseudo-terminal and links /dev/<port name> to it (as root), removed when it ends.
It speaks at 115200 baud: bytes sent at another rate reach it garbled and are only printed.
- 8-byte query 1B 42 s 00 00 00 00 0D: for s = 00 it answers its version in 8 bytes; otherwise
  the query's bytes with the status byte 1 while the drawer is open and 0 while it is closed.
- 5-byte open command (1B 70 ... or 10 14 ...): the drawer opens; no answer.
- A line "close" or "open" on standard input moves the drawer as a person would.
Each frame it gets is printed in hex.
"""
import os, select, signal, sys, termios, tty

name, version, index = sys.argv[1], sys.argv[2].encode()[:4], int(sys.argv[3])
link = "/dev/" + name
master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
print("serving", link, "version", version.decode(), flush=True)

opened = False
buf = b""
inputs = [master, sys.stdin]
try:
    while True:
        for source in select.select(inputs, [], [])[0]:
            if source is sys.stdin:
                line = sys.stdin.readline()
                if not line:
                    inputs.remove(sys.stdin)
                elif line.strip() in ("open", "close"):
                    opened = line.strip() == "open"
                    print("drawer", line.strip(), flush=True)
                continue
            data = os.read(master, 256)
            if termios.tcgetattr(master)[5] != termios.B115200:
                print("garbled, not 115200 baud:", data.hex(" "), flush=True)
                continue
            buf += data
            while buf:
                if buf[:2] == b"\x1b\x42" and len(buf) >= 8:
                    frame, buf = buf[:8], buf[8:]
                    if frame[2] == 0:
                        reply = version.ljust(7, b"\0") + b"\x0d"
                    else:
                        reply = bytearray(frame)
                        reply[index] = 1 if opened else 0
                    os.write(master, bytes(reply))
                elif buf[:2] in (b"\x1b\x70", b"\x10\x14") and len(buf) >= 5:
                    frame, buf = buf[:5], buf[5:]
                    opened = True
                elif buf[:1] in (b"\x1b", b"\x10") and len(buf) < 8:
                    break
                else:
                    frame, buf = buf[:1], buf[1:]
                print(frame.hex(" "), flush=True)
finally:
    os.remove(link)
