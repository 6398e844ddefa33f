#!/usr/bin/env bash
# Builds the plug-in, lays out run/ (plugins/Blacklist-1.0.jar, plugins/Blacklist/config.json from
# stubs/config.json, plugins/EventLogger.jar built from stubs/listener) and starts the proxy
# stand-in there, which reads console lines from standard input. MariaDB must be running first
# (start-mariadb.sh).
set -e
cd "$(dirname "$0")/.."
mvn -q package -DskipTests org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -rf run/plugins
mkdir -p run/plugins/Blacklist
cp target/Blacklist-1.0.jar run/plugins/
cp stubs/config.json run/plugins/Blacklist/config.json
javac -cp "$(cat target/classpath.txt):target/Blacklist-1.0.jar" -d target/listener stubs/listener/EventLogger.java
jar cf run/plugins/EventLogger.jar -C target/listener . -C stubs/listener bungee.yml
cd run
exec java -cp ../target/test-classes:"$(cat ../target/classpath.txt)" stubs.StandInProxy ../stubs/accounts.txt
