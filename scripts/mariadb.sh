#!/usr/bin/env bash
# Installs (if missing) and starts a local MariaDB on 127.0.0.1:3306 with database/user xdata, loading schema.sql if present.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start || { mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld; nohup mysqld_safe > /tmp/mysqld_safe.log 2>&1 < /dev/null & }
fi
for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS xdata;
CREATE USER IF NOT EXISTS 'xdata'@'localhost' IDENTIFIED BY 'xdata';
CREATE USER IF NOT EXISTS 'xdata'@'127.0.0.1' IDENTIFIED BY 'xdata';
GRANT ALL PRIVILEGES ON xdata.* TO 'xdata'@'localhost';
GRANT ALL PRIVILEGES ON xdata.* TO 'xdata'@'127.0.0.1';
SQL
[ ! -f "$ROOT/src/main/resources/schema.sql" ] || mariadb xdata < "$ROOT/src/main/resources/schema.sql"
