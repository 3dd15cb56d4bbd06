-- The dictionary database shipped as assets/database.db (the build runs
-- `sqlite3 database.db < database.sql` and gzips the result).
--
-- Word lists: ii_lang 0 = Russian headwords with English translations (first language),
--             ii_lang 1 = English headwords with Russian translations (second language).
-- Search form (ii_col_text_1 and search_items.i_title): the title as
-- Helper.generateSearchTitle makes it; every title here is one lower-case word without
-- "ё", hyphens or punctuation, so the form equals the title, except that R.bool.normalize_text
-- drops combining marks: "й" becomes "и" (большой is searched as большои).
-- Bodies are plain Lingvo-DSL text stored as BLOB (R.bool.compressor_support false).
-- Dates are seconds since 1970.

PRAGMA user_version = 0;

BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- ---------------------------------------------------------------------------------------------
-- Dictionary tables
-- ---------------------------------------------------------------------------------------------

-- The flag columns are kept in step by the triggers below:
-- ii_fav 1 when the item has a favorite row, ii_bm the number of its bookmark links,
-- ii_bm_color the color of the bookmark of its newest link (highest bi_id), ii_note 1 when it
-- has a note, ii_edited 1 when it has an edit row; ii_added 1 for words the user added.
CREATE TABLE items_info (
    ii_i_id INTEGER PRIMARY KEY,
    ii_i_title TEXT,
    ii_fav INTEGER DEFAULT 0,
    ii_bm INTEGER DEFAULT 0,
    ii_bm_color INTEGER DEFAULT 0,
    ii_note INTEGER DEFAULT 0,
    ii_edited INTEGER DEFAULT 0,
    ii_added INTEGER DEFAULT 0,
    ii_lang INTEGER DEFAULT 0,
    ii_col_text_1 TEXT,          -- search title
    ii_col_int_2 INTEGER,        -- category id (c_id), NULL for none
    ii_col_int_3 INTEGER,
    ii_col_int_4 INTEGER,
    ii_col_text_2 TEXT
);

CREATE TABLE items (
    i_id INTEGER PRIMARY KEY,
    i_body BLOB
);

-- Full-text table: docid and search_i_id are the item id, i_title the search title.
CREATE VIRTUAL TABLE search_items USING fts4(search_i_id, i_title);

-- Nested set: a folder's c_index_1 and c_index_2 enclose the bounds of the categories inside it.
-- Category search titles start with a space before every word (searched with LIKE '% text%').
CREATE TABLE category (
    c_id INTEGER PRIMARY KEY,
    c_p_id INTEGER DEFAULT 0,
    c_title TEXT,
    c_s_title TEXT,
    c_i_count INTEGER DEFAULT 0,
    c_f_count INTEGER DEFAULT 0,
    c_index_1 INTEGER,
    c_index_2 INTEGER,
    c_col_3 INTEGER,
    c_is_updated INTEGER DEFAULT 0,
    c_is_new INTEGER DEFAULT 0,
    c_icon INTEGER DEFAULT 0
);

