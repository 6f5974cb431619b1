/*
 * Stand-in for the map engine library libhdmmapcore (not the real engine): shared declarations of
 * the C files in this folder. See mapview.c (the engine), router.c (routing over the map's graph)
 * and build.c (the library version).
 */
#ifndef HDM_H
#define HDM_H

#include <jni.h>
#include <pthread.h>
#include <sqlite3.h>

/* One lock for all engine and router state: the UI thread and the GL thread both call in. */
extern pthread_mutex_t hdm_lock;
#define LOCK() pthread_mutex_lock(&hdm_lock)
#define UNLOCK() pthread_mutex_unlock(&hdm_lock)

/* Opens an SQLite file read-only; NULL when it is missing or is no database. */
sqlite3 *hdm_open_db(const char *path);

/* A Java String as a malloc'd UTF-8 copy (NULL for null). */
char *hdm_string(JNIEnv *env, jstring s);

#endif
