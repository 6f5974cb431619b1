/*
 * Stand-in for the map engine library libhdmmapcore (not the real engine): the routing natives of
 * com.prisaza.dm.android.routing.Router. The routing is real: Init_Native loads the routing graph
 * from the map's query database (SQLite, schema in the sample map's query_db.sql):
 *   nodes(id, x, y, floor)             x, y in display metres, floor an index
 *   edges(node_a, node_b, weight, type) undirected; type as Router.Edge (0 walk, 1 stair, 2 lift)
 * Paths are shortest by edge weight (Dijkstra) between the graph nodes nearest the given points,
 * where nearness counts a floor as Router.FLOOR_HEIGHT metres. A path's points are graph nodes, and
 * edge i joins point i and point i+1.
 * Result codes: 0 done; -1 no graph loaded (or an empty one); -2 no path (the lists stay empty, or
 * for a tour hold the legs found before it); -3 a null argument.
 */
#include <float.h>
#include <stdlib.h>
#include "hdm.h"

#define ROUTE_OK 0
#define ROUTE_NO_GRAPH (-1)
#define ROUTE_NO_PATH (-2)
#define ROUTE_BAD_ARGS (-3)

typedef struct { sqlite3_int64 id; double x, y; int floor; } node_t;
typedef struct { int a, b; double weight; int type; } edge_t;

static node_t *nodes;
static int node_count;
static edge_t *edges;
static int edge_count;
static int *adj_start, *adj_edge; /* edges of node i: adj_edge[adj_start[i] .. adj_start[i + 1]) */

static void free_graph(void) {
    free(nodes); free(edges); free(adj_start); free(adj_edge);
    nodes = NULL; edges = NULL; adj_start = NULL; adj_edge = NULL;
    node_count = edge_count = 0;
}

static int node_index(sqlite3_int64 id) { /* nodes are sorted by id */
    int lo = 0, hi = node_count - 1;
    while (lo <= hi) {
        int mid = (lo + hi) / 2;
        if (nodes[mid].id == id) return mid;
        if (nodes[mid].id < id) lo = mid + 1; else hi = mid - 1;
    }
    return -1;
}

static int load_graph(sqlite3 *db) {
    sqlite3_stmt *st;
    int cap = 0;
    if (sqlite3_prepare_v2(db, "SELECT id, x, y, floor FROM nodes ORDER BY id", -1, &st, NULL) != SQLITE_OK) return 0;
    while (sqlite3_step(st) == SQLITE_ROW) {
        if (node_count == cap) nodes = realloc(nodes, (cap = cap * 2 + 16) * sizeof(node_t));
        node_t *n = &nodes[node_count++];
        n->id = sqlite3_column_int64(st, 0);
        n->x = sqlite3_column_double(st, 1);
        n->y = sqlite3_column_double(st, 2);
        n->floor = sqlite3_column_int(st, 3);
    }
    sqlite3_finalize(st);
    if (sqlite3_prepare_v2(db, "SELECT node_a, node_b, weight, type FROM edges", -1, &st, NULL) != SQLITE_OK) return 0;
    cap = 0;
    while (sqlite3_step(st) == SQLITE_ROW) {
        int a = node_index(sqlite3_column_int64(st, 0)), b = node_index(sqlite3_column_int64(st, 1));
        if (a < 0 || b < 0) continue; /* an edge to no node joins nothing */
        if (edge_count == cap) edges = realloc(edges, (cap = cap * 2 + 16) * sizeof(edge_t));
        edge_t *e = &edges[edge_count++];
        e->a = a;
        e->b = b;
        e->weight = sqlite3_column_double(st, 2);
        e->type = sqlite3_column_int(st, 3);
    }
    sqlite3_finalize(st);
    adj_start = calloc(node_count + 1, sizeof(int));
    adj_edge = malloc((2 * edge_count + 1) * sizeof(int));
    for (int i = 0; i < edge_count; i++) { adj_start[edges[i].a + 1]++; adj_start[edges[i].b + 1]++; }
    for (int i = 0; i < node_count; i++) adj_start[i + 1] += adj_start[i];
    int *fill = malloc((node_count + 1) * sizeof(int));
    for (int i = 0; i < node_count; i++) fill[i] = adj_start[i];
    for (int i = 0; i < edge_count; i++) { adj_edge[fill[edges[i].a]++] = i; adj_edge[fill[edges[i].b]++] = i; }
    free(fill);
    return 1;
}

