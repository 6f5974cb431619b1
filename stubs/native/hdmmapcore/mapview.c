/*
 * Stand-in for the map engine library libhdmmapcore (not the real engine, which is a renderer):
 * the natives of com.prisaza.dm.android.mapsdk.NativeMapView. It draws nothing. It keeps the
 * engine's state (camera, level, custom features, selection, highlight, shown/hidden, attributes,
 * styles, saved map states), reads the map's own features from the map's query database, and calls
 * back as NativeMapView expects (onStartLoad/onFinishLoad/onFailLoad, onCameraChanged, onSingleTap,
 * onLongPress). One state per NativeMapView, kept in its _nativePtr field.
 *
 * Coordinates. API coordinates are (longitude, latitude, altitude in metres); display coordinates
 * are metres east and north of the map's origin, and the same altitude. The projection is linear:
 *   x = (lon - origin_lon) * 111320 * cos(origin_lat),  y = (lat - origin_lat) * 110574,  z = alt
 * with the origin from the query database's map_info table. The map's features, the routing graph
 * and the bounds are in display coordinates. The camera's look-at point is in API coordinates.
 * Screen (projectionPointsNative): a top-down view centred on the look-at point, turned by the
 * bearing (degrees clockwise from north), whose width spans the camera distance in metres; it gives
 * fractions of the view, x to the right and y up, and z as height above the look-at point divided
 * by the distance. Tilt and perspective are kept but do not change the projection.
 *
 * Loading (nativeSetData): onStartLoad, then onFailLoad(code) when a file is missing (1 tiles
 * folder, 2 atlas, 3 font, 4 icons, 5 style, 6 map config, 7 query database) or the database can't
 * be read (8), else onFinishLoad. The camera then starts from map-config.json (camera-target
 * [lat, lon, alt], camera-distance, camera-bearing, camera-angle-low/high); camera-distance-low/high
 * bound the zoom. Query database tables read here (see the sample map's query_db.sql):
 *   map_info(key, value)   origin_lon, origin_lat, floor_height
 *   floors(level, locale, name)
 *   features(id, original_serial, name, type, level, x0, y0, x1, y1)   a box on a level
 * Custom features (lines, polygons, features from a GeoJSON file) get ids from 1000000 up.
 */
#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "hdm.h"

#define NMV(name) Java_com_prisaza_dm_android_mapsdk_NativeMapView_##name
#define DEG (M_PI / 180.0)
#define FIRST_CUSTOM_ID 1000000

typedef struct { char *key, *name, *value; } entry_t;
typedef struct { entry_t *items; int count; } table_t;

typedef struct custom {
    jlong id;
    const char *kind;
    char *style;
    int count, ring; /* points, and points of the outer ring (polygons) */
    double *xyz;     /* display coordinates */
    struct custom *next;
} custom_t;

typedef struct {
    double cam[11]; /* look-at lon, lat, alt, bearing, tilt bottom, tilt top, distance, 0, 0, easing, perspective */
    int width, height, level;
    sqlite3 *db;
    char *paths[7];
    double lon0, lat0, floor_height, bounds[4]; /* bounds: min x, min y, max x, max y (display) */
    int min_level, max_level;
    double dist_low, dist_high, angle_low, angle_high;
    char *style, *locale;
    table_t attrs, globals, styles, hidden, selected, highlighted;
    custom_t *customs;
    jlong next_custom;
    double touch_x, touch_y, scale_distance, rotate_start, rotate_bearing, tilt_last;
} map_t;

typedef struct saved { jlong id; double cam[11]; int level; char *style; struct saved *next; } saved_t;
static saved_t *saved_states;
static jlong next_saved = 1;

/* ---- small tables of (key, name) -> value ---- */

static entry_t *table_find(table_t *t, const char *key, const char *name) {
    for (int i = 0; i < t->count; i++) {
        if (!strcmp(t->items[i].key, key) && !strcmp(t->items[i].name, name)) return &t->items[i];
    }
    return NULL;
}

static void table_put(table_t *t, const char *key, const char *name, const char *value) {
    if (!key || !name) return;
    entry_t *e = table_find(t, key, name);
    if (!e) {
        t->items = realloc(t->items, (t->count + 1) * sizeof(entry_t));
        e = &t->items[t->count++];
        e->key = strdup(key);
        e->name = strdup(name);
    } else {
        free(e->value);
    }
    e->value = strdup(value ? value : "");
}

static void table_remove(table_t *t, const char *key, const char *name) {
    if (!key || !name) return;
    entry_t *e = table_find(t, key, name);
    if (!e) return;
    free(e->key); free(e->name); free(e->value);
    *e = t->items[--t->count];
}

static void table_clear(table_t *t) {
    while (t->count > 0) table_remove(t, t->items[0].key, t->items[0].name);
    free(t->items);
    t->items = NULL;
}

/* ---- state ---- */

static jfieldID ptr_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "_nativePtr", "J");
}

static void clear_data(map_t *m) {
    if (m->db) sqlite3_close(m->db);
    m->db = NULL;
    for (int i = 0; i < 7; i++) { free(m->paths[i]); m->paths[i] = NULL; }
    while (m->customs) {
        custom_t *c = m->customs;
        m->customs = c->next;
        free(c->style); free(c->xyz); free(c);
    }
    table_clear(&m->attrs); table_clear(&m->globals); table_clear(&m->styles);
    table_clear(&m->hidden); table_clear(&m->selected); table_clear(&m->highlighted);
    m->lon0 = m->lat0 = 0;
    m->floor_height = 10;
    memset(m->bounds, 0, sizeof(m->bounds));
    m->min_level = m->max_level = m->level = 0;
    m->dist_low = m->dist_high = 0;
    m->next_custom = FIRST_CUSTOM_ID;
}

/* The view's state, made on first use (calls may come before nativeCreate). */
static map_t *state(JNIEnv *env, jobject thiz) {
    jfieldID f = ptr_field(env, thiz);
    map_t *m = (map_t *) (intptr_t) (*env)->GetLongField(env, thiz, f);
    if (!m) {
        m = calloc(1, sizeof(map_t));
        clear_data(m);
        (*env)->SetLongField(env, thiz, f, (jlong) (intptr_t) m);
    }
    return m;
}

static void call(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    (*env)->CallVoidMethodV(env, thiz, mid, args);
    va_end(args);
}

static void camera_changed(JNIEnv *env, jobject thiz) {
    call(env, thiz, "onCameraChanged", "()V");
}

/* ---- projection ---- */

static double kx(map_t *m) { return 111320.0 * cos(m->lat0 * DEG); }
static const double ky = 110574.0;

static void api_to_display(map_t *m, double *p) {
    p[0] = (p[0] - m->lon0) * kx(m);
    p[1] = (p[1] - m->lat0) * ky;
}

static void display_to_api(map_t *m, double *p) {
    p[0] = p[0] / kx(m) + m->lon0;
    p[1] = p[1] / ky + m->lat0;
}

static void view_half(map_t *m, double *hw, double *hh) {
    *hw = m->cam[6] / 2;
    *hh = *hw * (m->width > 0 && m->height > 0 ? (double) m->height / m->width : 1.0);
}

