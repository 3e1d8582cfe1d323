-- Sample guide 2 ("Ribera del río") for the content server stand-in: a guide without a map (map -1).
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('idGuia', '2'), ('dataVersion', '1'), ('map', '-1'), ('area', '');
CREATE TABLE resources (id_resource INTEGER PRIMARY KEY, type INTEGER, dataSize INTEGER, scale REAL DEFAULT 1, downloable INTEGER DEFAULT 0, data BLOB);
INSERT INTO resources VALUES (100, 0, 88, 1, 0, X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F49444154789C6310A9584015C4306AD0A841A3068D1A346AD0A841036F10001723A31FBB1920D60000000049454E44AE426082');
CREATE TABLE languages (id_lang INTEGER PRIMARY KEY, code TEXT, suffix TEXT, localizable_res INTEGER DEFAULT 0);
INSERT INTO languages VALUES (1, 'es', 'es', 0);
CREATE TABLE iconos (id INTEGER PRIMARY KEY, image_res INTEGER, width INTEGER, height INTEGER, gl INTEGER DEFAULT 0, offsetX REAL DEFAULT 0, offsetY REAL DEFAULT 0, rotate INTEGER DEFAULT 0);
INSERT INTO iconos VALUES (1, 100, 24, 24, 0, 0, 0, 0);
CREATE TABLE pois (id TEXT PRIMARY KEY, icono INTEGER, icono_ref TEXT, ficha INTEGER, grupo INTEGER, xp REAL, yp REAL, origX REAL, origY REAL, hidden INTEGER DEFAULT 0, keys TEXT DEFAULT '',
    descripES TEXT, descripEN TEXT);
INSERT INTO pois VALUES ('1', 1, '1', 1, 1, -667505.1, 4492543.3, -667505.1, 4492543.3, 0, 'torre del oro', 'Torre del Oro', 'Torre del Oro');
INSERT INTO pois VALUES ('2', 1, '1', 2, 1, -668206.4, 4493131.7, -668206.4, 4493131.7, 0, 'puente de triana', 'Puente de Triana', 'Triana Bridge');
-- the cards have guide 1's columns: title and page (a pois_metadata row) per language, position, icon, media
CREATE TABLE pois_fichas (id INTEGER PRIMARY KEY, ficha TEXT, imageCount INTEGER DEFAULT 0, pano TEXT DEFAULT '', icono INTEGER, latitud REAL, longitud REAL, altura REAL DEFAULT 0,
    imagenes TEXT DEFAULT '', videos TEXT DEFAULT '', useLocation INTEGER DEFAULT 1, panoCount INTEGER DEFAULT 0, audioES_res INTEGER DEFAULT 0, audioEN_res INTEGER DEFAULT 0,
    tituloES TEXT, tituloEN TEXT, metadataES TEXT, metadataEN TEXT);
INSERT INTO pois_fichas VALUES (1, 'Torre del Oro', 0, '', 1, 37.3824, -5.9963, 10, '', '', 1, 0, 0, 0, 'Torre del Oro', 'Torre del Oro', '1', '1'),
    (2, 'Puente de Triana', 0, '', 1, 37.3866, -6.0026, 10, '', '', 1, 0, 0, 0, 'Puente de Triana', 'Triana Bridge', '2', '2');
CREATE TABLE pois_metadata (id INTEGER PRIMARY KEY, head_res INTEGER DEFAULT 0, html_res INTEGER, emptyHead INTEGER DEFAULT 0);
INSERT INTO pois_metadata VALUES (1, 0, 201, 1), (2, 0, 202, 1);
INSERT INTO resources VALUES (201, 5, 73, 1, 0, X'3C68746D6C3E3C626F64793E3C68313E546F7272652064656C204F726F3C2F68313E3C703E4669636861206465206C61206775C3AD612E3C2F703E3C2F626F64793E3C2F68746D6C3E');
INSERT INTO resources VALUES (202, 5, 76, 1, 0, X'3C68746D6C3E3C626F64793E3C68313E5075656E746520646520547269616E613C2F68313E3C703E4669636861206465206C61206775C3AD612E3C2F703E3C2F626F64793E3C2F68746D6C3E');
