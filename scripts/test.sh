#!/usr/bin/env bash
# Starts what the tests need (a local Kafka broker and MariaDB), then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/kafka.sh start
scripts/mariadb.sh
mvn -B test "$@"