/* Display point -> view fractions (x right, y up). */
static void to_screen(map_t *m, double *p) {
    double look[3] = {m->cam[0], m->cam[1], m->cam[2]}, hw, hh;
    api_to_display(m, look);
    view_half(m, &hw, &hh);
    double dx = p[0] - look[0], dy = p[1] - look[1], b = m->cam[3] * DEG;
    double u = dx * cos(b) - dy * sin(b), v = dx * sin(b) + dy * cos(b);
    p[0] = hw > 0 ? 0.5 + u / (2 * hw) : 0.5;
    p[1] = hh > 0 ? 0.5 + v / (2 * hh) : 0.5;
    p[2] = m->cam[6] > 0 ? (p[2] - look[2]) / m->cam[6] : 0;
}

/* View pixel (y down) -> display point on the current level. */
static void from_pixel(map_t *m, double px, double py, double *p) {
    double look[3] = {m->cam[0], m->cam[1], m->cam[2]}, hw, hh;
    api_to_display(m, look);
    view_half(m, &hw, &hh);
    double u = (px / (m->width > 0 ? m->width : 1) - 0.5) * 2 * hw;
    double v = (0.5 - py / (m->height > 0 ? m->height : 1)) * 2 * hh, b = m->cam[3] * DEG;
    p[0] = look[0] + u * cos(b) + v * sin(b);
    p[1] = look[1] - u * sin(b) + v * cos(b);
    p[2] = m->level * m->floor_height;
}

static double clamp_distance(map_t *m, double d) {
    if (d <= 0) return m->cam[6];
    if (m->dist_high > m->dist_low && m->dist_low > 0) d = fmax(m->dist_low, fmin(m->dist_high, d));
    return d;
}

static double norm_bearing(double b) {
    b = fmod(b, 360);
    return b < 0 ? b + 360 : b;
}

/* Moves the look-at point to a display point. */
static void look_at_display(map_t *m, double x, double y, double z) {
    double p[3] = {x, y, z};
    display_to_api(m, p);
    m->cam[0] = p[0];
    m->cam[1] = p[1];
    m->cam[2] = p[2];
}

/* ---- map data ---- */

static char *read_text(const char *path) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *text = malloc(n + 1);
    text[fread(text, 1, n, f)] = 0;
    fclose(f);
    return text;
}

/* The number, or the numbers of the array, after "key": in a JSON text. */
static int json_numbers(const char *text, const char *key, double *out, int max) {
    char quoted[128];
    snprintf(quoted, sizeof(quoted), "\"%s\"", key);
    const char *p = text ? strstr(text, quoted) : NULL;
    if (!p) return 0;
    p += strlen(quoted);
    while (isspace((unsigned char) *p) || *p == ':') p++;
    int array = *p == '[', count = 0;
    if (array) p++;
    while (count < max) {
        char *end;
        double v = strtod(p, &end);
        if (end == p) break;
        out[count++] = v;
        if (!array) break;
        p = end;
        while (isspace((unsigned char) *p) || *p == ',') p++;
    }
    return count;
}

static int query_double(sqlite3 *db, const char *sql, const char *arg, double *out, int n) {
    sqlite3_stmt *st;
    int found = 0;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) return 0;
    if (arg) sqlite3_bind_text(st, 1, arg, -1, SQLITE_TRANSIENT);
    if (sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL) {
        for (int i = 0; i < n; i++) out[i] = sqlite3_column_double(st, i);
        found = 1;
    }
    sqlite3_finalize(st);
    return found;
}

static int file_ok(const char *path, int dir) {
    struct stat s;
    return path && stat(path, &s) == 0 && (dir ? S_ISDIR(s.st_mode) : S_ISREG(s.st_mode));
}

/* Reads the map from the stored paths; gives 0 or the onFailLoad code. */
static int load_map(map_t *m) {
    for (int i = 0; i < 7; i++) if (!file_ok(m->paths[i], i == 0)) return i + 1;
    if (m->db) sqlite3_close(m->db);
    m->db = hdm_open_db(m->paths[6]);
    double v[4];
    if (!m->db || !query_double(m->db, "SELECT count(*) FROM features", NULL, v, 1)) return 8;
    if (query_double(m->db, "SELECT value FROM map_info WHERE key = ?", "origin_lon", v, 1)) m->lon0 = v[0];
    if (query_double(m->db, "SELECT value FROM map_info WHERE key = ?", "origin_lat", v, 1)) m->lat0 = v[0];
    if (query_double(m->db, "SELECT value FROM map_info WHERE key = ?", "floor_height", v, 1)) m->floor_height = v[0];
    if (query_double(m->db, "SELECT min(level), max(level) FROM floors", NULL, v, 2)
            || query_double(m->db, "SELECT min(level), max(level) FROM features", NULL, v, 2)) {
        m->min_level = (int) v[0];
        m->max_level = (int) v[1];
    }
    if (query_double(m->db, "SELECT min(x0), min(y0), max(x1), max(y1) FROM features", NULL, m->bounds, 4)
            && query_double(m->db, "SELECT min(x), min(y), max(x), max(y) FROM nodes", NULL, v, 4)) {
        m->bounds[0] = fmin(m->bounds[0], v[0]); m->bounds[1] = fmin(m->bounds[1], v[1]);
        m->bounds[2] = fmax(m->bounds[2], v[2]); m->bounds[3] = fmax(m->bounds[3], v[3]);
    }
    m->level = m->min_level > 0 ? m->min_level : (m->max_level < 0 ? m->max_level : 0);

    char *config = read_text(m->paths[5]);
    double target[3];
    memset(m->cam, 0, sizeof(m->cam));
    look_at_display(m, (m->bounds[0] + m->bounds[2]) / 2, (m->bounds[1] + m->bounds[3]) / 2, 0);
    if (json_numbers(config, "camera-target", target, 3) == 3) {
        m->cam[0] = target[1];
        m->cam[1] = target[0];
        m->cam[2] = target[2];
    }
    m->cam[6] = fmax(m->bounds[2] - m->bounds[0], m->bounds[3] - m->bounds[1]) * 1.5;
    json_numbers(config, "camera-distance", &m->cam[6], 1);
    json_numbers(config, "camera-bearing", &m->cam[3], 1);
    json_numbers(config, "camera-distance-low", &m->dist_low, 1);
    json_numbers(config, "camera-distance-high", &m->dist_high, 1);
    json_numbers(config, "camera-angle-low", &m->angle_low, 1);
    json_numbers(config, "camera-angle-high", &m->angle_high, 1);
    m->cam[4] = m->angle_low;
    m->cam[5] = m->angle_high;
    m->cam[10] = 1;
    free(config);
    return 0;
}

typedef struct { char serial[128], name[256], type[128]; int level; double box[4]; } feature_t;

static void column_text(sqlite3_stmt *st, int col, char *out, size_t size) {
    const unsigned char *t = sqlite3_column_text(st, col);
    snprintf(out, size, "%s", t ? (const char *) t : "");
}

