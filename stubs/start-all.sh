#!/usr/bin/env bash
# Starts the pipeline database (MariaDB) and the stand-ins of this folder, each unless already up.
cd "$(dirname "$0")"
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
