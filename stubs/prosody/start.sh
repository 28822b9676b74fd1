#!/usr/bin/env bash
# Starts Debian's prosody as the XMPP server of the uexIM plug-in, on 127.0.0.1 with its own config, data and accounts
# under DIR (no system-wide change): XMPP domain "localhost", group rooms at "muc.localhost", plain password log-in,
# with the modules here standing in for what the plug-in's own IM server adds (send receipts, room settings, history,
# privacy lists).
# usage: stubs/prosody/start.sh DIR [PORT] [user:password ...]   (default port 5222, accounts alice:alice bob:bob carol:carol)
# Stop it with: kill "$(cat DIR/prosody.pid)"
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd); shift
port=${1:-5222}; [ $# -gt 0 ] && shift
accounts=("$@"); [ ${#accounts[@]} -gt 0 ] || accounts=(alice:alice bob:bob carol:carol)
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir/data" "$dir/certs"
cat > "$dir/prosody.cfg.lua" <<CFG
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
certificates = "$dir/certs"
plugin_paths = { "$here" }
log = { info = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { $port }
s2s_ports = { }
http_ports = { }
https_ports = { }
admin_socket = "$dir/admin.sock"
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "roster", "saslauth", "disco", "private", "vcard_legacy", "offline", "ping", "time", "version",
	"blocklist", "mam", "uexim_ack", "uexim_history", "uexim_privacy" }
modules_disabled = { "s2s", "tls" }
VirtualHost "localhost"
Component "muc.localhost" "muc"
	modules_enabled = { "uexim_muc", "muc_mam" }
	restrict_room_creation = false
	muc_room_default_public = true
	muc_room_default_persistent = true
CFG
for account in "${accounts[@]}"; do
  prosodyctl --config "$dir/prosody.cfg.lua" register "${account%%:*}" localhost "${account#*:}" >/dev/null
done
prosody -D --config "$dir/prosody.cfg.lua"
for i in $(seq 1 100); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then exit 0; fi
  sleep 0.1
done
echo "prosody did not open port $port; see $dir/prosody.log" >&2
exit 1
