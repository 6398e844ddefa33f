#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the database
# and user that src/main/resources/Config.json names.
set -e
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS blacklist;
CREATE USER IF NOT EXISTS 'blacklist'@'localhost' IDENTIFIED BY 'blacklist';
GRANT ALL ON blacklist.* TO 'blacklist'@'localhost';"