/* Dijkstra from src over the whole graph: dist (DBL_MAX when unreachable) and the edge that
 * reached each node (-1 for src and unreached nodes). */
typedef struct { double d; int n; } heap_item;

static void shortest_paths(int src, double *dist, int *via) {
    heap_item *heap = malloc((2 * edge_count + 2) * sizeof(heap_item));
    int size = 0;
    for (int i = 0; i < node_count; i++) { dist[i] = DBL_MAX; via[i] = -1; }
    dist[src] = 0;
    heap[size++] = (heap_item) {0, src};
    while (size > 0) {
        heap_item top = heap[0];
        heap[0] = heap[--size];
        for (int i = 0;;) { /* sift down */
            int l = 2 * i + 1, r = l + 1, m = i;
            if (l < size && heap[l].d < heap[m].d) m = l;
            if (r < size && heap[r].d < heap[m].d) m = r;
            if (m == i) break;
            heap_item t = heap[i]; heap[i] = heap[m]; heap[m] = t; i = m;
        }
        if (top.d > dist[top.n]) continue;
        for (int k = adj_start[top.n]; k < adj_start[top.n + 1]; k++) {
            edge_t *e = &edges[adj_edge[k]];
            int other = e->a == top.n ? e->b : e->a;
            double d = top.d + e->weight;
            if (d < dist[other]) {
                dist[other] = d;
                via[other] = adj_edge[k];
                int i = size++; /* sift up */
                heap[i] = (heap_item) {d, other};
                while (i > 0 && heap[(i - 1) / 2].d > heap[i].d) {
                    heap_item t = heap[i]; heap[i] = heap[(i - 1) / 2]; heap[(i - 1) / 2] = t; i = (i - 1) / 2;
                }
            }
        }
    }
    free(heap);
}

/* Java side: Router.Point / Router.Edge objects and List.add. */
typedef struct {
    JNIEnv *env;
    jclass point_cls, edge_cls;
    jmethodID point_init, edge_init, list_add;
    jfieldID px, py, pfloor;
    float floor_height;
} java_t;

static void java_init(JNIEnv *env, jclass router, java_t *j) {
    j->env = env;
    j->point_cls = (*env)->FindClass(env, "com/prisaza/dm/android/routing/Router$Point");
    j->edge_cls = (*env)->FindClass(env, "com/prisaza/dm/android/routing/Router$Edge");
    j->point_init = (*env)->GetMethodID(env, j->point_cls, "<init>", "(DDI)V");
    j->edge_init = (*env)->GetMethodID(env, j->edge_cls, "<init>", "(DI)V");
    j->px = (*env)->GetFieldID(env, j->point_cls, "_x", "D");
    j->py = (*env)->GetFieldID(env, j->point_cls, "_y", "D");
    j->pfloor = (*env)->GetFieldID(env, j->point_cls, "_floor", "I");
    jclass list = (*env)->FindClass(env, "java/util/List");
    j->list_add = (*env)->GetMethodID(env, list, "add", "(Ljava/lang/Object;)Z");
    j->floor_height = (*env)->GetStaticFloatField(env, router, (*env)->GetStaticFieldID(env, router, "FLOOR_HEIGHT", "F"));
}

static void add_to(java_t *j, jobject list, jobject item) {
    (*j->env)->CallBooleanMethod(j->env, list, j->list_add, item);
    (*j->env)->DeleteLocalRef(j->env, item);
}

