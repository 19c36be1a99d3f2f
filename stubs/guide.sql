-- The sample guide's page table; server.py builds db.sqlite from it.
CREATE TABLE page (_id INTEGER PRIMARY KEY, title TEXT, alttitle TEXT, filename TEXT, lat REAL, lon REAL);
INSERT INTO page VALUES (1, 'North America', '', 'North_America', 999, 999);
INSERT INTO page VALUES (2, 'New York City', 'Big Apple', 'New_York_City', 40.7128, -74.006);
INSERT INTO page VALUES (3, 'Toronto', '', 'Toronto', 43.6532, -79.3832);
INSERT INTO page VALUES (4, 'Mexico City', 'Ciudad de Mexico', 'Mexico_City', 19.4326, -99.1332);
