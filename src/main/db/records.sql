-- The bundled core database (recordscore). Built by build-tools/android-resources.sh with
-- sqlite3, encrypted, and copied to the device by RecordDatabase.copyDatabase.
-- Seed data: a handful of rows per table so that every list, the widget and the fact
-- notification have more than one item.

PRAGMA user_version = 2;

-- Categories (record galleries); recordcount is the number of records in the category.
CREATE TABLE galleries (
    categoryid INTEGER PRIMARY KEY,
    categoryname TEXT NOT NULL,
    recordcount INTEGER NOT NULL DEFAULT 0
);

INSERT INTO galleries (categoryid, categoryname, recordcount) VALUES
    (1, 'Swallowtails', 2),
    (2, 'Brush-foots', 3),
    (3, 'Whites and Yellows', 1);

-- Records. conservationstatus holds IucnStatus codes (LC, NT, VU, EN, CR ...); contributorcount
-- is the number of recordcontributions rows of the record; relatedrecords is a comma-separated
-- list of recordids; facts is a list of <li> items; weburl is a path relative to the site;
-- videoid is a comma-separated list of video ids (none seeded); showthumbnail is 'true' or
-- 'false'.
-- The statuses other than LC are sample values so that every status tab has an entry; they are
-- not the species' real assessments.
CREATE TABLE records (
    recordid INTEGER PRIMARY KEY,
    categoryid INTEGER NOT NULL,
    parentid INTEGER NOT NULL DEFAULT 0,
    recordname TEXT NOT NULL,
    scientificname TEXT NOT NULL,
    alternatename TEXT,
    acronym TEXT,
    info TEXT,
    weburl TEXT,
    sexes TEXT,
    sexualdiff TEXT,
    facts TEXT,
    habitat TEXT,
    videoid TEXT,
    relatedrecords TEXT,
    contributorcount INTEGER NOT NULL DEFAULT 0,
    hostplant TEXT,
    flightperiod TEXT,
    wingspan TEXT,
    distribution TEXT,
    conservationstatus TEXT,
    showthumbnail TEXT NOT NULL DEFAULT 'true'
);