static void add_point(java_t *j, jobject list, int n) {
    if (list) add_to(j, list, (*j->env)->NewObject(j->env, j->point_cls, j->point_init, nodes[n].x, nodes[n].y, nodes[n].floor));
}

static void add_edge(java_t *j, jobject list, int e) {
    if (list) add_to(j, list, (*j->env)->NewObject(j->env, j->edge_cls, j->edge_init, edges[e].weight, edges[e].type));
}

static int nearest_node(java_t *j, jobject p) {
    double x = (*j->env)->GetDoubleField(j->env, p, j->px), y = (*j->env)->GetDoubleField(j->env, p, j->py);
    int floor = (*j->env)->GetIntField(j->env, p, j->pfloor);
    int best = -1;
    double best_d = DBL_MAX;
    for (int i = 0; i < node_count; i++) {
        double dz = (nodes[i].floor - floor) * (double) j->floor_height;
        double d = (nodes[i].x - x) * (nodes[i].x - x) + (nodes[i].y - y) * (nodes[i].y - y) + dz * dz;
        if (d < best_d) { best_d = d; best = i; }
    }
    return best;
}

/* Adds the path src..dst found by shortest_paths (src itself when with_src) and its edges. */
static void add_path(java_t *j, int dst, const int *via, int with_src, jobject points, jobject edge_list) {
    int count = 0;
    for (int n = dst; via[n] >= 0; n = edges[via[n]].a == n ? edges[via[n]].b : edges[via[n]].a) count++;
    int *chain = malloc((count + 1) * sizeof(int)); /* nodes dst..src */
    int n = dst;
    for (int i = 0; i <= count; i++) {
        chain[i] = n;
        if (i < count) n = edges[via[n]].a == n ? edges[via[n]].b : edges[via[n]].a;
    }
    for (int i = count - (with_src ? 0 : 1); i >= 0; i--) add_point(j, points, chain[i]);
    for (int i = count - 1; i >= 0; i--) add_edge(j, edge_list, via[chain[i]]);
    free(chain);
}

JNIEXPORT jint JNICALL Java_com_prisaza_dm_android_routing_Router_Init_1Native(JNIEnv *env, jclass cls, jstring map_data, jstring caches) {
    char *path = hdm_string(env, map_data);
    LOCK();
    free_graph();
    sqlite3 *db = hdm_open_db(path);
    int ok = db != NULL && load_graph(db);
    sqlite3_close(db);
    if (!ok) free_graph();
    int ret = ok && node_count > 0 ? ROUTE_OK : ROUTE_NO_GRAPH;
    UNLOCK();
    free(path);
    return ret;
}

static jint find_path(JNIEnv *env, jclass cls, jobject p1, jobject p2, jobject points, jobject edge_list) {
    if (p1 == NULL || p2 == NULL || points == NULL) return ROUTE_BAD_ARGS;
    java_t j;
    java_init(env, cls, &j);
    LOCK();
    int ret = ROUTE_NO_GRAPH;
    if (node_count > 0) {
        int src = nearest_node(&j, p1), dst = nearest_node(&j, p2);
        double *dist = malloc(node_count * sizeof(double));
        int *via = malloc(node_count * sizeof(int));
        shortest_paths(src, dist, via);
        ret = ROUTE_NO_PATH;
        if (dist[dst] < DBL_MAX) {
            add_path(&j, dst, via, 1, points, edge_list);
            ret = ROUTE_OK;
        }
        free(dist);
        free(via);
    }
    UNLOCK();
    return ret;
}

JNIEXPORT jint JNICALL Java_com_prisaza_dm_android_routing_Router_FindPath_1Native1(JNIEnv *env, jclass cls, jobject p1, jobject p2, jobject path) {
    return find_path(env, cls, p1, p2, path, NULL);
}

JNIEXPORT jint JNICALL Java_com_prisaza_dm_android_routing_Router_FindPath_1Native2(JNIEnv *env, jclass cls, jobject p1, jobject p2, jobject path, jobject edge_list) {
    return find_path(env, cls, p1, p2, path, edge_list);
}

