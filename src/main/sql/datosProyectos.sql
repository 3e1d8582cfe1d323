-- datosProyectos.db (DatabaseManager slot 1): the catalogue DataManager loads. One program (id 1) with one
-- area (id 10) holding two guides (Senda 1 and 2), in Spanish and English.
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('timestamp', '1700000000');
CREATE TABLE Languages_v2 (code TEXT PRIMARY KEY, onlyUI INTEGER DEFAULT 0);
INSERT INTO Languages_v2 VALUES ('es', 0), ('en', 0);
CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER, dataSize INTEGER, scale REAL,
    downloadable BOOL, external BOOL, [data] BLOB);

CREATE TABLE HeaderSenda (id_header INTEGER PRIMARY KEY, orden INTEGER);
INSERT INTO HeaderSenda VALUES (1, 1);
CREATE TABLE Senda (
    id_senda INTEGER PRIMARY KEY, id_header INTEGER, dataVersion INTEGER DEFAULT 1, compatibleVersion INTEGER DEFAULT 1,
    hasPreview INTEGER DEFAULT 0, status INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, defaultProgram INTEGER DEFAULT 0,
    titleES TEXT, titleEN TEXT, textES TEXT, textEN TEXT, descripES TEXT, descripEN TEXT,
    areaTextES TEXT, areaTextEN TEXT, id_areaText INTEGER DEFAULT 0,
    valoracion REAL DEFAULT 0, dificultad INTEGER DEFAULT 0, recorridoKm REAL DEFAULT 0, recorridoMin INTEGER DEFAULT 0,
    cotaMinima REAL DEFAULT 0, cotaMaxima REAL DEFAULT 0, pendiente REAL DEFAULT 0,
    pois_count INTEGER DEFAULT 0, text_count INTEGER DEFAULT 0, audio_count INTEGER DEFAULT 0,
    pano_count INTEGER DEFAULT 0, image_count INTEGER DEFAULT 0,
    imagen_res INTEGER DEFAULT 0, perfil_res INTEGER DEFAULT 0, esconderSiCaduca INTEGER DEFAULT 0,
    extraData INTEGER DEFAULT 0, extraDataType INTEGER DEFAULT 0, showInfo INTEGER DEFAULT 0, showPerfil INTEGER DEFAULT 0,
    preview TEXT DEFAULT '', classThumb TEXT DEFAULT '');
INSERT INTO Senda (id_senda, id_header, dataVersion, titleES, titleEN, textES, textEN, descripES, descripEN,
    recorridoKm, recorridoMin, pois_count, pano_count, image_count)
VALUES (1, 1, 1, 'Casco antiguo', 'Old town', 'Paseo por el casco antiguo', 'A walk through the old town',
        'Iglesias, plazas y patios.', 'Churches, squares and courtyards.', 2.4, 90, 4, 1, 2),
       (2, 1, 1, 'Ribera del río', 'Riverside', 'Paseo junto al río', 'A walk along the river',
        'Puentes y muelles.', 'Bridges and quays.', 3.1, 75, 2, 0, 0);
-- both guides have content to download (the user's subscriptions decide who may)
UPDATE Senda SET extraData = 1;
CREATE TABLE Senda_Preview (id_senda INTEGER PRIMARY KEY);
INSERT INTO Senda_Preview VALUES (1), (2);
CREATE TABLE Senda_Images (id_senda INTEGER, orden INTEGER, image_res INTEGER);

CREATE TABLE Area (
    id_area INTEGER PRIMARY KEY, codArea TEXT DEFAULT '', esconderSiCaduca INTEGER DEFAULT 0,
    textES TEXT, textEN TEXT, textShortES TEXT, textShortEN TEXT, titleES TEXT, titleEN TEXT,
    icnES_res INTEGER DEFAULT 0, icnEN_res INTEGER DEFAULT 0, btnES_res INTEGER DEFAULT 0, btnEN_res INTEGER DEFAULT 0);
INSERT INTO Area (id_area, codArea, textES, textEN, textShortES, textShortEN, titleES, titleEN)
VALUES (10, 'centro', 'Rutas por el centro', 'Routes in the centre', 'Centro', 'Centre', 'Centro', 'Centre'),
       (11, 'rio', 'Rutas junto al río', 'Routes by the river', 'Río', 'River', 'Río', 'River');
CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER, PRIMARY KEY (id_area, id_senda));
INSERT INTO Area_Senda VALUES (10, 1, 1), (10, 2, 2), (11, 2, 1);

CREATE TABLE Program (
    id_program INTEGER PRIMARY KEY, id_parent INTEGER DEFAULT 0, orden INTEGER DEFAULT 0,
    textES TEXT, textEN TEXT, textShortES TEXT, textShortEN TEXT, class TEXT DEFAULT '', classHead TEXT DEFAULT '',
    color INTEGER DEFAULT 0, textColor INTEGER DEFAULT 0, inLinks INTEGER DEFAULT 0,
    icon_res INTEGER DEFAULT 0, back_res INTEGER DEFAULT 0, backOn_res INTEGER DEFAULT 0);
INSERT INTO Program (id_program, id_parent, orden, textES, textEN, textShortES, textShortEN, color, textColor)
VALUES (1, 0, 1, 'Sevilla a pie', 'Seville on foot', 'A pie|Sevilla a pie', 'On foot|Seville on foot', -16744320, -1);
CREATE TABLE Program_Area (id_program INTEGER, id_area INTEGER, orden INTEGER, PRIMARY KEY (id_program, id_area));
INSERT INTO Program_Area VALUES (1, 10, 1), (1, 11, 2);

CREATE TABLE links (
    id_link INTEGER PRIMARY KEY, groupId TEXT, orden INTEGER, textES TEXT, textEN TEXT,
    imageES_res INTEGER DEFAULT 0, imageEN_res INTEGER DEFAULT 0, action TEXT);
INSERT INTO links (id_link, groupId, orden, textES, textEN, action)
VALUES (1, 'main', 1, 'Web', 'Web', 'https://www.example.org/');

CREATE TABLE paquetes (
    paqueteId TEXT PRIMARY KEY, productId TEXT, suscriptions TEXT DEFAULT '',
    titleES TEXT, titleEN TEXT, shortTextES TEXT, shortTextEN TEXT, largeTextES TEXT, largeTextEN TEXT,
    smallImage_res INTEGER DEFAULT 0, image_res INTEGER DEFAULT 0);
