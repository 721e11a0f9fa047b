#!/usr/bin/env bash
# Starts the stand-ins, afresh each time: a throw-away PostgreSQL cluster on 127.0.0.1:55432 with the
# databases itsm (schema and stand-in ITSM content) and ems (stand-in EMS source), and the ITSM API
# stand-in (stubs/ItsmApi.java) on 127.0.0.1:18080 with the account zenius-batch / batch-secret; the
# documents posted to it land in /tmp/zenius-stubs/documents. State lives in /tmp/zenius-stubs. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
STATE=/tmp/zenius-stubs
PG_PORT=55432
API_PORT=18080
export PGPASSWORD=zenius

if ! ls /usr/lib/postgresql/*/bin/pg_ctl > /dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql > /dev/null
fi
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

if [ -f "$STATE/api.pid" ]; then
    kill "$(cat "$STATE/api.pid")" 2> /dev/null || true
fi
if [ -f "$STATE/pg/postmaster.pid" ]; then
    su postgres -c "$PG_BIN/pg_ctl -D $STATE/pg -m immediate stop" > /dev/null || true
fi
rm -rf "$STATE"
mkdir -p "$STATE"
chown postgres "$STATE"
echo "$PGPASSWORD" > "$STATE/pw"
su postgres -c "$PG_BIN/initdb -D $STATE/pg -U postgres -A scram-sha-256 --pwfile=$STATE/pw" > /dev/null
su postgres -c "$PG_BIN/pg_ctl -D $STATE/pg -l $STATE/pg.log -w -o '-h 127.0.0.1 -p $PG_PORT -k $STATE' start" > /dev/null

psql="psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p $PG_PORT -U postgres"
$psql -d postgres -c "CREATE DATABASE itsm" -c "CREATE DATABASE ems"
$psql -d itsm -f src/main/resources/itsm_schema.sql -f stubs/itsm_data.sql
$psql -d ems -f stubs/ems_data.sql

mvn -B -q dependency:build-classpath -Dmdep.outputFile="$STATE/classpath" > /dev/null
nohup java -cp "$(cat "$STATE/classpath")" stubs/ItsmApi.java "$API_PORT" \
    "jdbc:postgresql://127.0.0.1:$PG_PORT/itsm" postgres "$PGPASSWORD" "$STATE/documents" \
    zenius-batch batch-secret > "$STATE/api.log" 2>&1 &
echo $! > "$STATE/api.pid"
for _ in $(seq 1 60); do
    grep -q listening "$STATE/api.log" && break
    sleep 0.5
done
cat "$STATE/api.log"
