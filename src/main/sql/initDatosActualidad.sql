-- initDatosActualidad.db (DatabaseManager slot 4): the news slides ("Fondo") the intro shows before the
-- server sends its own. Dates are seconds since 1970; isGMT = 1 keeps them as read. Each slide's image is
-- the asset initdatosactualidad_res/f_<id_fondo> (JgDatabase reads db4's resources from the assets).
CREATE TABLE Fondo (
    id_fondo INTEGER PRIMARY KEY, inicio REAL, fin REAL, isGMT INTEGER DEFAULT 1, prioridad INTEGER DEFAULT 0,
    textES TEXT, textEN TEXT, catES TEXT, catEN TEXT, urlES TEXT DEFAULT '', urlEN TEXT DEFAULT '',
    infoES TEXT DEFAULT '', infoEN TEXT DEFAULT '', btnES TEXT DEFAULT '', btnEN TEXT DEFAULT '',
    style INTEGER DEFAULT 0, bannerTypeES TEXT DEFAULT '', bannerTypeEN TEXT DEFAULT '',
    image INTEGER DEFAULT 0, imageBtnES INTEGER DEFAULT 0, imageBtnEN INTEGER DEFAULT 0,
    imageBtnOnES INTEGER DEFAULT 0, imageBtnOnEN INTEGER DEFAULT 0);
-- The first slide carries a link (its web address and the title of its link card).
INSERT INTO Fondo (id_fondo, inicio, fin, isGMT, prioridad, textES, textEN, catES, catEN, image, urlES, urlEN, infoES, infoEN)
VALUES (1, 0, 4102444800, 1, 2, 'La Giralda', 'The Giralda', 'Monumentos', 'Monuments', 1,
        'https://example.org/giralda', 'https://example.org/giralda', 'Visita la Giralda', 'Visit the Giralda'),
       (2, 0, 4102444800, 1, 1, 'El río Guadalquivir', 'The Guadalquivir river', 'Paseos', 'Walks', 2, '', '', '', '');
