#!/usr/bin/env bash
# Stand-in for DB2: starts the H2 TCP server that the stand-in driver in db2jcc4.jar talks to.
# Usage: stubs/db2/start-db2.sh [port] [data folder]   (port 50000 and ./db2data by default)
# DB2_TRACES lists the IFCIDs of the monitor traces that -DIS TRACE shows (default: 318).
here=$(cd "$(dirname "$0")/../.." && pwd)
exec java -cp "$here/target/db2jcc4.jar" com.ibm.db2.jcc.DB2Server "${1:-50000}" "${2:-db2data}" ${DB2_TRACES:-318}