/* Every edge of the graph as its two end points, one pair after another; gives the edge count. */
JNIEXPORT jint JNICALL Java_com_prisaza_dm_android_routing_Router_GetAllEdges_1Native(JNIEnv *env, jclass cls, jobject path) {
    if (path == NULL) return ROUTE_BAD_ARGS;
    java_t j;
    java_init(env, cls, &j);
    LOCK();
    int ret = node_count > 0 ? edge_count : ROUTE_NO_GRAPH;
    for (int i = 0; i < edge_count; i++) {
        add_point(&j, path, edges[i].a);
        add_point(&j, path, edges[i].b);
    }
    UNLOCK();
    return ret;
}

/* Greedy tour: from the node nearest src, each next stop is the not yet visited point whose
 * node is nearest by path length. visitingOrder gets the stops as indices into pointsToVisit;
 * the legs are joined into one path (and edge list). Unreachable points are left out (-2). */
static jint greedy_tour(JNIEnv *env, jclass cls, jobject src, jobject to_visit, jobject order, jobject points, jobject edge_list) {
    if (src == NULL || to_visit == NULL || order == NULL || points == NULL) return ROUTE_BAD_ARGS;
    java_t j;
    java_init(env, cls, &j);
    jclass list_cls = (*env)->FindClass(env, "java/util/List");
    jmethodID size_m = (*env)->GetMethodID(env, list_cls, "size", "()I");
    jmethodID get_m = (*env)->GetMethodID(env, list_cls, "get", "(I)Ljava/lang/Object;");
    jclass int_cls = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID value_of = (*env)->GetStaticMethodID(env, int_cls, "valueOf", "(I)Ljava/lang/Integer;");
    int count = (*env)->CallIntMethod(env, to_visit, size_m);
    LOCK();
    if (node_count == 0) { UNLOCK(); return ROUTE_NO_GRAPH; }
    int *target = malloc((count + 1) * sizeof(int));
    char *visited = calloc(count + 1, 1);
    for (int i = 0; i < count; i++) {
        jobject p = (*env)->CallObjectMethod(env, to_visit, get_m, i);
        target[i] = p ? nearest_node(&j, p) : -1;
        visited[i] = p == NULL;
        (*env)->DeleteLocalRef(env, p);
    }
    double *dist = malloc(node_count * sizeof(double));
    int *via = malloc(node_count * sizeof(int));
    int cur = nearest_node(&j, src), ret = ROUTE_OK;
    add_point(&j, points, cur);
    for (;;) {
        shortest_paths(cur, dist, via);
        int next = -1;
        for (int i = 0; i < count; i++) {
            if (!visited[i] && dist[target[i]] < DBL_MAX && (next < 0 || dist[target[i]] < dist[target[next]])) next = i;
        }
        if (next < 0) break;
        visited[next] = 1;
        add_to(&j, order, (*env)->CallStaticObjectMethod(env, int_cls, value_of, next));
        add_path(&j, target[next], via, 0, points, edge_list);
        cur = target[next];
    }
    for (int i = 0; i < count; i++) if (!visited[i]) ret = ROUTE_NO_PATH;
    UNLOCK();
    free(dist); free(via); free(target); free(visited);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_prisaza_dm_android_routing_Router_FindGreedyTSPPath_1Native(JNIEnv *env, jclass cls,
        jobject src, jobject to_visit, jobject order, jobject path) {
    return greedy_tour(env, cls, src, to_visit, order, path, NULL);
}

JNIEXPORT jint JNICALL Java_com_prisaza_dm_android_routing_Router_FindGreedyTSPPath_1Native2(JNIEnv *env, jclass cls,
        jobject src, jobject to_visit, jobject order, jobject path, jobject edge_list) {
    return greedy_tour(env, cls, src, to_visit, order, path, edge_list);
}
