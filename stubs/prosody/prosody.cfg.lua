-- Stands in for the maker's Openfire XMPP server (OpenFireUrl in res/raw/prometheus): Debian's prosody
-- on loopback, domain "localhost". stubserver.StubServers starts it with STUB_PROSODY_DATA set to a
-- fresh directory and makes the accounts (managers of stubs/server/data.json, users the backend registers).
run_as_root = true
daemonize = false
pidfile = ENV_STUB_PROSODY_DATA .. "/prosody.pid"
data_path = ENV_STUB_PROSODY_DATA
certificates = ENV_STUB_PROSODY_DATA
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
admins = { }
modules_enabled = { "roster", "saslauth", "disco", "ping", "private", "vcard", "offline" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
log = { info = "*console" }

VirtualHost "localhost"
