#!/usr/bin/env bash
# Hosts of the box tests (001_nops box/**), installed and started on this machine.
# sshd is started by the tests themselves (a free port on 127.0.0.1, keys made for the run).
# PostgreSQL: the local cluster, user postgres trusted on localhost.
# Xvfb: the display of the review dialog tests.
# Tomcat: the distribution archive from Maven Central, unpacked in $TOMCAT_DIST (default /opt/nops-hosts/tomcat).
set -euo pipefail
pkgs=(openssh-server postgresql sudo procps git xvfb xauth)
if ! dpkg -s "${pkgs[@]}" >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${pkgs[@]}"
fi
for f in /etc/postgresql/*/main/pg_hba.conf; do
    grep -q nops-test "$f" || sed -i '1i host all postgres 127.0.0.1/32 trust # nops-test\nhost all postgres ::1/128 trust # nops-test' "$f"
done
for v in $(ls /etc/postgresql); do
    pg_ctlcluster "$v" main status >/dev/null 2>&1 || pg_ctlcluster "$v" main start
    pg_ctlcluster "$v" main reload
done
git config --global user.email >/dev/null || git config --global user.email nops-test@localhost
git config --global user.name >/dev/null || git config --global user.name nops-test
TOMCAT_DIST=${TOMCAT_DIST:-/opt/nops-hosts/tomcat}
if [ ! -x "$TOMCAT_DIST/bin/startup.sh" ]; then
    v=10.1.59
    (cd /tmp && mvn -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:$v:tar.gz -DoutputDirectory=/tmp/nops-hosts)
    mkdir -p "$TOMCAT_DIST"
    tar -xzf /tmp/nops-hosts/tomcat-$v.tar.gz -C "$TOMCAT_DIST" --strip-components=1
fi
