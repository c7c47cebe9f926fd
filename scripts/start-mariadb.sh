#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on this machine with
# lower_case_table_names=1, and creates the database and user that persistence.xml names.
set -euo pipefail

DB=content
DB_USER=content
DB_PASSWORD=content

if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

# The given native SQL writes Relationship for the table RELATIONSHIP.
cat > /etc/mysql/mariadb.conf.d/99-content.cnf <<'CNF'
[mysqld]
lower_case_table_names = 1
bind-address = 127.0.0.1
CNF

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 1 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb-admin ping

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS $DB CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON $DB.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON $DB.* TO '$DB_USER'@'127.0.0.1';
SQL
