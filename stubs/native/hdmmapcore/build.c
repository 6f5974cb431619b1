/*
 * Stand-in for the map engine library libhdmmapcore (not the real engine): the version natives of
 * com.prisaza.dm.android.routing.Build.VERSION, and helpers the other files share.
 * The release is "1.0.1" and the number packs major.minor.patch.build into one byte each, so
 * Build.VERSION.validate() passes and Build.isValid gives true for "1.0.1" only.
 */
#define _GNU_SOURCE /* the recursive mutex initializer */
#include <stdlib.h>
#include <string.h>
#include "hdm.h"

#define RELEASE "1.0.1"

pthread_mutex_t hdm_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

static jlong make_number(jint major, jint minor, jint patch, jint build) {
    return ((jlong) (major & 0xff) << 24) | ((minor & 0xff) << 16) | ((patch & 0xff) << 8) | (build & 0xff);
}

JNIEXPORT jstring JNICALL Java_com_prisaza_dm_android_routing_Build_00024VERSION_getNativeRelease(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, RELEASE);
}

JNIEXPORT jlong JNICALL Java_com_prisaza_dm_android_routing_Build_00024VERSION_getNativeNumber(JNIEnv *env, jclass cls) {
    return make_number(1, 0, 1, 0);
}

JNIEXPORT jlong JNICALL Java_com_prisaza_dm_android_routing_Build_00024VERSION_makeNumberNative(JNIEnv *env, jclass cls,
        jint major, jint minor, jint patch, jint build) {
    return make_number(major, minor, patch, build);
}

sqlite3 *hdm_open_db(const char *path) {
    sqlite3 *db = NULL;
    sqlite3_stmt *st = NULL;
    if (path == NULL || sqlite3_open_v2(path, &db, SQLITE_OPEN_READONLY, NULL) != SQLITE_OK
            || sqlite3_prepare_v2(db, "SELECT count(*) FROM sqlite_master", -1, &st, NULL) != SQLITE_OK
            || sqlite3_step(st) != SQLITE_ROW) {
        sqlite3_finalize(st);
        sqlite3_close(db);
        return NULL;
    }
    sqlite3_finalize(st);
    return db;
}

char *hdm_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}
