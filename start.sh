#!/usr/bin/env bash
# Builds Verge and the stand-ins when a source is newer than the jar, then starts the stand-in
# server (stubs/) in run/ with the fresh jar in run/plugins/. Console lines are read from stdin.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/Verge.jar ] || [ -n "$(find pom.xml src stubs/pom.xml stubs/src -newer target/Verge.jar | head -n 1)" ]; then
    mvn -q -B -f stubs/pom.xml install
    mvn -q -B package -DskipTests
fi
mkdir -p run/plugins
cp target/Verge.jar run/plugins/
cd run
exec java -jar ../stubs/target/verge-stubs-1.0.0-server.jar
