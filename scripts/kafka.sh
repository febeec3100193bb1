#!/usr/bin/env bash
# Starts (default), stops, or creates topics on a local single-node KRaft Kafka broker on 127.0.0.1:9092.
set -euo pipefail
D=${KAFKA_HOME:-/tmp/xdata-kafka}
J=(-Dlog4j.configuration="file:$D/log4j.properties" -cp "$D/lib/*")
up() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }
run() { java -Xmx256m -Dlvl=WARN "${J[@]}" "$@"; }
case "${1:-start}" in
stop)
  [ -f "$D/kafka.pid" ] && kill "$(cat "$D/kafka.pid")" 2>/dev/null || true
  for _ in $(seq 30); do up || exit 0; sleep 1; done; echo "broker still up" >&2; exit 1 ;;
topic)
  shift
  for t in "$@"; do
    run org.apache.kafka.tools.TopicCommand --bootstrap-server 127.0.0.1:9092 --create \
      --if-not-exists --topic "$t" --partitions 1 --replication-factor 1
  done ;;
start)
  up && exit 0
  mkdir -p "$D"
  P=$(dirname "$0")/kafka/pom.xml
  cmp -s "$P" "$D/lib/pom.xml" || { rm -rf "$D/lib"; mvn -q -f "$P" dependency:copy-dependencies -DoutputDirectory="$D/lib"; cp "$P" "$D/lib/"; }
  printf '%s\n' 'log4j.rootLogger=${lvl},o' log4j.appender.o=org.apache.log4j.ConsoleAppender \
    log4j.appender.o.layout=org.apache.log4j.PatternLayout 'log4j.appender.o.layout.ConversionPattern=[%d] %p %m (%c)%n' > "$D/log4j.properties"
  cat > "$D/server.properties" <<P
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
min.insync.replicas=1
group.initial.rebalance.delay.ms=0
auto.create.topics.enable=true
log.dirs=$D/data
P
  [ -f "$D/data/meta.properties" ] || run kafka.tools.StorageTool format -t "$(run kafka.tools.StorageTool random-uuid)" -c "$D/server.properties"
  nohup java -Xmx512m -Dlvl=INFO "${J[@]}" kafka.Kafka "$D/server.properties" > "$D/kafka.log" 2>&1 < /dev/null &
  echo $! > "$D/kafka.pid"
  for _ in $(seq 60); do up && exit 0; kill -0 $! 2>/dev/null || break; sleep 1; done
  tail -50 "$D/kafka.log" >&2; exit 1 ;;
*) echo "usage: $0 [start|stop|topic NAME...]" >&2; exit 2 ;;
esac