INSERT INTO records (recordid, categoryid, parentid, recordname, scientificname, alternatename, acronym, info, weburl, sexes, sexualdiff, facts, habitat, videoid, relatedrecords, contributorcount, hostplant, flightperiod, wingspan, distribution, conservationstatus, showthumbnail) VALUES
    (1, 1, 0, 'Common Mormon', 'Papilio polytes', '', '',
     'A common black swallowtail of gardens and forest edges.',
     '/species/papilio-polytes',
     'Sexes differ',
     'The male has a band of white spots across the hindwing; the female occurs in several forms.',
     '<li>Some female forms mimic the Common Rose and the Crimson Rose.</li><li>Often seen visiting flowers in gardens.</li>',
     'Gardens, forest edges and cultivated land', '', '6', 2,
     'Citrus spp., Murraya koenigii', 'Throughout the year', '90-100 mm',
     'Throughout India', 'EN', 'true'),
    (2, 2, 0, 'Blue Tiger', 'Tirumala limniace', '', '',
     'A milkweed butterfly with pale blue streaks on black wings.',
     '/species/tirumala-limniace',
     'Sexes alike',
     'The male has a pouch of scent scales on the hindwing.',
     '<li>Takes part in large seasonal migrations in southern India.</li><li>Distasteful to predators.</li>',
     'Open forest, scrub and gardens', '', '4,5', 3,
     'Dregea volubilis, Tylophora spp.', 'Throughout the year', '90-100 mm',
     'Throughout India', 'VU', 'true'),
    (3, 3, 0, 'Common Jezebel', 'Delias eucharis', 'Jezebel', '',
     'A white butterfly with a bright red and yellow underside.',
     '/species/delias-eucharis',
     'Sexes alike',
     'The female is duller, with broader dark veins on the upperside.',
     '<li>The bright underside warns predators that it is unpalatable.</li><li>Caterpillars feed on mistletoes.</li>',
     'Gardens, open woodland and forest canopy', '', '', 2,
     'Dendrophthoe falcata', 'Throughout the year', '66-83 mm',
     'Throughout India', 'NT', 'true'),
    (4, 2, 0, 'Plain Tiger', 'Danaus chrysippus', 'African Monarch', '',
     'An orange milkweed butterfly of open country.',
     '/species/danaus-chrysippus',
     'Sexes alike',
     'The male has a black scent patch on the hindwing.',
     '<li>Caterpillars feed on milkweeds and the adults are distasteful to predators.</li><li>Mimicked by several other butterflies.</li>',
     'Open country, gardens and wasteland', '', '2,5', 3,
     'Calotropis gigantea, Calotropis procera', 'Throughout the year', '70-80 mm',
     'Throughout India', 'LC', 'true'),
    (5, 2, 0, 'Common Crow', 'Euploea core', 'Common Indian Crow, Australian Crow', '',
     'A glossy dark brown butterfly with white spots along the wing margins.',
     '/species/euploea-core',
     'Sexes alike',
     'The male has brands on the forewing.',
     '<li>Caterpillars feed on oleander and fig.</li><li>Slow, gliding flight.</li>',
     'Forest, gardens and towns', '', '2,4', 2,
     'Nerium oleander, Ficus spp.', 'Throughout the year', '85-95 mm',
     'Throughout India', 'LC', 'true'),
    (6, 1, 0, 'Lime Butterfly', 'Papilio demoleus', 'Lemon Butterfly, Chequered Swallowtail', '',
     'A tailless swallowtail with a chequered black and yellow pattern.',
     '/species/papilio-demoleus',
     'Sexes alike',
     'The female is slightly larger.',
     '<li>Caterpillars feed on citrus and can be pests in citrus nurseries.</li><li>Young caterpillars look like bird droppings.</li>',
     'Gardens, orchards and open country', '', '1', 2,
     'Citrus spp.', 'Throughout the year', '80-100 mm',
     'Throughout India', 'LC', 'true');

-- The search view over records; the temp_ columns are the names with hyphens turned into
-- spaces.
CREATE VIEW v_checklistrecords AS
    SELECT recordid, categoryid, recordname, scientificname, alternatename, acronym,
           replace(recordname, '-', ' ') AS temp_recordname,
           replace(alternatename, '-', ' ') AS temp_alternatename,
           showthumbnail
    FROM records;

-- Contributors. The photo is contributors/<contributorid>.png and the medal medals/<level>.png,
-- level lowercased. Contributor 1 stands for the app's creators: it sorts first (sortorder 0),
-- and RecordDatabase.getContributors replaces that first row with the two creators.
-- recordcount is the number of recordcontributions rows of the contributor.
CREATE TABLE contributors (
    contributorid INTEGER PRIMARY KEY,
    contributorname TEXT NOT NULL,
    address TEXT,
    contributorpage TEXT,
    recordcount INTEGER NOT NULL DEFAULT 0,
    level TEXT,
    sortorder INTEGER NOT NULL DEFAULT 1
);

INSERT INTO contributors (contributorid, contributorname, address, contributorpage, recordcount, level, sortorder) VALUES
    (1, 'Alex & Sam Rowan', 'Rivertown, XY', '', 6, 'creator', 0),
    (4, 'Priya Nair', 'Kochi, Kerala', '/contributors/priya-nair', 4, 'Gold', 1),
    (5, 'Rohan Kulkarni', 'Pune, Maharashtra', '/contributors/rohan-kulkarni', 3, 'Silver', 1),
    (6, 'Meera Iyer', 'Bengaluru, Karnataka', '/contributors/meera-iyer', 1, 'Bronze', 1);

CREATE TABLE recordcontributions (
    contributorid INTEGER NOT NULL,
    recordid INTEGER NOT NULL
);

INSERT INTO recordcontributions (contributorid, recordid) VALUES
    (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6),
    (4, 1), (4, 2), (4, 3), (4, 4),
    (5, 2), (5, 5), (5, 6),
    (6, 4);

