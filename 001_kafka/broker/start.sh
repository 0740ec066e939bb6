#!/usr/bin/env bash
# Starts Kafka's own broker (the Maven artifact kafka_2.13, test scope of this module) with server.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q -pl 001_kafka dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/broker.classpath
classpath=$(cat 001_kafka/target/broker.classpath)
java -cp "$classpath" kafka.tools.StorageTool format --ignore-formatted -t d2Vsbm9uaWFrYWZrYTAwMQ -c 001_kafka/broker/server.properties
exec java -cp "$classpath" kafka.Kafka 001_kafka/broker/server.properties
