#!/usr/bin/env python3
"""STAND-IN for the STUN-like servers that the NAT check (quarivia.NatChecker) probes.

The product's servers are not to be had. This small UDP server answers each datagram that
reads "GG2" with one datagram sent back to the address and port it came from:

    GG2 your address is <ip>:<port>;k1= <year>-<month>;k2=<unix seconds>

<ip>:<port> is the address the probe came from, as a server outside a NAT would see it; k1 is
this server's own date (year and month, 1 to 12). Other datagrams get no answer.

One process can stand for several servers: each --bind ADDR[:PORT] is one server, answering
from its own address. The NAT check probes two servers at once and reads one answer per
round, so two servers in one process answer in the order they were probed; two processes on a
busy machine may not (either form works when the machine is idle).

To run the detection paths on one machine it can be told to stand for a NAT:
  --public IP         report IP instead of the sender's (loopback) address
  --port-offset N     report the sender's port plus N: 0 (the default) keeps the port, as a
                      port-keeping NAT does; anything else changes it
  --k1 TEXT           send TEXT as k1 instead of the date (for the range rules)
  --reply-from ADDR   answer from another local address (a server that was not probed)

Bind it to loopback addresses only (127.0.0.1, 127.0.0.2, ...). For each server it prints one
line, "stun stand-in ready on <ip>:<port>", once it listens (port 0 takes a free port), logs
each answer on stderr, and stops on Ctrl-C, SIGTERM or after --lifetime seconds.
"""

import argparse
import select
import signal
import socket
import sys
import time


def main():
    p = argparse.ArgumentParser(description="STUN-like stand-in answering GG2 probes")
    p.add_argument("--bind", action="append", default=[],
                   help="ADDR or ADDR:PORT of one server; repeat for more (default 127.0.0.1)")
    p.add_argument("--port", type=int, default=3478, help="port of a --bind without one (default 3478, 0: a free one)")
    p.add_argument("--public", default="", help="report this address instead of the sender's")
    p.add_argument("--port-offset", type=int, default=0, help="add this to the reported port (0 keeps it)")
    p.add_argument("--k1", default=None, help="k1 text instead of this server's year-month")
    p.add_argument("--reply-from", default="", help="send the answers from this local address instead")
    p.add_argument("--lifetime", type=float, default=0, help="stop after this many seconds (0: never)")
    a = p.parse_args()

    servers = []
    for spec in a.bind or ["127.0.0.1"]:
        host, _, port = spec.partition(":")
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind((host, int(port) if port else a.port))
        servers.append(sock)
    out = None
    if a.reply_from:
        out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        out.bind((a.reply_from, 0))
    for sock in servers:
        print("stun stand-in ready on %s:%d" % sock.getsockname(), flush=True)

    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    end = time.time() + a.lifetime if a.lifetime > 0 else None
    try:
        while end is None or time.time() < end:
            readable, _, _ = select.select(servers, [], [], 0.5)
            for sock in servers:
                if sock not in readable:
                    continue
                data, (src_ip, src_port) = sock.recvfrom(2048)
                if data.strip() != b"GG2":
                    continue
                ip = a.public or src_ip
                mapped = src_port + a.port_offset
                if mapped > 65535 or mapped < 1:
                    mapped = 1024 + mapped % 64000
                now = time.localtime()
                k1 = a.k1 if a.k1 is not None else "%d-%d" % (now.tm_year, now.tm_mon)
                answer = "GG2 your address is %s:%d;k1= %s;k2=%d" % (ip, mapped, k1, int(time.time()))
                (out or sock).sendto(answer.encode("utf-8"), (src_ip, src_port))
                print("%.6f %s:%d answered %s:%d: %s" % ((time.time(),) + sock.getsockname() + (src_ip, src_port, answer)),
                      file=sys.stderr, flush=True)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
