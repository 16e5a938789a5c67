#!/usr/bin/env bash
# Brings up the pipeline database on this machine (MariaDB from Debian's packages; run as root):
# installs MariaDB if absent, starts it if it is not running, creates the databases and accounts
# named in the sign-in stand-in's config (stubs/signin/users.json: DB_PIPELINE, DB_COG, DB_KOG,
# DB_TAXONOMY, the account DB_USER/DB_PASS, and one read-only account per sign-in user, whose
# name and password some queries use), and loads the schema shipped with the program
# (com.calvetro.csveditor/src/main/resources/sql). Safe to run again.
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
CONFIG="${1:-$ROOT/stubs/signin/users.json}"
SQL="$ROOT/com.calvetro.csveditor/src/main/resources/sql"

if ! command -v mariadbd >/dev/null; then
	apt-get install -y -q mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

python3 - "$CONFIG" <<'PY' | mariadb
import json, sys
config = json.load(open(sys.argv[1]))
s = config["settings"]
q = lambda text: "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'"
accounts = {s["DB_USER"]: (s["DB_PASS"], "ALL PRIVILEGES")}
for user, password in config["users"].items():
    accounts.setdefault(user, (password, "SELECT"))
for key in ("DB_PIPELINE", "DB_COG", "DB_KOG", "DB_TAXONOMY"):
    print("CREATE DATABASE IF NOT EXISTS `%s`;" % s[key])
for user, (password, rights) in accounts.items():
    print("CREATE USER IF NOT EXISTS %s@'%%' IDENTIFIED BY %s;" % (q(user), q(password)))
    print("ALTER USER %s@'%%' IDENTIFIED BY %s;" % (q(user), q(password)))
    for key in ("DB_PIPELINE", "DB_COG", "DB_KOG", "DB_TAXONOMY"):
        print("GRANT %s ON `%s`.* TO %s@'%%';" % (rights, s[key], q(user)))
PY

db() { python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["settings"][sys.argv[2]])' "$CONFIG" "$1"; }
mariadb "$(db DB_PIPELINE)" < "$SQL/pipeline.sql"
mariadb "$(db DB_COG)" < "$SQL/cog.sql"
mariadb "$(db DB_KOG)" < "$SQL/kog.sql"
mariadb "$(db DB_TAXONOMY)" < "$SQL/taxonomy.sql"
echo "MariaDB ready: databases $(db DB_PIPELINE), $(db DB_COG), $(db DB_KOG), $(db DB_TAXONOMY)"
