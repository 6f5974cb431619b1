-- The event's database, as the event server hands it out (the app builds SQLite from this text).
CREATE TABLE events (name TEXT NOT NULL);
CREATE TABLE modals (id INTEGER PRIMARY KEY, trigger TEXT NOT NULL, title TEXT NOT NULL, body TEXT NOT NULL);
CREATE TABLE theme_files (name TEXT PRIMARY KEY, path TEXT NOT NULL);
INSERT INTO events (name) VALUES ('Azimov Expo');
INSERT INTO modals (id, trigger, title, body) VALUES (1, 'startup', 'Welcome to Azimov Expo', 'Find talks, halls and people with the indoor map.');
INSERT INTO theme_files (name, path) VALUES ('interstitial', '/interstitial.png');
