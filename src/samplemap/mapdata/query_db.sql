-- Query database of the sample map package, built into mapdata/query_db.sqlite3 by the build
-- (sqlite3). Read by the engine stand-in (stubs/native): display coordinates are metres east (x)
-- and north (y) of the origin; a level or floor is a storey index.
-- A two-storey hall: a corridor on each floor, joined by stairs in the west and a lift in the east.
CREATE TABLE map_info (key TEXT PRIMARY KEY, value REAL);
INSERT INTO map_info VALUES ('origin_lon', 13.4), ('origin_lat', 52.5), ('floor_height', 5);

CREATE TABLE floors (level INTEGER, locale TEXT, name TEXT);
INSERT INTO floors VALUES (0, 'en', 'Ground floor'), (0, 'de', 'Erdgeschoss'),
    (1, 'en', 'First floor'), (1, 'de', 'Obergeschoss');

-- Map features: a box (x0, y0)-(x1, y1) on a level.
CREATE TABLE features (id INTEGER PRIMARY KEY, original_serial TEXT UNIQUE, name TEXT, type TEXT,
    level INTEGER, x0 REAL, y0 REAL, x1 REAL, y1 REAL);
INSERT INTO features VALUES
    (1, 'R001', 'Hall A', 'room', 0, 0, 0, 20, 10),
    (2, 'R002', 'Hall B', 'room', 0, 40, 20, 60, 30),
    (3, 'C001', 'Foyer', 'corridor', 0, 0, 10, 60, 20),
    (4, 'S001', 'Stairs', 'stairs', 0, 12, 12, 18, 18),
    (5, 'L001', 'Lift', 'lift', 0, 42, 12, 48, 18),
    (11, 'R101', 'Room C', 'room', 1, 20, 20, 40, 30),
    (12, 'R102', 'Room D', 'room', 1, 45, 0, 60, 10),
    (13, 'C101', 'Gallery', 'corridor', 1, 0, 10, 60, 20),
    (14, 'R103', 'Store', 'room', 1, 55, 25, 60, 30);

-- Routing graph: nodes on floors; undirected edges with a weight and a type
-- (0 walk, 1 stairs, 2 lift, as Router.Edge). The store's node has no way in.
CREATE TABLE nodes (id INTEGER PRIMARY KEY, x REAL, y REAL, floor INTEGER);
INSERT INTO nodes VALUES
    (1, 5, 15, 0), (2, 15, 15, 0), (3, 30, 15, 0), (4, 45, 15, 0), (5, 55, 15, 0),
    (6, 5, 5, 0), (7, 55, 25, 0),
    (11, 5, 15, 1), (12, 15, 15, 1), (13, 30, 15, 1), (14, 45, 15, 1), (15, 55, 15, 1),
    (16, 30, 25, 1), (17, 55, 5, 1), (18, 58, 28, 1);
CREATE TABLE edges (node_a INTEGER, node_b INTEGER, weight REAL, type INTEGER);
INSERT INTO edges VALUES
    (6, 1, 10, 0), (1, 2, 10, 0), (2, 3, 15, 0), (3, 4, 15, 0), (4, 5, 10, 0), (5, 7, 10, 0),
    (11, 12, 10, 0), (12, 13, 15, 0), (13, 14, 15, 0), (14, 15, 10, 0), (13, 16, 10, 0),
    (15, 17, 10, 0),
    (2, 12, 8, 1),
    (4, 14, 12, 2);
