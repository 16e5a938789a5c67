#!/usr/bin/env bash
# Starts the pipeline database (MariaDB) and the stand-ins of this folder, each unless already up.
cd "$(dirname "$0")"
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
up 18084 || nohup python3 chat/server.py 18084 >/tmp/stub-chat.log 2>&1 &
up 18082 || nohup python3 ncbi/server.py /tmp/calvetro-stubs/ncbi 18082 >/tmp/stub-ncbi.log 2>&1 &
up 18083 || nohup python3 kegg/server.py /tmp/calvetro-stubs/kegg 18083 >/tmp/stub-kegg.log 2>&1 &
../db/setup.sh >/tmp/db-setup.log 2>&1
up 18081 || nohup python3 signin/server.py >/tmp/stub-signin.log 2>&1 &