static int map_feature(map_t *m, jlong id, feature_t *f) {
    sqlite3_stmt *st;
    int found = 0;
    if (!m->db || sqlite3_prepare_v2(m->db, "SELECT original_serial, name, type, level, x0, y0, x1, y1 FROM features WHERE id = ?",
            -1, &st, NULL) != SQLITE_OK) return 0;
    sqlite3_bind_int64(st, 1, id);
    if (sqlite3_step(st) == SQLITE_ROW) {
        column_text(st, 0, f->serial, sizeof(f->serial));
        column_text(st, 1, f->name, sizeof(f->name));
        column_text(st, 2, f->type, sizeof(f->type));
        f->level = sqlite3_column_int(st, 3);
        for (int i = 0; i < 4; i++) f->box[i] = sqlite3_column_double(st, 4 + i);
        found = 1;
    }
    sqlite3_finalize(st);
    return found;
}

static jlong serial_to_id(map_t *m, const char *serial) {
    double id;
    if (m->db && serial && query_double(m->db, "SELECT id FROM features WHERE original_serial = ?", serial, &id, 1)) return (jlong) id;
    return -1;
}

static custom_t *custom_feature(map_t *m, jlong id) {
    for (custom_t *c = m->customs; c; c = c->next) if (c->id == id) return c;
    return NULL;
}

/* Centre (display), size in metres and level of a map or custom feature; 0 when unknown. */
static int feature_place(map_t *m, jlong id, double *center, double *size, int *level) {
    feature_t f;
    custom_t *c;
    if (map_feature(m, id, &f)) {
        center[0] = (f.box[0] + f.box[2]) / 2;
        center[1] = (f.box[1] + f.box[3]) / 2;
        center[2] = f.level * m->floor_height;
        *size = fmax(f.box[2] - f.box[0], f.box[3] - f.box[1]);
        *level = f.level;
        return 1;
    }
    if ((c = custom_feature(m, id)) && c->count > 0) {
        double lo[3] = {INFINITY, INFINITY, INFINITY}, hi[3] = {-INFINITY, -INFINITY, -INFINITY};
        for (int i = 0; i < c->count; i++) {
            for (int k = 0; k < 3; k++) { lo[k] = fmin(lo[k], c->xyz[3 * i + k]); hi[k] = fmax(hi[k], c->xyz[3 * i + k]); }
        }
        for (int k = 0; k < 3; k++) center[k] = (lo[k] + hi[k]) / 2;
        *size = fmax(hi[0] - lo[0], hi[1] - lo[1]);
        *level = m->floor_height > 0 ? (int) floor(center[2] / m->floor_height) : m->level;
        return 1;
    }
    return 0;
}

static void clamp_level(map_t *m, int level) {
    m->level = level < m->min_level ? m->min_level : (level > m->max_level ? m->max_level : level);
}

/* Moves to the features' common box; distance: 0 keeps it, < 0 fits the box. */
static void move_to_features(JNIEnv *env, jobject thiz, map_t *m, const jlong *ids, int n, double distance) {
    double lo[2] = {INFINITY, INFINITY}, hi[2] = {-INFINITY, -INFINITY}, c[3], size, z = 0;
    int level = m->level, found = 0;
    for (int i = 0; i < n; i++) {
        if (!feature_place(m, ids[i], c, &size, &level)) continue;
        lo[0] = fmin(lo[0], c[0] - size / 2); hi[0] = fmax(hi[0], c[0] + size / 2);
        lo[1] = fmin(lo[1], c[1] - size / 2); hi[1] = fmax(hi[1], c[1] + size / 2);
        z = c[2];
        found++;
    }
    if (!found) return;
    look_at_display(m, (lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, z);
    if (distance < 0) distance = fmax(hi[0] - lo[0], hi[1] - lo[1]) * 2;
    m->cam[6] = clamp_distance(m, distance);
    if (found == 1) clamp_level(m, level);
    camera_changed(env, thiz);
}

static int hidden(map_t *m, const char *serial) {
    return serial && table_find(&m->hidden, serial, "") != NULL;
}

static int inside_ring(const double *xyz, int n, double x, double y) {
    int in = 0;
    for (int i = 0, k = n - 1; i < n; k = i++) {
        double xi = xyz[3 * i], yi = xyz[3 * i + 1], xk = xyz[3 * k], yk = xyz[3 * k + 1];
        if ((yi > y) != (yk > y) && x < (xk - xi) * (y - yi) / (yk - yi) + xi) in = !in;
    }
    return in;
}

/* The features under a view pixel, called back to onSingleTap or onLongPress. */
static void tap(JNIEnv *env, jobject thiz, float px, float py, const char *callback) {
    LOCK();
    map_t *m = state(env, thiz);
    double p[3];
    jlong ids[64];
    int n = 0;
    from_pixel(m, px, py, p);
    sqlite3_stmt *st;
    if (m->db && sqlite3_prepare_v2(m->db, "SELECT id, original_serial FROM features WHERE level = ?1"
            " AND x0 <= ?2 AND x1 >= ?2 AND y0 <= ?3 AND y1 >= ?3 ORDER BY id", -1, &st, NULL) == SQLITE_OK) {
        sqlite3_bind_int(st, 1, m->level);
        sqlite3_bind_double(st, 2, p[0]);
        sqlite3_bind_double(st, 3, p[1]);
        while (n < 64 && sqlite3_step(st) == SQLITE_ROW) {
            if (!hidden(m, (const char *) sqlite3_column_text(st, 1))) ids[n++] = sqlite3_column_int64(st, 0);
        }
        sqlite3_finalize(st);
    }
    for (custom_t *c = m->customs; c && n < 64; c = c->next) {
        if (c->ring >= 3 && inside_ring(c->xyz, c->ring, p[0], p[1])) ids[n++] = c->id;
    }
    display_to_api(m, p);
    UNLOCK();
    jlongArray id_array = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, id_array, 0, n, ids);
    jdoubleArray coordinate = (*env)->NewDoubleArray(env, 3);
    (*env)->SetDoubleArrayRegion(env, coordinate, 0, 3, p);
    call(env, thiz, callback, "([J[D)V", id_array, coordinate);
}

static jlong add_custom(map_t *m, const char *kind, const char *style, const double *xyz, int count, int ring) {
    custom_t *c = calloc(1, sizeof(custom_t));
    c->id = m->next_custom++;
    c->kind = kind;
    c->style = strdup(style ? style : "");
    c->count = count;
    c->ring = ring;
    c->xyz = malloc((count + 1) * 3 * sizeof(double));
    memcpy(c->xyz, xyz, count * 3 * sizeof(double));
    c->next = m->customs;
    m->customs = c;
    return c->id;
}

/* ---- lifecycle and data ---- */

JNIEXPORT void JNICALL NMV(nativeInit)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL NMV(nativeCreate)(JNIEnv *env, jobject thiz, jint gles_version, jobject asset_manager) {
    LOCK();
    state(env, thiz);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeDestroy)(JNIEnv *env, jobject thiz) {
    LOCK();
    jfieldID f = ptr_field(env, thiz);
    map_t *m = (map_t *) (intptr_t) (*env)->GetLongField(env, thiz, f);
    if (m) {
        clear_data(m);
        free(m->style);
        free(m->locale);
        free(m);
        (*env)->SetLongField(env, thiz, f, 0);
    }
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeResize)(JNIEnv *env, jobject thiz, jint width, jint height) {
    LOCK();
    map_t *m = state(env, thiz);
    m->width = width;
    m->height = height;
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeRender)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL NMV(nativeLowMemory)(JNIEnv *env, jobject thiz) {
}