-- States and union territories with their butterfly. statetype is 'State' or 'UT'; recordid is
-- 0 and isavailable 'no' when the butterfly is not in records.
-- The rows naming seeded records are sample pairings, not official state butterflies.
CREATE TABLE staterecords (
    statename TEXT NOT NULL,
    statetype TEXT NOT NULL,
    recordid INTEGER NOT NULL DEFAULT 0,
    recordname TEXT NOT NULL,
    isavailable TEXT NOT NULL DEFAULT 'no'
);

INSERT INTO staterecords (statename, statetype, recordid, recordname, isavailable) VALUES
    ('Maharashtra', 'State', 0, 'Blue Mormon', 'no'),
    ('Karnataka', 'State', 0, 'Southern Birdwing', 'no'),
    ('Kerala', 'State', 0, 'Malabar Banded Peacock', 'no'),
    ('Gujarat', 'State', 6, 'Lime Butterfly', 'yes'),
    ('Rajasthan', 'State', 4, 'Plain Tiger', 'yes'),
    ('Delhi', 'UT', 5, 'Common Crow', 'yes'),
    ('Puducherry', 'UT', 2, 'Blue Tiger', 'yes'),
    ('Andaman and Nicobar Islands', 'UT', 1, 'Common Mormon', 'yes');

-- Regional names; language is the lowercased Language constant name.
CREATE TABLE regionalnames (
    recordid INTEGER NOT NULL,
    language TEXT NOT NULL,
    regionalname TEXT NOT NULL
);

INSERT INTO regionalnames (recordid, language, regionalname) VALUES
    (2, 'marathi', 'निळा रुईकर'),
    (4, 'marathi', 'रुईकर'),
    (3, 'marathi', 'हळदीकुंकू'),
    (6, 'marathi', 'लिंबू पाकोळी'),
    (1, 'hindi', 'कॉमन मॉरमॉन'),
    (2, 'hindi', 'नीला बाघ'),
    (3, 'hindi', 'जेज़ेबेल'),
    (4, 'hindi', 'सादा बाघ'),
    (5, 'hindi', 'कौआ तितली'),
    (6, 'hindi', 'नींबू तितली'),
    (2, 'sanskrit', 'नीलव्याघ्रः'),
    (4, 'sanskrit', 'सामान्यव्याघ्रः'),
    (2, 'gujarati', 'વાદળી વાઘ'),
    (4, 'gujarati', 'સાદો વાઘ'),
    (2, 'bengali', 'নীল বাঘ'),
    (4, 'bengali', 'সাধারণ বাঘ'),
    (6, 'bengali', 'লেবু প্রজাপতি'),
    (2, 'kannada', 'ನೀಲಿ ಹುಲಿ'),
    (4, 'kannada', 'ಸರಳ ಹುಲಿ'),
    (2, 'assamese', 'নীলা বাঘ'),
    (4, 'assamese', 'সাধাৰণ বাঘ'),
    (2, 'bhojpuri', 'नीला बाघ'),
    (4, 'bhojpuri', 'सादा बाघ'),
    (1, 'malayalam', 'നാരകക്കാളി'),
    (2, 'malayalam', 'നീലക്കടുവ'),
    (3, 'malayalam', 'വിലാസിനി'),
    (4, 'malayalam', 'എരിക്കുതപ്പി'),
    (5, 'malayalam', 'അരളിശലഭം'),
    (6, 'malayalam', 'നാരകശലഭം'),
    (2, 'nepali', 'निलो बाघ'),
    (4, 'nepali', 'सादा बाघ'),
    (2, 'oriya', 'ନୀଳ ବାଘ'),
    (4, 'oriya', 'ସାଧା ବାଘ'),
    (2, 'punjabi', 'ਨੀਲਾ ਬਾਘ'),
    (4, 'punjabi', 'ਸਾਦਾ ਬਾਘ'),
    (2, 'tamil', 'நீல வரியன்'),
    (4, 'tamil', 'வெந்தய வரியன்'),
    (6, 'tamil', 'எலுமிச்சை அழகி'),
    (2, 'telugu', 'నీలి పులి'),
    (4, 'telugu', 'సాధారణ పులి');

