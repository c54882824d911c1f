#!/bin/bash
# Installs PostgreSQL and xvfb when missing, starts the server and (re)loads the schema and sample data.
set -e
cd "$(dirname "$0")/.."
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v xvfb-run >/dev/null; then
  $SUDO apt-get update
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y postgresql xvfb
fi
VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VER main" || $SUDO pg_createcluster "$VER" main
pg_lsclusters -h | grep "^$VER main" | grep -q online || $SUDO pg_ctlcluster "$VER" main start
as_pg() { (cd /tmp && if [ -z "$SUDO" ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi); }
for i in $(seq 30); do as_pg psql -qtAc 'select 1' >/dev/null 2>&1 && break; sleep 1; done
as_pg psql -qtAc "select 1 from pg_roles where rolname='tour'" | grep -q 1 \
  || as_pg psql -qc "create role tour login password 'tour'"
as_pg psql -qtAc "select 1 from pg_database where datname='tour'" | grep -q 1 \
  || as_pg createdb -O tour tour
export PGPASSWORD=tour
for f in src/main/resources/db/schema.sql src/test/resources/db/sample.sql; do
  psql -q -v ON_ERROR_STOP=1 -h localhost -U tour -d tour -f "$f" >/dev/null
done
echo "database tour loaded"