static void load_and_report(JNIEnv *env, jobject thiz, map_t *m) {
    call(env, thiz, "onStartLoad", "()V");
    int code = load_map(m);
    if (code) call(env, thiz, "onFailLoad", "(I)V", code);
    else call(env, thiz, "onFinishLoad", "()V");
}

JNIEXPORT void JNICALL NMV(nativeSetData)(JNIEnv *env, jobject thiz, jstring cell, jstring atlas, jstring font,
        jstring icons, jstring style, jstring setting, jstring database) {
    jstring given[7] = {cell, atlas, font, icons, style, setting, database};
    LOCK();
    map_t *m = state(env, thiz);
    clear_data(m);
    for (int i = 0; i < 7; i++) m->paths[i] = hdm_string(env, given[i]);
    load_and_report(env, thiz, m);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeReloadMap)(JNIEnv *env, jobject thiz) {
    LOCK();
    map_t *m = state(env, thiz);
    if (m->paths[0]) load_and_report(env, thiz, m);
    UNLOCK();
}

/* ---- camera ---- */

JNIEXPORT jdoubleArray JNICALL NMV(nativeGetCameraValues)(JNIEnv *env, jobject thiz) {
    LOCK();
    jdoubleArray values = (*env)->NewDoubleArray(env, 11);
    (*env)->SetDoubleArrayRegion(env, values, 0, 11, state(env, thiz)->cam);
    UNLOCK();
    return values;
}

JNIEXPORT void JNICALL NMV(nativeSetCameraValues)(JNIEnv *env, jobject thiz, jdouble x, jdouble y, jdouble z, jdouble bearing,
        jdouble tilt_min, jdouble tilt_max, jdouble distance, jdouble rspeed, jdouble tspeed, jint easing, jboolean persp,
        jboolean transition) {
    LOCK();
    map_t *m = state(env, thiz);
    double values[11] = {x, y, z, norm_bearing(bearing), tilt_min, tilt_max, distance, rspeed, tspeed, easing, persp ? 1 : 0};
    memcpy(m->cam, values, sizeof(values));
    camera_changed(env, thiz);
    UNLOCK();
}

JNIEXPORT jfloat JNICALL NMV(nativeGetDistance)(JNIEnv *env, jobject thiz) {
    LOCK();
    jfloat d = (jfloat) state(env, thiz)->cam[6];
    UNLOCK();
    return d;
}

static void set_bearing(JNIEnv *env, jobject thiz, double bearing) {
    LOCK();
    state(env, thiz)->cam[3] = norm_bearing(bearing);
    camera_changed(env, thiz);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeSetBearing)(JNIEnv *env, jobject thiz, jdouble bearing) {
    set_bearing(env, thiz, bearing);
}

JNIEXPORT void JNICALL NMV(nativeSetBearingAnimated)(JNIEnv *env, jobject thiz, jdouble bearing, jboolean animated) {
    set_bearing(env, thiz, bearing);
}

JNIEXPORT void JNICALL NMV(setDirectionNative)(JNIEnv *env, jobject thiz, jdouble direction, jboolean animated) {
    set_bearing(env, thiz, direction);
}

JNIEXPORT void JNICALL NMV(nativeZoomToDistance)(JNIEnv *env, jobject thiz, jdouble distance, jboolean animated) {
    LOCK();
    map_t *m = state(env, thiz);
    m->cam[6] = clamp_distance(m, distance);
    camera_changed(env, thiz);
    UNLOCK();
}

/* 3D: perspective on and the map's tilt angles; 2D: perspective off and no tilt. */
JNIEXPORT void JNICALL NMV(set3DModeNative)(JNIEnv *env, jobject thiz, jboolean enable, jboolean animated) {
    LOCK();
    map_t *m = state(env, thiz);
    m->cam[10] = enable ? 1 : 0;
    m->cam[4] = enable ? m->angle_low : 0;
    m->cam[5] = enable ? m->angle_high : 0;
    camera_changed(env, thiz);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeStopAllCameraAnimations)(JNIEnv *env, jobject thiz) {
    /* moves take effect at once, so no animation is ever running */
}

static void move_to(JNIEnv *env, jobject thiz, double lon, double lat, const double *alt, double radius, const double *bearing) {
    LOCK();
    map_t *m = state(env, thiz);
    m->cam[0] = lon;
    m->cam[1] = lat;
    if (alt) m->cam[2] = *alt;
    if (radius > 0) m->cam[6] = clamp_distance(m, 2 * radius);
    if (bearing) m->cam[3] = norm_bearing(*bearing);
    camera_changed(env, thiz);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(moveToPositionNative)(JNIEnv *env, jobject thiz, jdouble lon, jdouble lat, jdouble alt, jboolean animated) {
    move_to(env, thiz, lon, lat, &alt, 0, NULL);
}

JNIEXPORT void JNICALL NMV(moveToPositionWithRadiusNative)(JNIEnv *env, jobject thiz, jdouble lon, jdouble lat, jdouble alt,
        jdouble radius, jboolean animated) {
    move_to(env, thiz, lon, lat, &alt, radius, NULL);
}

JNIEXPORT void JNICALL NMV(moveToPositionWithBearingNative)(JNIEnv *env, jobject thiz, jdouble lon, jdouble lat, jdouble alt,
        jdouble bearing, jboolean animated) {
    move_to(env, thiz, lon, lat, &alt, 0, &bearing);
}

JNIEXPORT void JNICALL NMV(moveToCoordinateWithRadiusNative)(JNIEnv *env, jobject thiz, jdouble lon, jdouble lat, jdouble radius,
        jboolean animated) {
    move_to(env, thiz, lon, lat, NULL, radius, NULL);
}

/* The region's first corner (latitude, longitude, as NativeMapView passes them) becomes the
 * look-at point, and the distance spans twice its offset to the second corner. */
JNIEXPORT void JNICALL NMV(nativeSetRegion)(JNIEnv *env, jobject thiz, jdouble a0x, jdouble a0y, jdouble a1x, jdouble a1y,
        jboolean redraw) {
    LOCK();
    map_t *m = state(env, thiz);
    m->cam[0] = a0y;
    m->cam[1] = a0x;
    m->cam[6] = clamp_distance(m, 2 * fmax(fabs(a1y - a0y) * kx(m), fabs(a1x - a0x) * ky));
    camera_changed(env, thiz);
    UNLOCK();
}

static void move_to_one(JNIEnv *env, jobject thiz, jlong id, double distance) {
    LOCK();
    move_to_features(env, thiz, state(env, thiz), &id, 1, distance);
    UNLOCK();
}

static jlong id_of(JNIEnv *env, jobject thiz, jstring serial) {
    char *s = hdm_string(env, serial);
    LOCK();
    jlong id = serial_to_id(state(env, thiz), s);
    UNLOCK();
    free(s);
    return id;
}

JNIEXPORT void JNICALL NMV(moveToFeatureNative)(JNIEnv *env, jobject thiz, jlong id, jboolean animated) {
    move_to_one(env, thiz, id, 0);
}

JNIEXPORT void JNICALL NMV(moveToFeatureWithRadiusNative)(JNIEnv *env, jobject thiz, jlong id, jdouble radius, jboolean animated) {
    move_to_one(env, thiz, id, 2 * radius);
}

JNIEXPORT void JNICALL NMV(moveToFeatureSerialNative)(JNIEnv *env, jobject thiz, jstring serial, jboolean animated) {
    move_to_one(env, thiz, id_of(env, thiz, serial), 0);
}

JNIEXPORT void JNICALL NMV(zoomInToFeatureWithIdNative)(JNIEnv *env, jobject thiz, jlong id, jboolean animated) {
    move_to_one(env, thiz, id, -1);
}

JNIEXPORT void JNICALL NMV(zoomInToFeatureWithOriginalSerialNative)(JNIEnv *env, jobject thiz, jstring serial, jboolean animated) {
    move_to_one(env, thiz, id_of(env, thiz, serial), -1);
}

JNIEXPORT void JNICALL NMV(moveToFeaturesNative)(JNIEnv *env, jobject thiz, jlongArray ids, jboolean animated) {
    if (!ids) return;
    int n = (*env)->GetArrayLength(env, ids);
    jlong *values = (*env)->GetLongArrayElements(env, ids, NULL);
    LOCK();
    move_to_features(env, thiz, state(env, thiz), values, n, -1);
    UNLOCK();
    (*env)->ReleaseLongArrayElements(env, ids, values, JNI_ABORT);
}

JNIEXPORT void JNICALL NMV(moveToFeaturesSerialsNative)(JNIEnv *env, jobject thiz, jobjectArray serials, jboolean animated) {
    if (!serials) return;
    int n = (*env)->GetArrayLength(env, serials);
    jlong *ids = malloc((n + 1) * sizeof(jlong));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, serials, i);
        ids[i] = id_of(env, thiz, s);
        (*env)->DeleteLocalRef(env, s);
    }
    LOCK();
    move_to_features(env, thiz, state(env, thiz), ids, n, -1);
    UNLOCK();
    free(ids);
}