-- ---------------------------------------------------------------------------------------------
-- User tables (empty; the upgrade copies them with SELECT *, so the column order is fixed)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE favorite (
    f_id INTEGER PRIMARY KEY AUTOINCREMENT,
    f_i_id INTEGER,
    f_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE note (
    n_id INTEGER PRIMARY KEY AUTOINCREMENT,
    n_i_id INTEGER,
    n_note TEXT,
    n_position INTEGER DEFAULT 0,
    n_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    n_updated_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE edit (
    e_id INTEGER PRIMARY KEY AUTOINCREMENT,
    e_i_id INTEGER UNIQUE,
    e_desc BLOB,
    e_updated_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE bookmarks (
    b_id INTEGER PRIMARY KEY AUTOINCREMENT,
    b_title TEXT,
    b_color INTEGER DEFAULT 0,
    b_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    b_updated_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE bookmark_items (
    bi_id INTEGER PRIMARY KEY AUTOINCREMENT,
    bi_b_id INTEGER,
    bi_i_id INTEGER,
    bi_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE history (
    hi_id INTEGER PRIMARY KEY AUTOINCREMENT,
    hi_i_id INTEGER,
    hi_created_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    hi_updated_date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

-- Words added by the user (DatabaseHelper.addItem); the trigger below makes each one a
-- dictionary item with the same id.
CREATE TABLE items_from_user (
    iu_id INTEGER PRIMARY KEY AUTOINCREMENT,
    iu_i_id INTEGER,
    iu_lang INTEGER DEFAULT 0,
    iu_title TEXT,
    iu_s_title TEXT,
    iu_body BLOB
);

CREATE TABLE items_from_user_temp (
    iut_id INTEGER PRIMARY KEY AUTOINCREMENT,
    iut_i_id INTEGER,
    iut_lang INTEGER DEFAULT 0,
    iut_title TEXT,
    iut_s_title TEXT,
    iut_body BLOB,
    iut_is_edited INTEGER DEFAULT 0,
    iut_fav INTEGER DEFAULT 0,
    iut_bookmark INTEGER DEFAULT 0,
    iut_bookmark_color INTEGER DEFAULT 0,
    iut_note INTEGER DEFAULT 0
);

-- ---------------------------------------------------------------------------------------------
-- Triggers keeping items_info's flags in step
-- ---------------------------------------------------------------------------------------------

CREATE TRIGGER favorite_insert AFTER INSERT ON favorite
BEGIN
    UPDATE items_info SET ii_fav = 1 WHERE ii_i_id = NEW.f_i_id;
END;

CREATE TRIGGER favorite_delete AFTER DELETE ON favorite
BEGIN
    UPDATE items_info SET ii_fav = EXISTS (SELECT 1 FROM favorite WHERE f_i_id = OLD.f_i_id)
    WHERE ii_i_id = OLD.f_i_id;
END;

CREATE TRIGGER note_insert AFTER INSERT ON note
BEGIN
    UPDATE items_info SET ii_note = 1 WHERE ii_i_id = NEW.n_i_id;
END;

CREATE TRIGGER note_delete AFTER DELETE ON note
BEGIN
    UPDATE items_info SET ii_note = EXISTS (SELECT 1 FROM note WHERE n_i_id = OLD.n_i_id)
    WHERE ii_i_id = OLD.n_i_id;
END;

CREATE TRIGGER edit_insert AFTER INSERT ON edit
BEGIN
    UPDATE items_info SET ii_edited = 1 WHERE ii_i_id = NEW.e_i_id;
END;

CREATE TRIGGER edit_delete AFTER DELETE ON edit
BEGIN
    UPDATE items_info SET ii_edited = EXISTS (SELECT 1 FROM edit WHERE e_i_id = OLD.e_i_id)
    WHERE ii_i_id = OLD.e_i_id;
END;

-- ii_bm counts the item's links; ii_bm_color is the color of the bookmark of its newest link.
CREATE TRIGGER bookmark_items_insert AFTER INSERT ON bookmark_items
BEGIN
    UPDATE items_info SET
        ii_bm = (SELECT count(*) FROM bookmark_items WHERE bi_i_id = NEW.bi_i_id),
        ii_bm_color = IFNULL((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                              WHERE bi_i_id = NEW.bi_i_id ORDER BY bi_id DESC LIMIT 1), 0)
    WHERE ii_i_id = NEW.bi_i_id;
END;

CREATE TRIGGER bookmark_items_delete AFTER DELETE ON bookmark_items
BEGIN
    UPDATE items_info SET
        ii_bm = (SELECT count(*) FROM bookmark_items WHERE bi_i_id = OLD.bi_i_id),
        ii_bm_color = IFNULL((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                              WHERE bi_i_id = OLD.bi_i_id ORDER BY bi_id DESC LIMIT 1), 0)
    WHERE ii_i_id = OLD.bi_i_id;
END;

-- A bookmark's color reaches its items when it is set (the upgrade copies bookmark_items before
-- bookmarks) and when it changes (updateBookmark).
CREATE TRIGGER bookmarks_insert AFTER INSERT ON bookmarks
BEGIN
    UPDATE items_info SET
        ii_bm_color = IFNULL((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                              WHERE bi_i_id = items_info.ii_i_id ORDER BY bi_id DESC LIMIT 1), 0)
    WHERE ii_i_id IN (SELECT bi_i_id FROM bookmark_items WHERE bi_b_id = NEW.b_id);
END;

CREATE TRIGGER bookmarks_update_color AFTER UPDATE OF b_color ON bookmarks
BEGIN
    UPDATE items_info SET
        ii_bm_color = IFNULL((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                              WHERE bi_i_id = items_info.ii_i_id ORDER BY bi_id DESC LIMIT 1), 0)
    WHERE ii_i_id IN (SELECT bi_i_id FROM bookmark_items WHERE bi_b_id = NEW.b_id);
END;

-- Deleting a bookmark (deleteBookmark) removes its links, which recounts its items.
CREATE TRIGGER bookmarks_delete AFTER DELETE ON bookmarks
BEGIN
    DELETE FROM bookmark_items WHERE bi_b_id = OLD.b_id;
END;

-- A word added by the user (addItem) becomes an item that getItem opens, search finds and
-- getNextItemId counts (MAX(search_i_id)).
CREATE TRIGGER items_from_user_insert AFTER INSERT ON items_from_user
BEGIN
    INSERT INTO items_info (ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited,
                            ii_added, ii_lang, ii_col_text_1)
    VALUES (NEW.iu_i_id, NEW.iu_title,
            EXISTS (SELECT 1 FROM favorite WHERE f_i_id = NEW.iu_i_id),
            (SELECT count(*) FROM bookmark_items WHERE bi_i_id = NEW.iu_i_id),
            IFNULL((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                    WHERE bi_i_id = NEW.iu_i_id ORDER BY bi_id DESC LIMIT 1), 0),
            EXISTS (SELECT 1 FROM note WHERE n_i_id = NEW.iu_i_id),
            EXISTS (SELECT 1 FROM edit WHERE e_i_id = NEW.iu_i_id),
            1, NEW.iu_lang, NEW.iu_s_title);
    INSERT INTO items (i_id, i_body) VALUES (NEW.iu_i_id, NEW.iu_body);
    INSERT INTO search_items (docid, search_i_id, i_title) VALUES (NEW.iu_i_id, NEW.iu_i_id, NEW.iu_s_title);
END;

-- Removing an item (removeAddedItem deletes its items_info row) removes its body, its search
-- row, its items_from_user row and the user rows that point to it, so nothing is left for a
-- later word that gets the same id (getNextItemId reuses the highest id once it is gone).
CREATE TRIGGER items_info_delete AFTER DELETE ON items_info
BEGIN
    DELETE FROM items WHERE i_id = OLD.ii_i_id;
    DELETE FROM search_items WHERE docid = OLD.ii_i_id;
    DELETE FROM items_from_user WHERE iu_i_id = OLD.ii_i_id;
    DELETE FROM favorite WHERE f_i_id = OLD.ii_i_id;
    DELETE FROM note WHERE n_i_id = OLD.ii_i_id;
    DELETE FROM edit WHERE e_i_id = OLD.ii_i_id;
    DELETE FROM bookmark_items WHERE bi_i_id = OLD.ii_i_id;
    DELETE FROM history WHERE hi_i_id = OLD.ii_i_id;
END;

-- ---------------------------------------------------------------------------------------------
-- Categories: three top-level leaves under the root (c_p_id 0); c_i_count is set below.
-- ---------------------------------------------------------------------------------------------

INSERT INTO category (c_id, c_p_id, c_title, c_s_title, c_f_count, c_index_1, c_index_2) VALUES (1, 0, 'Home', ' home дом', 0, 1, 2);
INSERT INTO category (c_id, c_p_id, c_title, c_s_title, c_f_count, c_index_1, c_index_2) VALUES (2, 0, 'Food', ' food еда', 0, 3, 4);
INSERT INTO category (c_id, c_p_id, c_title, c_s_title, c_f_count, c_index_1, c_index_2) VALUES (3, 0, 'Animals', ' animals животные', 0, 5, 6);

-- ---------------------------------------------------------------------------------------------
-- Words: one row each (id, lang, title, search title, category, DSL body). Ids follow the
-- alphabet inside each language, since the lists show items in id order.
-- ---------------------------------------------------------------------------------------------

CREATE TEMP TABLE word (id INTEGER PRIMARY KEY, lang INTEGER, title TEXT, search_title TEXT, category INTEGER, body TEXT);

-- ii_lang 0: Russian -> English
INSERT INTO word VALUES (1, 0, 'большой', 'большои', NULL, '[m1][p]прил.[/p] [trn]big, large[/trn][/m1]
[m2][ex][lang id=1049]большой дом[/lang] — a big house[/ex][/m2]
[m2][ex][lang id=1049]большая собака[/lang] — a big dog[/ex][/m2]');
INSERT INTO word VALUES (2, 0, 'дверь', 'дверь', 1, '[m1][p]ж.[/p] [trn]door[/trn][/m1]
[m2][ex][lang id=1049]открыть дверь[/lang] — to open the door[/ex][/m2]
[m1][c]см. также[/c] [ref]окно[/ref][/m1]');
INSERT INTO word VALUES (3, 0, 'дом', 'дом', 1, '[m1][p]м.[/p][/m1]
[m1][b]1.[/b] [trn]house, building[/trn][/m1]
[m2][ex][lang id=1049]большой дом[/lang] — a big house[/ex][/m2]
[m1][b]2.[/b] [trn]home[/trn] [i](where one lives)[/i][/m1]
[m2][ex][lang id=1049]идти домой[/lang] — to go home[/ex][/m2]
[m1][c]см. также[/c] [ref]дверь[/ref], [ref]окно[/ref], [ref]кухня[/ref][/m1]');
INSERT INTO word VALUES (4, 0, 'корова', 'корова', 3, '[m1][p]ж.[/p] [trn]cow[/trn][/m1]
[m2][ex][lang id=1049]корова даёт молоко[/lang] — the cow gives milk[/ex][/m2]
[m1][c]см. также[/c] [ref]молоко[/ref][/m1]');
INSERT INTO word VALUES (5, 0, 'кот', 'кот', 3, '[m1][p]м.[/p] [trn]cat, tomcat[/trn] [i](male)[/i][/m1]
[m2][ex][lang id=1049]чёрный кот[/lang] — a black cat[/ex][/m2]
[m1][c]ср.[/c] [ref]кошка[/ref][/m1]');
INSERT INTO word VALUES (6, 0, 'кошка', 'кошка', 3, '[m1][p]ж.[/p] [trn]cat[/trn][/m1]
[m2][ex][lang id=1049]у нас есть кошка[/lang] — we have a cat[/ex][/m2]
[m1][c]ср.[/c] [ref]кот[/ref][/m1]');
INSERT INTO word VALUES (7, 0, 'кухня', 'кухня', 1, '[m1][p]ж.[/p][/m1]
[m1][b]1.[/b] [trn]kitchen[/trn][/m1]
[m2][ex][lang id=1049]на кухне[/lang] — in the kitchen[/ex][/m2]
[m1][b]2.[/b] [trn]cuisine, cooking[/trn][/m1]
[m2][ex][lang id=1049]русская кухня[/lang] — Russian cuisine[/ex][/m2]');
INSERT INTO word VALUES (8, 0, 'лошадь', 'лошадь', 3, '[m1][p]ж.[/p] [trn]horse[/trn][/m1]
[m2][ex][lang id=1049]ехать на лошади[/lang] — to ride a horse[/ex][/m2]');
INSERT INTO word VALUES (9, 0, 'молоко', 'молоко', 2, '[m1][p]ср.[/p] [trn]milk[/trn][/m1]
[m2][ex][lang id=1049]стакан молока[/lang] — a glass of milk[/ex][/m2]
[m1][c]см. также[/c] [ref]корова[/ref][/m1]');
INSERT INTO word VALUES (10, 0, 'окно', 'окно', 1, '[m1][p]ср.[/p] [trn]window[/trn][/m1]
[m2][ex][lang id=1049]открыть окно[/lang] — to open the window[/ex][/m2]');
INSERT INTO word VALUES (11, 0, 'собака', 'собака', 3, '[m1][p]ж.[/p] [trn]dog[/trn][/m1]
[m2][ex][lang id=1049]собака лает[/lang] — the dog barks[/ex][/m2]');
INSERT INTO word VALUES (12, 0, 'стол', 'стол', 1, '[m1][p]м.[/p][/m1]
[m1][b]1.[/b] [trn]table[/trn][/m1]
[m2][ex][lang id=1049]кухонный стол[/lang] — a kitchen table[/ex][/m2]
[m1][b]2.[/b] [trn]desk[/trn][/m1]');
INSERT INTO word VALUES (13, 0, 'сыр', 'сыр', 2, '[m1][p]м.[/p] [trn]cheese[/trn][/m1]
[m2][ex][lang id=1049]хлеб с сыром[/lang] — bread and cheese[/ex][/m2]
[m1][c]см. также[/c] [ref]хлеб[/ref][/m1]');
INSERT INTO word VALUES (14, 0, 'хлеб', 'хлеб', 2, '[m1][p]м.[/p] [trn]bread[/trn][/m1]
[m2][ex][lang id=1049]белый хлеб[/lang] — white bread[/ex][/m2]');
INSERT INTO word VALUES (15, 0, 'читать', 'читать', NULL, '[m1][p]несов.[/p] [trn]to read[/trn][/m1]
[m2][ex][lang id=1049]читать книгу[/lang] — to read a book[/ex][/m2]');
INSERT INTO word VALUES (16, 0, 'яблоко', 'яблоко', 2, '[m1][p]ср.[/p] [trn]apple[/trn][/m1]
[m2][ex][lang id=1049]красное яблоко[/lang] — a red apple[/ex][/m2]');

-- ii_lang 1: English -> Russian
INSERT INTO word VALUES (17, 1, 'apple', 'apple', 2, '[m1][p]n[/p] [trn]яблоко[/trn][/m1]
[m2][ex][lang id=1033]apple juice[/lang] — яблочный сок[/ex][/m2]');
INSERT INTO word VALUES (18, 1, 'big', 'big', NULL, '[m1][p]adj[/p] [trn]большой[/trn][/m1]
[m2][ex][lang id=1033]a big house[/lang] — большой дом[/ex][/m2]
[m1][c]see also[/c] [ref]house[/ref][/m1]');
INSERT INTO word VALUES (19, 1, 'bread', 'bread', 2, '[m1][p]n[/p] [trn]хлеб[/trn][/m1]
[m2][ex][lang id=1033]a loaf of bread[/lang] — буханка хлеба[/ex][/m2]');
INSERT INTO word VALUES (20, 1, 'cake', 'cake', 2, '[m1][p]n[/p] [trn]торт, пирожное[/trn][/m1]
[m2][ex][lang id=1033]a birthday cake[/lang] — торт на день рождения[/ex][/m2]');
INSERT INTO word VALUES (21, 1, 'carrot', 'carrot', 2, '[m1][p]n[/p] [trn]морковь[/trn][/m1]
[m2][ex][lang id=1033]carrot juice[/lang] — морковный сок[/ex][/m2]');
INSERT INTO word VALUES (22, 1, 'cat', 'cat', 3, '[m1][p]n[/p] [trn]кошка, кот[/trn][/m1]
[m2][ex][lang id=1033]the cat is sleeping[/lang] — кошка спит[/ex][/m2]');
INSERT INTO word VALUES (23, 1, 'cheese', 'cheese', 2, '[m1][p]n[/p] [trn]сыр[/trn][/m1]
[m2][ex][lang id=1033]a piece of cheese[/lang] — кусок сыра[/ex][/m2]
[m1][c]see also[/c] [ref]bread[/ref][/m1]');
INSERT INTO word VALUES (24, 1, 'cow', 'cow', 3, '[m1][p]n[/p] [trn]корова[/trn][/m1]
[m2][ex][lang id=1033]the cow gives milk[/lang] — корова даёт молоко[/ex][/m2]
[m1][c]see also[/c] [ref]milk[/ref][/m1]');
INSERT INTO word VALUES (25, 1, 'dog', 'dog', 3, '[m1][p]n[/p] [trn]собака[/trn][/m1]
[m2][ex][lang id=1033]a big dog[/lang] — большая собака[/ex][/m2]');
INSERT INTO word VALUES (26, 1, 'door', 'door', 1, '[m1][p]n[/p] [trn]дверь[/trn][/m1]
[m2][ex][lang id=1033]to close the door[/lang] — закрыть дверь[/ex][/m2]
[m1][c]see also[/c] [ref]window[/ref][/m1]');
INSERT INTO word VALUES (27, 1, 'home', 'home', 1, '[m1][b]1.[/b] [p]n[/p] [trn]дом, жилище[/trn][/m1]
[m2][ex][lang id=1033]a home for the family[/lang] — дом для семьи[/ex][/m2]
[m1][b]2.[/b] [p]adv[/p] [trn]домой; дома[/trn][/m1]
[m2][ex][lang id=1033]to go home[/lang] — идти домой[/ex][/m2]
[m2][ex][lang id=1033]at home[/lang] — дома[/ex][/m2]
[m1][c]see also[/c] [ref]house[/ref][/m1]');
INSERT INTO word VALUES (28, 1, 'horse', 'horse', 3, '[m1][p]n[/p] [trn]лошадь, конь[/trn][/m1]
[m2][ex][lang id=1033]to ride a horse[/lang] — ездить верхом на лошади[/ex][/m2]');
INSERT INTO word VALUES (29, 1, 'house', 'house', 1, '[m1][p]n[/p] [trn]дом, здание[/trn][/m1]
[m2][ex][lang id=1033]a big house[/lang] — большой дом[/ex][/m2]
[m1][c]see also[/c] [ref]home[/ref][/m1]');
INSERT INTO word VALUES (30, 1, 'kitchen', 'kitchen', 1, '[m1][p]n[/p] [trn]кухня[/trn][/m1]
[m2][ex][lang id=1033]in the kitchen[/lang] — на кухне[/ex][/m2]
[m1][c]see also[/c] [ref]table[/ref][/m1]');
INSERT INTO word VALUES (31, 1, 'milk', 'milk', 2, '[m1][p]n[/p] [trn]молоко[/trn][/m1]
[m2][ex][lang id=1033]a glass of milk[/lang] — стакан молока[/ex][/m2]');
INSERT INTO word VALUES (32, 1, 'read', 'read', NULL, '[m1][p]v[/p] [c](read, read)[/c] [trn]читать[/trn][/m1]
[m2][ex][lang id=1033]to read a book[/lang] — читать книгу[/ex][/m2]');
INSERT INTO word VALUES (33, 1, 'table', 'table', 1, '[m1][p]n[/p][/m1]
[m1][b]1.[/b] [trn]стол[/trn][/m1]
[m2][ex][lang id=1033]at the table[/lang] — за столом[/ex][/m2]
[m1][b]2.[/b] [trn]таблица[/trn][/m1]');
INSERT INTO word VALUES (34, 1, 'window', 'window', 1, '[m1][p]n[/p] [trn]окно[/trn][/m1]
[m2][ex][lang id=1033]to open the window[/lang] — открыть окно[/ex][/m2]
[m1][c]see also[/c] [ref]door[/ref][/m1]');

INSERT INTO items_info (ii_i_id, ii_i_title, ii_lang, ii_col_text_1, ii_col_int_2)
    SELECT id, title, lang, search_title, category FROM word;
INSERT INTO items (i_id, i_body)
    SELECT id, CAST(body AS BLOB) FROM word;
INSERT INTO search_items (docid, search_i_id, i_title)
    SELECT id, id, search_title FROM word;

DROP TABLE word;

UPDATE category SET c_i_count = (SELECT count(*) FROM items_info WHERE ii_col_int_2 = c_id);

COMMIT;
