-- Stand-in for Digikam's SQLite database (digikam4.db). Digikam, a desktop photo manager, is not
-- rebuilt: this is the plainest schema with just the tables and columns that ISynk reads and joins on.
CREATE TABLE AlbumRoots (id INTEGER PRIMARY KEY, label TEXT, type INTEGER, identifier TEXT, specificPath TEXT);
CREATE TABLE Albums (id INTEGER PRIMARY KEY, albumRoot INTEGER, relativePath TEXT);
CREATE TABLE Images (id INTEGER PRIMARY KEY, album INTEGER, name TEXT);
CREATE TABLE Tags (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE ImageTags (imageid INTEGER, tagid INTEGER);
