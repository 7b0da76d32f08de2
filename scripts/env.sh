# Sourced by the scripts: the JDK (Temurin 25) and a helper to stop the PostgreSQL cluster they start.
JAVA_HOME=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1)}
[ -n "$JAVA_HOME" ] || { echo "Temurin 25 JDK not found under /usr/lib/jvm" >&2; exit 1; }
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
PG17_HOME=${PG17_HOME:-/var/tmp/pg17-pgvector}
pg_stop() {
  local data=/tmp/pg17-data-${PG_PORT:-55432}
  [ -f "$data/postmaster.pid" ] && su postgres -s /bin/sh -c "'$PG17_HOME/bin/pg_ctl' -D '$data' -m fast stop" >/dev/null || true
}
