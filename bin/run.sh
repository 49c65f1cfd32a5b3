#!/usr/bin/env bash
# Starts the service desk: Tomcat 9 (from tomcat-embed-core) with the product home as catalina.home/base.
# Build first with: mvn -B package
cd "$(dirname "$0")"
HOME_DIR="$(cd .. && pwd)"
mkdir -p "$HOME_DIR/logs"
exec java ${JAVA_OPTS:-} -Dhttp.port="${PORT:-8080}" -Dhttps.port="${HTTPS_PORT:-8443}" \
  -Dcatalina.home="$HOME_DIR" -Dcatalina.base="$HOME_DIR" -Dserver.dir="$HOME_DIR" \
  -Djava.security.auth.login.config="$HOME_DIR/conf/jaas.conf" \
  -Djava.util.logging.config.file="$HOME_DIR/conf/logging.properties" \
  -cp "$HOME_DIR/target/classes:$HOME_DIR/target/lib/*" \
  org.apache.catalina.startup.Bootstrap start
