#!/usr/bin/env bash
# Build step (run by Maven in initialize): the map engine stand-in (stubs/native, C and JNI) is compiled
# with the machine's gcc into target/native (libhdmmapcore.so, linked with SQLite, and libc++_shared.so,
# empty); surefire puts target/native on java.library.path. The sample map package (src/samplemap, text) is
# built into target/samplemap, its query database by Debian's sqlite3 from query_db.sql and its font copied
# from the machine's DejaVu fonts, and zipped into the assets as DeepMap.zip. The stub server's data folder
# (stubs/server) is copied to target/stub-server, each event's database (db/<name>.sql) built into the SQLite
# file db/<name> by sqlite3.
set -euo pipefail
java_home=$1
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/native" "$t/merged-assets"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    "$base"/stubs/native/hdmmapcore/*.c -o "$t/native/libhdmmapcore.so" -lsqlite3 -lm
gcc -shared -fPIC "$base/stubs/native/c++_shared.c" -o "$t/native/libc++_shared.so"
map=$t/samplemap
rm -rf "$map"
cp -r "$base/src/samplemap" "$map"
sqlite3 "$map/mapdata/query_db.sqlite3" < "$map/mapdata/query_db.sql"
rm "$map/mapdata/query_db.sql"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$map/"
rm -f "$t/merged-assets/DeepMap.zip"
(cd "$map" && "$java_home/bin/jar" cfM "$t/merged-assets/DeepMap.zip" .)
srv=$t/stub-server
rm -rf "$srv"
cp -r "$base/stubs/server" "$srv"
for sql in "$srv"/db/*.sql; do
    sqlite3 "${sql%.sql}" < "$sql"
    rm "$sql"
done