/* ---- gestures (pixels of the view) ---- */

JNIEXPORT void JNICALL NMV(nativeStartTouch)(JNIEnv *env, jobject thiz, jfloat x, jfloat y) {
    LOCK();
    map_t *m = state(env, thiz);
    m->touch_x = x;
    m->touch_y = y;
    UNLOCK();
}

/* Drags the map: the point under the last touch follows the finger. */
JNIEXPORT void JNICALL NMV(nativeHandleMoveTouch)(JNIEnv *env, jobject thiz, jfloat x, jfloat y) {
    LOCK();
    map_t *m = state(env, thiz);
    double from[3], to[3], look[3] = {m->cam[0], m->cam[1], m->cam[2]};
    from_pixel(m, m->touch_x, m->touch_y, from);
    from_pixel(m, x, y, to);
    api_to_display(m, look);
    look_at_display(m, look[0] - (to[0] - from[0]), look[1] - (to[1] - from[1]), look[2]);
    m->touch_x = x;
    m->touch_y = y;
    camera_changed(env, thiz);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeHandleDoubleTap)(JNIEnv *env, jobject thiz, jfloat x, jfloat y) {
    LOCK();
    map_t *m = state(env, thiz);
    double p[3];
    from_pixel(m, x, y, p);
    look_at_display(m, p[0], p[1], m->cam[2]);
    m->cam[6] = clamp_distance(m, m->cam[6] / 2);
    camera_changed(env, thiz);
    UNLOCK();
}

/* The scale factor counts from the start of the pinch. */
JNIEXPORT void JNICALL NMV(nativeHandleStartScale)(JNIEnv *env, jobject thiz, jfloat scale) {
    LOCK();
    map_t *m = state(env, thiz);
    m->scale_distance = m->cam[6] * (scale > 0 ? scale : 1);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeHandleScale)(JNIEnv *env, jobject thiz, jfloat scale) {
    LOCK();
    map_t *m = state(env, thiz);
    if (scale > 0 && m->scale_distance > 0) {
        m->cam[6] = clamp_distance(m, m->scale_distance / scale);
        camera_changed(env, thiz);
    }
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeHandleStopScale)(JNIEnv *env, jobject thiz) {
    LOCK();
    state(env, thiz)->scale_distance = 0;
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeHandleRotateStart)(JNIEnv *env, jobject thiz, jfloat radians) {
    LOCK();
    map_t *m = state(env, thiz);
    m->rotate_start = radians;
    m->rotate_bearing = m->cam[3];
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeHandleRotate)(JNIEnv *env, jobject thiz, jfloat radians) {
    LOCK();
    map_t *m = state(env, thiz);
    m->cam[3] = norm_bearing(m->rotate_bearing + (radians - m->rotate_start) / DEG);
    camera_changed(env, thiz);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeStartTilt)(JNIEnv *env, jobject thiz, jfloat value) {
    LOCK();
    state(env, thiz)->tilt_last = value;
    UNLOCK();
}

/* Both tilt angles move by the change since the last value, within 0..90 degrees. */
JNIEXPORT void JNICALL NMV(nativeMoveTilt)(JNIEnv *env, jobject thiz, jfloat value) {
    LOCK();
    map_t *m = state(env, thiz);
    double delta = value - m->tilt_last;
    m->tilt_last = value;
    m->cam[4] = fmax(0, fmin(90, m->cam[4] + delta));
    m->cam[5] = fmax(0, fmin(90, m->cam[5] + delta));
    camera_changed(env, thiz);
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeHandleSingleTap)(JNIEnv *env, jobject thiz, jfloat x, jfloat y) {
    tap(env, thiz, x, y, "onSingleTap");
}

JNIEXPORT void JNICALL NMV(nativeHandleLongPressTap)(JNIEnv *env, jobject thiz, jfloat x, jfloat y) {
    tap(env, thiz, x, y, "onLongPress");
}

/* ---- level, bounds, projection ---- */

#define INT_GETTER(name, expr) \
    JNIEXPORT jint JNICALL NMV(name)(JNIEnv *env, jobject thiz) { \
        LOCK(); map_t *m = state(env, thiz); jint v = (expr); UNLOCK(); return v; }

INT_GETTER(getLevelNative, m->level)
INT_GETTER(nativeGetMinimumLevel, m->min_level)
INT_GETTER(nativeGetMaximumLevel, m->max_level)

JNIEXPORT void JNICALL NMV(setLevelNative)(JNIEnv *env, jobject thiz, jint level) {
    LOCK();
    clamp_level(state(env, thiz), level);
    UNLOCK();
}

JNIEXPORT jfloat JNICALL NMV(nativeMapFloorHeight)(JNIEnv *env, jobject thiz) {
    LOCK();
    jfloat h = (jfloat) state(env, thiz)->floor_height;
    UNLOCK();
    return h;
}