-- Widget records, one view per Language constant (widgetrecords_<lowercased name>): the records
-- that have a regional name in that language.
CREATE VIEW widgetrecords_marathi AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'marathi';
CREATE VIEW widgetrecords_hindi AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'hindi';
CREATE VIEW widgetrecords_sanskrit AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'sanskrit';
CREATE VIEW widgetrecords_gujarati AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'gujarati';
CREATE VIEW widgetrecords_bengali AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'bengali';
CREATE VIEW widgetrecords_kannada AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'kannada';
CREATE VIEW widgetrecords_assamese AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'assamese';
CREATE VIEW widgetrecords_bhojpuri AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'bhojpuri';
CREATE VIEW widgetrecords_malayalam AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'malayalam';
CREATE VIEW widgetrecords_nepali AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'nepali';
CREATE VIEW widgetrecords_oriya AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'oriya';
CREATE VIEW widgetrecords_punjabi AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'punjabi';
CREATE VIEW widgetrecords_tamil AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'tamil';
CREATE VIEW widgetrecords_telugu AS
    SELECT r.recordid, b.scientificname, b.alternatename, b.hostplant, r.regionalname
    FROM regionalnames r INNER JOIN records b ON r.recordid = b.recordid WHERE r.language = 'telugu';

-- Facts shown by the fact notification.
CREATE TABLE recordfacts (
    factid INTEGER PRIMARY KEY,
    recordid INTEGER NOT NULL,
    fact TEXT NOT NULL
);

INSERT INTO recordfacts (factid, recordid, fact) VALUES
    (1, 1, 'Some female forms of the Common Mormon mimic the distasteful Common Rose and Crimson Rose.'),
    (2, 2, 'Blue Tigers gather in large numbers during their seasonal migrations in southern India.'),
    (3, 3, 'Common Jezebel caterpillars feed on mistletoes growing on trees.'),
    (4, 4, 'Plain Tiger caterpillars feed on milkweeds, which make the adults distasteful to birds.'),
    (5, 6, 'Young Lime Butterfly caterpillars look like bird droppings.');

-- Observation hotspots; latitude and longitude in degrees. hotspotid is the checklist
-- location_id of the user database.
CREATE TABLE hotspots (
    hotspotid TEXT PRIMARY KEY,
    name TEXT NOT NULL,
    abbrv TEXT,
    province TEXT,
    county TEXT,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL
);

INSERT INTO hotspots (hotspotid, name, abbrv, province, county, latitude, longitude) VALUES
    ('L1001', 'Sanjay Gandhi National Park', 'IN-MH', 'Maharashtra', 'Mumbai Suburban', 19.2147, 72.9106),
    ('L1002', 'Lalbagh Botanical Garden', 'IN-KA', 'Karnataka', 'Bengaluru Urban', 12.9507, 77.5848),
    ('L1003', 'Bannerghatta Biological Park', 'IN-KA', 'Karnataka', 'Bengaluru Urban', 12.8003, 77.5773),
    ('L1004', 'Thattekad Bird Sanctuary', 'IN-KL', 'Kerala', 'Ernakulam', 10.1258, 76.6931);

CREATE VIEW v_hotspots AS
    SELECT hotspotid, name, abbrv, province, county, latitude, longitude
    FROM hotspots;

-- Places where record photos were taken.
CREATE TABLE photolocations (
    photoid INTEGER PRIMARY KEY,
    recordid INTEGER NOT NULL,
    location TEXT,
    latitude REAL,
    longitude REAL
);

INSERT INTO photolocations (photoid, recordid, location, latitude, longitude) VALUES
    (1, 1, 'Lalbagh Botanical Garden', 12.9507, 77.5848),
    (2, 2, 'Thattekad Bird Sanctuary', 10.1258, 76.6931),
    (3, 4, 'Sanjay Gandhi National Park', 19.2147, 72.9106),
    (4, 6, 'Bannerghatta Biological Park', 12.8003, 77.5773);
