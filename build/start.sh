#!/bin/bash
# The start command: builds, starts the server stand-in and the app's launcher activity under
# Robolectric, saves target/start.png and prints the texts of the screen reached.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
cat target/start.png.txt