static jdoubleArray doubles(JNIEnv *env, const double *values, int n) {
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, a, 0, n, values);
    return a;
}

/* Centre and half extents of the map, display coordinates. */
JNIEXPORT jdoubleArray JNICALL NMV(nativeGetMapBoundsUTM)(JNIEnv *env, jobject thiz) {
    LOCK();
    double *b = state(env, thiz)->bounds;
    double v[4] = {(b[0] + b[2]) / 2, (b[1] + b[3]) / 2, (b[2] - b[0]) / 2, (b[3] - b[1]) / 2};
    UNLOCK();
    return doubles(env, v, 4);
}

/* Centre of the map, longitude and latitude. */
JNIEXPORT jdoubleArray JNICALL NMV(nativeGetMapCenter)(JNIEnv *env, jobject thiz) {
    LOCK();
    map_t *m = state(env, thiz);
    double v[3] = {(m->bounds[0] + m->bounds[2]) / 2, (m->bounds[1] + m->bounds[3]) / 2, 0};
    display_to_api(m, v);
    UNLOCK();
    return doubles(env, v, 2);
}

static void project(JNIEnv *env, jobject thiz, jdoubleArray points, jint count, int kind) {
    if (!points) return;
    int n = (*env)->GetArrayLength(env, points) / 3;
    if (count < n) n = count;
    double *p = (*env)->GetDoubleArrayElements(env, points, NULL);
    LOCK();
    map_t *m = state(env, thiz);
    for (int i = 0; i < n; i++) {
        if (kind == 0) to_screen(m, p + 3 * i);
        else if (kind == 1) api_to_display(m, p + 3 * i);
        else display_to_api(m, p + 3 * i);
    }
    UNLOCK();
    (*env)->ReleaseDoubleArrayElements(env, points, p, 0);
}

JNIEXPORT void JNICALL NMV(projectionPointsNative)(JNIEnv *env, jobject thiz, jdoubleArray points, jint count) {
    project(env, thiz, points, count, 0);
}

JNIEXPORT void JNICALL NMV(projectionApiToDisplayNative)(JNIEnv *env, jobject thiz, jdoubleArray points, jint count) {
    project(env, thiz, points, count, 1);
}

JNIEXPORT void JNICALL NMV(projectionDisplayToApiNative)(JNIEnv *env, jobject thiz, jdoubleArray points, jint count) {
    project(env, thiz, points, count, 2);
}

/* The floors table's name of the floor at that height in the label locale, else the given name. */
JNIEXPORT jstring JNICALL NMV(nativeGetLocalizedFloorName)(JNIEnv *env, jobject thiz, jfloat height, jstring name) {
    char found[256] = "";
    LOCK();
    map_t *m = state(env, thiz);
    sqlite3_stmt *st;
    if (m->db && m->floor_height > 0 && sqlite3_prepare_v2(m->db, "SELECT name FROM floors WHERE level = ? AND locale = ?",
            -1, &st, NULL) == SQLITE_OK) {
        sqlite3_bind_int(st, 1, (int) lround(height / m->floor_height));
        sqlite3_bind_text(st, 2, m->locale ? m->locale : "en", -1, SQLITE_TRANSIENT);
        if (sqlite3_step(st) == SQLITE_ROW) column_text(st, 0, found, sizeof(found));
        sqlite3_finalize(st);
    }
    UNLOCK();
    return found[0] ? (*env)->NewStringUTF(env, found) : name;
}

/* ---- features ---- */

static jlong add_line(JNIEnv *env, jobject thiz, const char *kind, jdoubleArray points, jint count, jstring json) {
    if (!points) return -1;
    int n = (*env)->GetArrayLength(env, points) / 3;
    if (count < n) n = count;
    double *p = (*env)->GetDoubleArrayElements(env, points, NULL);
    char *style = hdm_string(env, json);
    LOCK();
    jlong id = add_custom(state(env, thiz), kind, style, p, n, 0);
    UNLOCK();
    free(style);
    (*env)->ReleaseDoubleArrayElements(env, points, p, JNI_ABORT);
    return id;
}

JNIEXPORT jint JNICALL NMV(addRoutingLineNative)(JNIEnv *env, jobject thiz, jdoubleArray points, jint count, jstring json) {
    return (jint) add_line(env, thiz, "routing", points, count, json);
}

JNIEXPORT jint JNICALL NMV(addCustomLineNative)(JNIEnv *env, jobject thiz, jdoubleArray points, jint count, jstring json) {
    return (jint) add_line(env, thiz, "line", points, count, json);
}

/* Rings of x, y pairs at height zMin; the first ring is the outline that taps hit. */
JNIEXPORT jlong JNICALL NMV(nativeCreatePolygonFeature)(JNIEnv *env, jobject thiz, jint rings, jintArray counts, jdoubleArray xy,
        jstring extra, jfloat zmin, jfloat zmax) {
    if (!counts || !xy || rings < 1) return -1;
    int total = (*env)->GetArrayLength(env, xy) / 2, outer;
    (*env)->GetIntArrayRegion(env, counts, 0, 1, &outer);
    double *p = (*env)->GetDoubleArrayElements(env, xy, NULL);
    double *xyz = malloc((total + 1) * 3 * sizeof(double));
    for (int i = 0; i < total; i++) { xyz[3 * i] = p[2 * i]; xyz[3 * i + 1] = p[2 * i + 1]; xyz[3 * i + 2] = zmin; }
    (*env)->ReleaseDoubleArrayElements(env, xy, p, JNI_ABORT);
    char *style = hdm_string(env, extra);
    LOCK();
    jlong id = add_custom(state(env, thiz), "polygon", style, xyz, total, outer < total ? outer : total);
    UNLOCK();
    free(style);
    free(xyz);
    return id;
}

/* A GeoJSON file: each "coordinates" value becomes one feature (a point, a line, or a polygon
 * when nested three deep), styled by the nearest "type" before it. Coordinates are API ones. */
JNIEXPORT jlongArray JNICALL NMV(nativeAddFeaturesFrom)(JNIEnv *env, jobject thiz, jstring file) {
    char *path = hdm_string(env, file), *text = read_text(path);
    jlong ids[256];
    int n = 0;
    LOCK();
    map_t *m = state(env, thiz);
    for (char *p = text; p && n < 256 && (p = strstr(p, "\"coordinates\"")); ) {
        char style[64] = "", *t = NULL;
        for (char *s = p; s > text && !t; s--) if (!strncmp(s, "\"type\"", 6)) t = s;
        if (t) sscanf(t + 6, " : \"%63[^\"]\"", style);
        int depth = 0, max_depth = 0, dim = 0, count = 0, cap = 64;
        double *values = malloc(cap * sizeof(double));
        for (p += 13; *p && *p != '['; p++);
        for (; *p; p++) {
            if (*p == '[') { if (++depth > max_depth) max_depth = depth; }
            else if (*p == ']') { if (!dim) dim = count; if (--depth == 0) break; }
            else if (strchr("-0123456789", *p)) {
                if (count == cap) values = realloc(values, (cap *= 2) * sizeof(double));
                values[count++] = strtod(p, &p);
                p--;
            }
        }
        if (dim >= 2 && count >= dim) {
            int points = count / dim;
            double *xyz = malloc(points * 3 * sizeof(double));
            for (int i = 0; i < points; i++) {
                xyz[3 * i] = values[dim * i];
                xyz[3 * i + 1] = values[dim * i + 1];
                xyz[3 * i + 2] = dim > 2 ? values[dim * i + 2] : 0;
                api_to_display(m, xyz + 3 * i);
            }
            const char *kind = max_depth >= 3 ? "polygon" : (max_depth == 2 ? "line" : "point");
            ids[n++] = add_custom(m, kind, style, xyz, points, max_depth >= 3 ? points : 0);
            free(xyz);
        }
        free(values);
    }
    UNLOCK();
    free(path);
    free(text);
    jlongArray result = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, result, 0, n, ids);
    return result;
}

