#!/usr/bin/env bash
# Starts the whole program on this machine, in the foreground:
#  - PostgreSQL 17 + pgvector on 127.0.0.1:${PG_PORT:-55432} (a fresh cluster, scripts/postgres17-pgvector.sh),
#  - the inference/OCR stand-in (stubs/, com.lanvivio.standin.StandInServer) on 127.0.0.1:${STANDIN_PORT:-8090},
#  - the server (com.lanvivio.Main from the built jar): REST on 8080, gRPC on 9090, TLS off,
#    an empty licence directory, OCR pointed at the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/env.sh
PG_PORT=${PG_PORT:-55432}
STANDIN_PORT=${STANDIN_PORT:-8090}
jar=$(ls target/lanvivio-server-*.jar 2>/dev/null | head -n 1 || true)
[ -n "$jar" ] || { mvn -B -q package -DskipTests; jar=$(ls target/lanvivio-server-*.jar | head -n 1); }
command -v tesseract >/dev/null || { apt-get update -qq && apt-get install -y -qq tesseract-ocr >/dev/null; }
pg_stop
bash scripts/postgres17-pgvector.sh "$PG_PORT"
java -cp "$jar:target/lib/*" com.lanvivio.standin.StandInServer "$STANDIN_PORT" &
trap 'kill $! 2>/dev/null' EXIT
mkdir -p /tmp/lanvivio-licenses
export DB_URL="jdbc:postgresql://127.0.0.1:$PG_PORT/lanvivio" DB_USER=postgres DB_PASSWORD=postgres \
  LANVIVIO_OCR_BASE_URL="http://127.0.0.1:$STANDIN_PORT/dots/v1" LANVIVIO_REST_PORT=8080 LANVIVIO_GRPC_PORT=9090 \
  LANVIVIO_TLS_DISABLED=true LANVIVIO_LICENSE_DIR=/tmp/lanvivio-licenses
java --add-modules=jdk.incubator.vector -jar "$jar" "$@"
