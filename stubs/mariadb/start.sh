#!/usr/bin/env bash
# Database stand-in for Oracle: Debian's MariaDB server on 127.0.0.1:3306 with a data folder of
# its own, sessions in sql_mode=ORACLE. Creates the database and user of jdbc.properties, the view
# USER_SEQUENCES that Oracle has and MariaDB lacks, and loads the T_FORM_* schema once.
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
data=${FORM_DB_DIR:-/tmp/form-mariadb}
sock="$data/mysqld.sock"

if ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1; then
	if [ ! -d "$data/mysql" ]; then
		mkdir -p "$data"
		mariadb-install-db --no-defaults --user=root --datadir="$data" --auth-root-authentication-method=normal --skip-test-db >/dev/null
	fi
	setsid mariadbd --no-defaults --user=root --datadir="$data" --socket="$sock" --pid-file="$data/mysqld.pid" \
		--bind-address=127.0.0.1 --port=3306 --sql-mode=ORACLE --character-set-server=utf8mb4 \
		--log-error="$data/error.log" </dev/null >/dev/null 2>&1 &
	for _ in $(seq 60); do
		mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi

sql() { mariadb --socket="$sock" -uroot "$@"; }
sql <<'SQL'
CREATE DATABASE IF NOT EXISTS form CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'form'@'127.0.0.1' IDENTIFIED BY 'form';
CREATE USER IF NOT EXISTS 'form'@'localhost' IDENTIFIED BY 'form';
GRANT ALL ON form.* TO 'form'@'127.0.0.1';
GRANT ALL ON form.* TO 'form'@'localhost';
CREATE OR REPLACE VIEW form.USER_SEQUENCES AS
	SELECT TABLE_NAME AS SEQUENCE_NAME FROM information_schema.TABLES
	WHERE TABLE_SCHEMA = 'form' AND TABLE_TYPE = 'SEQUENCE';
SQL
if [ "$(sql -N form -e "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA='form' AND TABLE_NAME='T_FORM_TABLE'")" = 0 ]; then
	sql form < "$root/src/main/sql/form.sql"
fi
echo "MariaDB (sql_mode=ORACLE) on 127.0.0.1:3306, database form, user form/form"