JNIEXPORT void JNICALL NMV(removeCustomObjectNative)(JNIEnv *env, jobject thiz, jlong id) {
    LOCK();
    map_t *m = state(env, thiz);
    for (custom_t **c = &m->customs; *c; c = &(*c)->next) {
        if ((*c)->id == id) {
            custom_t *gone = *c;
            *c = gone->next;
            free(gone->style); free(gone->xyz); free(gone);
            break;
        }
    }
    UNLOCK();
}

static void id_key(jlong id, char *key) {
    sprintf(key, "%lld", (long long) id);
}

static void put_param(JNIEnv *env, jobject map, jmethodID put, const char *k, const char *v) {
    jstring jk = (*env)->NewStringUTF(env, k), jv = (*env)->NewStringUTF(env, v);
    jobject old = (*env)->CallObjectMethod(env, map, put, jk, jv);
    (*env)->DeleteLocalRef(env, old);
    (*env)->DeleteLocalRef(env, jk);
    (*env)->DeleteLocalRef(env, jv);
}

/* An HDMFeature at the feature's centre (API coordinates), styled by its type, with its
 * properties, attributes and state as parameters; null for an unknown id. */
JNIEXPORT jobject JNICALL NMV(nativeGetFeatureWithId)(JNIEnv *env, jobject thiz, jlong id) {
    jclass feature_cls = (*env)->FindClass(env, "com/prisaza/dm/android/mapsdk/HDMFeature");
    jclass map_cls = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID feature_init = (*env)->GetMethodID(env, feature_cls, "<init>", "(DDDJLjava/lang/String;Ljava/util/HashMap;)V");
    jmethodID put = (*env)->GetMethodID(env, map_cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject params = (*env)->NewObject(env, map_cls, (*env)->GetMethodID(env, map_cls, "<init>", "()V"));
    LOCK();
    map_t *m = state(env, thiz);
    feature_t f;
    custom_t *c = NULL;
    double center[3], size;
    int level;
    char key[32], level_text[16];
    const char *style = NULL;
    id_key(id, key);
    if (map_feature(m, id, &f)) {
        style = f.type;
        sprintf(level_text, "%d", f.level);
        put_param(env, params, put, "name", f.name);
        put_param(env, params, put, "original_serial", f.serial);
        put_param(env, params, put, "level", level_text);
        if (hidden(m, f.serial)) put_param(env, params, put, "hidden", "true");
    } else if ((c = custom_feature(m, id))) {
        style = c->style;
        put_param(env, params, put, "kind", c->kind);
    }
    jobject feature = NULL;
    if (style && feature_place(m, id, center, &size, &level)) {
        display_to_api(m, center);
        if (table_find(&m->selected, key, "")) put_param(env, params, put, "selected", "true");
        if (table_find(&m->highlighted, key, "")) put_param(env, params, put, "highlighted", "true");
        for (int i = 0; i < m->attrs.count; i++) {
            if (!strcmp(m->attrs.items[i].key, key)) put_param(env, params, put, m->attrs.items[i].name, m->attrs.items[i].value);
        }
        jstring jstyle = (*env)->NewStringUTF(env, style);
        feature = (*env)->NewObject(env, feature_cls, feature_init, center[0], center[1], center[2], id, jstyle, params);
    }
    UNLOCK();
    return feature;
}

JNIEXPORT jdoubleArray JNICALL NMV(nativeGetFeatureCoordinateById)(JNIEnv *env, jobject thiz, jlong id) {
    double center[3] = {NAN, NAN, NAN}, size;
    int level;
    LOCK();
    map_t *m = state(env, thiz);
    if (feature_place(m, id, center, &size, &level)) display_to_api(m, center);
    UNLOCK();
    return doubles(env, center, 3);
}

/* Runs the caller's query on the query database; the first column of each row is an id. */
JNIEXPORT jlongArray JNICALL NMV(nativeGetFeatureIdsWithSql)(JNIEnv *env, jobject thiz, jstring query) {
    char *sql = hdm_string(env, query);
    jlong *ids = NULL;
    int n = 0;
    LOCK();
    map_t *m = state(env, thiz);
    sqlite3_stmt *st;
    if (m->db && sql && sqlite3_prepare_v2(m->db, sql, -1, &st, NULL) == SQLITE_OK) {
        while (sqlite3_step(st) == SQLITE_ROW) {
            ids = realloc(ids, (n + 1) * sizeof(jlong));
            ids[n++] = sqlite3_column_int64(st, 0);
        }
        sqlite3_finalize(st);
    }
    UNLOCK();
    free(sql);
    jlongArray result = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, result, 0, n, ids);
    free(ids);
    return result;
}

/* The id of the map feature with that original serial, or -1. */
JNIEXPORT jlong JNICALL NMV(nativeGetFeatureIdFromOriginalSerial)(JNIEnv *env, jobject thiz, jstring serial) {
    return id_of(env, thiz, serial);
}

static void mark(JNIEnv *env, jobject thiz, table_t *(*which)(map_t *), jlong id, int on) {
    char key[32];
    id_key(id, key);
    LOCK();
    table_t *t = which(state(env, thiz));
    if (on) table_put(t, key, "", "");
    else table_remove(t, key, "");
    UNLOCK();
}

static table_t *selected(map_t *m) { return &m->selected; }
static table_t *highlighted(map_t *m) { return &m->highlighted; }

JNIEXPORT void JNICALL NMV(selectFeatureNative)(JNIEnv *env, jobject thiz, jlong id) { mark(env, thiz, selected, id, 1); }
JNIEXPORT void JNICALL NMV(nativeDeselectFeature)(JNIEnv *env, jobject thiz, jlong id) { mark(env, thiz, selected, id, 0); }
JNIEXPORT void JNICALL NMV(nativeHighlightFeature)(JNIEnv *env, jobject thiz, jlong id) { mark(env, thiz, highlighted, id, 1); }
JNIEXPORT void JNICALL NMV(nativeUnHighlightFeature)(JNIEnv *env, jobject thiz, jlong id) { mark(env, thiz, highlighted, id, 0); }

