#!/usr/bin/env python3
"""Writes src/main/assets/world_international.sqlite, the local reverse geocoder's world database
(de.obberix.calvin.naming.internal.geocoder.WorldDao): the tables and columns its query reads, with
a small set of places. Run from the repository root; the file is committed."""
import os
import sqlite3

LANGS = ["de", "en", "fr", "it", "es", "nl"]


def names(local, **by_lang):
    return [by_lang.get(lang, local) for lang in LANGS] + [local]


# Geohash as de.obberix.calvin.data.Geohash stores it: interleaved bits plus a precision tag.
def widen(x):
    x = (x | (x << 16)) & 0x0000FFFF0000FFFF
    x = (x | (x << 8)) & 0x00FF00FF00FF00FF
    x = (x | (x << 4)) & 0x0F0F0F0F0F0F0F0F
    x = (x | (x << 2)) & 0x3333333333333333
    return (x | (x << 1)) & 0x5555555555555555


def geohash(lat, lon, precision):
    bits = precision * 5
    lat_bits = widen(int((lat + 90.0) * 0x80000000 / 180.0) & 0x7FFFFFFF) >> 1
    lon_bits = widen(int((lon + 180.0) * 0x80000000 / 360.0) & 0x7FFFFFFF)
    return ((lat_bits | lon_bits) >> (61 - bits)) | (1 << bits) | 0x4000000000000000


GERMANY = names("Deutschland", en="Germany", fr="Allemagne", it="Germania", es="Alemania", nl="Duitsland")
FRANCE = names("France", de="Frankreich", it="Francia", es="Francia", nl="Frankrijk")
ITALY = names("Italia", de="Italien", en="Italy", fr="Italie", nl="Italië")
SPAIN = names("España", de="Spanien", en="Spain", fr="Espagne", it="Spagna", nl="Spanje")
NETHERLANDS = names("Nederland", de="Niederlande", en="Netherlands", fr="Pays-Bas", it="Paesi Bassi", es="Países Bajos")
AUSTRIA = names("Österreich", en="Austria", fr="Autriche", it="Austria", es="Austria", nl="Oostenrijk")
UK = names("United Kingdom", de="Vereinigtes Königreich", fr="Royaume-Uni", it="Regno Unito", es="Reino Unido", nl="Verenigd Koninkrijk")

# id: (country, state)
ADMIN = {
    1: (GERMANY, names("Berlin")),
    2: (GERMANY, names("Hamburg", fr="Hambourg", it="Amburgo", es="Hamburgo")),
    3: (GERMANY, names("Bayern", en="Bavaria", fr="Bavière", it="Baviera", es="Baviera", nl="Beieren")),
    4: (GERMANY, names("Niedersachsen", en="Lower Saxony", fr="Basse-Saxe", it="Bassa Sassonia", es="Baja Sajonia", nl="Nedersaksen")),
    5: (GERMANY, names("Brandenburg", fr="Brandebourg", it="Brandeburgo", es="Brandeburgo")),
    6: (FRANCE, names("Île-de-France")),
    7: (ITALY, names("Lazio", de="Latium", fr="Latium", es="Lacio")),
    8: (SPAIN, names("Comunidad de Madrid", de="Autonome Gemeinschaft Madrid", en="Community of Madrid", fr="Communauté de Madrid", it="Comunità di Madrid", nl="Madrid")),
    9: (SPAIN, names("Illes Balears", de="Balearen", en="Balearic Islands", fr="Îles Baléares", it="Isole Baleari", es="Islas Baleares", nl="Balearen")),
    10: (NETHERLANDS, names("Noord-Holland", de="Nordholland", en="North Holland", fr="Hollande-Septentrionale", it="Olanda Settentrionale", es="Holanda Septentrional")),
    11: (AUSTRIA, names("Wien", en="Vienna", fr="Vienne", it="Vienna", es="Viena", nl="Wenen")),
    12: (UK, names("England", fr="Angleterre", it="Inghilterra", es="Inglaterra", nl="Engeland")),
}
ISLANDS = {1: names("Mallorca", en="Majorca", fr="Majorque", it="Maiorca", nl="Majorca")}
REGIONS = {1: names("Oberbayern", en="Upper Bavaria", fr="Haute-Bavière", it="Alta Baviera", es="Alta Baviera", nl="Opper-Beieren")}

# lat, lon, name, admin id, island id, region id
CITIES = [
    (52.5200, 13.4050, names("Berlin", it="Berlino", es="Berlín", nl="Berlijn"), 1, None, None),
    (53.5511, 9.9937, names("Hamburg", fr="Hambourg", it="Amburgo", es="Hamburgo"), 2, None, None),
    (48.1351, 11.5820, names("München", en="Munich", fr="Munich", it="Monaco di Baviera", es="Múnich"), 3, None, 1),
    (53.1435, 8.2146, names("Oldenburg"), 4, None, None),
    (52.3906, 13.0645, names("Potsdam"), 5, None, None),
    (48.8566, 2.3522, names("Paris", it="Parigi", es="París", nl="Parijs"), 6, None, None),
    (41.9028, 12.4964, names("Roma", de="Rom", en="Rome", fr="Rome", nl="Rome"), 7, None, None),
    (40.4168, -3.7038, names("Madrid"), 8, None, None),
    (39.5696, 2.6502, names("Palma"), 9, 1, None),
    (39.8530, 3.1220, names("Alcúdia", de="Alcúdia"), 9, 1, None),
    (52.3676, 4.9041, names("Amsterdam"), 10, None, None),
    (48.2082, 16.3738, names("Wien", en="Vienna", fr="Vienne", it="Vienna", es="Viena", nl="Wenen"), 11, None, None),
    (51.5074, -0.1278, names("London", fr="Londres", it="Londra", es="Londres", nl="Londen"), 12, None, None),
]


def name_columns(prefix):
    return [f"{prefix}_{lang}" for lang in LANGS] + [f"{prefix}_local"]


def main():
    path = os.path.join("src", "main", "assets", "world_international.sqlite")
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    admin_cols = name_columns("name_admin_2") + name_columns("name_admin_4")
    db.execute(f"CREATE TABLE admin_levels (id INTEGER, {', '.join(c + ' TEXT' for c in admin_cols)})")
    for table in ("islands", "regions"):
        db.execute(f"CREATE TABLE {table} (id INTEGER, {', '.join(c + ' TEXT' for c in name_columns('name'))})")
    db.execute(f"CREATE TABLE cities (geohash INTEGER, geohash_4 INTEGER, {', '.join(c + ' TEXT' for c in name_columns('name'))}, "
               "id_admin INTEGER, id_island INTEGER, id_region INTEGER)")
    for id_, (country, state) in ADMIN.items():
        db.execute(f"INSERT INTO admin_levels VALUES ({', '.join('?' * (1 + len(admin_cols)))})", [id_] + country + state)
    for table, rows in (("islands", ISLANDS), ("regions", REGIONS)):
        for id_, row in rows.items():
            db.execute(f"INSERT INTO {table} VALUES ({', '.join('?' * (1 + len(row)))})", [id_] + row)
    for lat, lon, city, admin, island, region in CITIES:
        row = [geohash(lat, lon, 12), geohash(lat, lon, 4)] + city + [admin, island, region]
        db.execute(f"INSERT INTO cities VALUES ({', '.join('?' * len(row))})", row)
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    main()
