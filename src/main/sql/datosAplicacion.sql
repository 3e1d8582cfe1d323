-- datosAplicacion.db (DatabaseManager slot 0): the app's own state, restored from assets on first start.
-- download: one row per guide download (GuideDownload); guias: the downloaded guides (RouteItem, GuideMap,
-- GuideMapDownloader); users/favorites: the accounts (UserAccountHolder, UserAccount).
CREATE TABLE download (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    idUser INTEGER, idItem INTEGER, type INTEGER DEFAULT 0, priority INTEGER DEFAULT 0, created REAL,
    fromVersion INTEGER DEFAULT -1, toVersion INTEGER DEFAULT 0,
    downloadedData INTEGER DEFAULT 0, downloadedExtra INTEGER DEFAULT 0, downloadedPurchases INTEGER DEFAULT 0,
    retainedExtra INTEGER DEFAULT 0, canceled INTEGER DEFAULT 0, connection INTEGER DEFAULT 1,
    codDownload TEXT DEFAULT '', size INTEGER DEFAULT 0, extraSize INTEGER DEFAULT 0, purchasesSize INTEGER DEFAULT 0,
    purchases TEXT DEFAULT '', pendingPurchases TEXT DEFAULT '');
CREATE TABLE guias (
    id_guia INTEGER PRIMARY KEY, base TEXT DEFAULT '', map INTEGER DEFAULT -1, area TEXT DEFAULT '',
    retainedTiles INTEGER DEFAULT 0, dataVersion INTEGER DEFAULT 0, lastAccess REAL, removable INTEGER DEFAULT 1,
    card TEXT DEFAULT '', cardType INTEGER DEFAULT 0, openType INTEGER DEFAULT 0,
    -- the map view of the guide (GuideMap): type, zoom range, origin and zoom, profile flags
    tipo INTEGER DEFAULT 0, zMin REAL DEFAULT 0, zMax REAL DEFAULT 0, xOrig REAL DEFAULT 0, yOrig REAL DEFAULT 0,
    zOrig REAL DEFAULT 0, defaultPerfil INTEGER DEFAULT 0, showPerfil INTEGER DEFAULT 0);
CREATE TABLE users (
    idUser INTEGER PRIMARY KEY, login TEXT, pass TEXT, suscription TEXT DEFAULT '', purchases TEXT DEFAULT '',
    lastLogin REAL DEFAULT 0);
CREATE TABLE favorites (id_user INTEGER, id_guia INTEGER, PRIMARY KEY (id_user, id_guia));
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
-- the guest account the app starts with (PlistSettings invitadoLogin / invitadoPass)
INSERT INTO users (idUser, login, pass, suscription, purchases, lastLogin) VALUES (1, 'invitado', 'anonimo', '', '', 0);