/* Shown/hidden by original serial; hidden map features are not hit by taps. */
static void show(JNIEnv *env, jobject thiz, jstring serial, int visible) {
    char *s = hdm_string(env, serial);
    LOCK();
    map_t *m = state(env, thiz);
    if (visible) table_remove(&m->hidden, s, "");
    else table_put(&m->hidden, s, "", "");
    UNLOCK();
    free(s);
}

JNIEXPORT void JNICALL NMV(nativeShowFeature)(JNIEnv *env, jobject thiz, jstring serial, jboolean refresh) { show(env, thiz, serial, 1); }
JNIEXPORT void JNICALL NMV(nativeHideFeature)(JNIEnv *env, jobject thiz, jstring serial, jboolean refresh) { show(env, thiz, serial, 0); }

/* Attributes of a feature given by id, or by original serial (kept under the serial's id when the
 * map has it). A null value removes the attribute. */
static void attribute(JNIEnv *env, jobject thiz, jstring name, jstring value, jlong id, jstring serial, int remove) {
    char *n = hdm_string(env, name), *v = hdm_string(env, value), *s = hdm_string(env, serial), key[32];
    LOCK();
    map_t *m = state(env, thiz);
    if (s && (id = serial_to_id(m, s)) < 0) snprintf(key, sizeof(key), "%s", s);
    else id_key(id, key);
    if (remove) table_remove(&m->attrs, key, n);
    else table_put(&m->attrs, key, n, v);
    UNLOCK();
    free(n); free(v); free(s);
}

#define ATTR(suffix) NMV(nativeSetFeatureAttribute__Ljava_lang_String_2Ljava_lang_String_2##suffix)
#define REMOVE_ATTR(suffix) NMV(nativeRemoveFeatureAttribute__Ljava_lang_String_2##suffix)

JNIEXPORT void JNICALL ATTR(J)(JNIEnv *env, jobject thiz, jstring name, jstring data, jlong id) {
    attribute(env, thiz, name, data, id, NULL, 0);
}

JNIEXPORT void JNICALL ATTR(JZ)(JNIEnv *env, jobject thiz, jstring name, jstring data, jlong id, jboolean refresh) {
    attribute(env, thiz, name, data, id, NULL, 0);
}

JNIEXPORT void JNICALL ATTR(Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jstring name, jstring data, jstring serial) {
    attribute(env, thiz, name, data, 0, serial, 0);
}

JNIEXPORT void JNICALL ATTR(Ljava_lang_String_2Z)(JNIEnv *env, jobject thiz, jstring name, jstring data, jstring serial, jboolean refresh) {
    attribute(env, thiz, name, data, 0, serial, 0);
}

JNIEXPORT void JNICALL REMOVE_ATTR(J)(JNIEnv *env, jobject thiz, jstring name, jlong id) {
    attribute(env, thiz, name, NULL, id, NULL, 1);
}

JNIEXPORT void JNICALL REMOVE_ATTR(JZ)(JNIEnv *env, jobject thiz, jstring name, jlong id, jboolean refresh) {
    attribute(env, thiz, name, NULL, id, NULL, 1);
}

JNIEXPORT void JNICALL REMOVE_ATTR(Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jstring name, jstring serial) {
    attribute(env, thiz, name, NULL, 0, serial, 1);
}

JNIEXPORT void JNICALL REMOVE_ATTR(Ljava_lang_String_2Z)(JNIEnv *env, jobject thiz, jstring name, jstring serial, jboolean refresh) {
    attribute(env, thiz, name, NULL, 0, serial, 1);
}

/* Global attributes of the style, by name. */
static void global(JNIEnv *env, jobject thiz, jstring name, jstring value, int remove) {
    char *n = hdm_string(env, name), *v = hdm_string(env, value);
    LOCK();
    map_t *m = state(env, thiz);
    if (remove) table_remove(&m->globals, "", n);
    else table_put(&m->globals, "", n, v);
    UNLOCK();
    free(n); free(v);
}

JNIEXPORT void JNICALL NMV(nativeSetGlobalAttribute)(JNIEnv *env, jobject thiz, jstring name, jstring data, jboolean refresh) {
    global(env, thiz, name, data, 0);
}

JNIEXPORT void JNICALL NMV(nativeRemoveGlobalAttribute)(JNIEnv *env, jobject thiz, jstring name, jboolean refresh) {
    global(env, thiz, name, NULL, 1);
}

/* A property of a named style: (style name, property) -> value. */
JNIEXPORT void JNICALL NMV(nativeSetFeatureStyle)(JNIEnv *env, jobject thiz, jstring style_name, jstring attribute_name, jstring attribute_value, jboolean refresh) {
    char *k = hdm_string(env, style_name), *n = hdm_string(env, attribute_name), *v = hdm_string(env, attribute_value);
    LOCK();
    table_put(&state(env, thiz)->styles, k, n, v);
    UNLOCK();
    free(k); free(n); free(v);
}

static void set_text(JNIEnv *env, jobject thiz, jstring value, int which) {
    char *v = hdm_string(env, value);
    LOCK();
    map_t *m = state(env, thiz);
    char **field = which ? &m->locale : &m->style;
    free(*field);
    *field = v;
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeSetStyle__Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jstring name) {
    set_text(env, thiz, name, 0);
}

JNIEXPORT void JNICALL NMV(nativeSetStyle__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jstring name, jstring unused) {
    set_text(env, thiz, name, 0);
}

JNIEXPORT void JNICALL NMV(nativeUpdateStyle)(JNIEnv *env, jobject thiz) {
    /* the style file is only checked at load; nothing is drawn */
}

JNIEXPORT void JNICALL NMV(nativeSetMapLabelLocale)(JNIEnv *env, jobject thiz, jstring locale) {
    set_text(env, thiz, locale, 1);
}

/* ---- map states: camera, level and style ---- */

JNIEXPORT jlong JNICALL NMV(nativeSaveMapState)(JNIEnv *env, jobject thiz) {
    LOCK();
    map_t *m = state(env, thiz);
    saved_t *s = calloc(1, sizeof(saved_t));
    memcpy(s->cam, m->cam, sizeof(s->cam));
    s->level = m->level;
    s->style = m->style ? strdup(m->style) : NULL;
    s->id = next_saved++;
    s->next = saved_states;
    saved_states = s;
    UNLOCK();
    return s->id;
}

JNIEXPORT void JNICALL NMV(nativeLoadMapState)(JNIEnv *env, jobject thiz, jlong id) {
    LOCK();
    map_t *m = state(env, thiz);
    for (saved_t *s = saved_states; s; s = s->next) {
        if (s->id != id) continue;
        memcpy(m->cam, s->cam, sizeof(m->cam));
        clamp_level(m, s->level);
        free(m->style);
        m->style = s->style ? strdup(s->style) : NULL;
        camera_changed(env, thiz);
        break;
    }
    UNLOCK();
}

JNIEXPORT void JNICALL NMV(nativeEraseMapState)(JNIEnv *env, jobject thiz, jlong id) {
    LOCK();
    for (saved_t **s = &saved_states; *s; s = &(*s)->next) {
        if ((*s)->id == id) {
            saved_t *gone = *s;
            *s = gone->next;
            free(gone->style);
            free(gone);
            break;
        }
    }
    UNLOCK();
}
