#!/usr/bin/env bash
# Builds and runs every test on a clean checkout: starts PostgreSQL 17 + pgvector on 127.0.0.1:55432
# (scripts/postgres17-pgvector.sh) and passes its JDBC URL to the tests as LANVIVIO_TEST_DB_URL.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/env.sh
PG_PORT=${PG_PORT:-55432}
pg_stop
bash scripts/postgres17-pgvector.sh "$PG_PORT"
export LANVIVIO_TEST_DB_URL="jdbc:postgresql://127.0.0.1:$PG_PORT/lanvivio?user=postgres"
mvn -B package "$@"
