-- The resource database in its plainest working form: per product category of the app's flows a
-- few articles (the ids the XTCI service sells) with their categories (ids of ArticleCategory),
-- paper, cover, prices in cents (as the XTCI price list at the time of shipping), designs and
-- layouts. MakeResourcesDb.java turns it into src/main/assets/cwresources.zip.
CREATE TABLE SETTING(NAME VARCHAR(64) PRIMARY KEY, VAL CLOB);
CREATE TABLE ARTICLE(ID INT PRIMARY KEY, TYPE VARCHAR(32) NOT NULL, SHIPPING_GROUP INT NOT NULL, NAME VARCHAR(128) NOT NULL,
  EDITOR_NAME VARCHAR(128), WIDTH INT, HEIGHT INT, MIN_PAGES INT, MAX_PAGES INT, PAGE_STEP INT, PAPER VARCHAR(64), COVER VARCHAR(16),
  DOTS_PERMM INT, DPMM_YELLOW INT);
CREATE TABLE ARTICLE_CATEGORY(ARTICLE_ID INT NOT NULL, CATEGORY_ID INT NOT NULL, PRIMARY KEY(ARTICLE_ID, CATEGORY_ID),
  FOREIGN KEY(ARTICLE_ID) REFERENCES ARTICLE(ID));
CREATE TABLE PRICE(ARTICLE_ID INT NOT NULL, DISCOUNT_TYPE VARCHAR(32), QUANTITY INT NOT NULL, PRICE INT NOT NULL,
  DELIVERY_TYPE INT NOT NULL, INPUT_SOURCE INT NOT NULL, FOREIGN KEY(ARTICLE_ID) REFERENCES ARTICLE(ID));
CREATE TABLE DESIGN(ID INT PRIMARY KEY, CATEGORY_ID INT NOT NULL, NAME VARCHAR(64) NOT NULL);
-- per article the path of its construction manual (product definition XML) in the "cw" resources
-- (ImplConstructionManuals); the files are tools/resourcesdb/cw/..., shipped in the zip under cw/
CREATE TABLE PRODUCTION_DEFINITIONS(ARTICLEID INT PRIMARY KEY, XMLDATA VARCHAR(512) NOT NULL);
-- shipping fee in cents of one shipping group per delivery type, shipment method (1 standard
-- delivery) and input source (as the XTCI service charges it); the shipment methods by name
CREATE TABLE SHIPPING(SHIPPING_GROUP INT NOT NULL, DELIVERY_TYPE INT NOT NULL, SHIPMENT_METHOD INT NOT NULL, INPUT_SOURCE INT NOT NULL, PRICE INT NOT NULL);
CREATE TABLE SHIPMENT_METHOD(ID INT PRIMARY KEY, NAME VARCHAR(128) NOT NULL);
-- add-ons (sold with an article: wall holders, extra pages, postage) with their categories (ids of
-- AddonCategory), the articles they go with, and their price in cents
CREATE TABLE ADDON(ID INT PRIMARY KEY, NAME VARCHAR(128) NOT NULL, EDITOR_NAME VARCHAR(128), PRICE INT NOT NULL);
CREATE TABLE ADDON_CATEGORY(ADDON_ID INT NOT NULL, CATEGORY_ID INT NOT NULL, PRIMARY KEY(ADDON_ID, CATEGORY_ID), FOREIGN KEY(ADDON_ID) REFERENCES ADDON(ID));
CREATE TABLE ARTICLE_ADDON(ARTICLE_ID INT NOT NULL, ADDON_ID INT NOT NULL, PRIMARY KEY(ARTICLE_ID, ADDON_ID),
  FOREIGN KEY(ARTICLE_ID) REFERENCES ARTICLE(ID), FOREIGN KEY(ADDON_ID) REFERENCES ADDON(ID));
-- display names of payment methods, credit cards and online transfer methods by their XTCI ids
CREATE TABLE DISPLAY_NAME(KIND VARCHAR(32) NOT NULL, ID VARCHAR(64) NOT NULL, NAME VARCHAR(128) NOT NULL, PRIMARY KEY(KIND, ID));
CREATE TABLE LAYOUT(ID INT PRIMARY KEY, CATEGORY_ID INT NOT NULL, NAME VARCHAR(64) NOT NULL, IMAGE_AREAS INT NOT NULL, TEXT_AREAS INT NOT NULL);
-- the one-colour backgrounds (colour table of the editors): id, RGB, place in the table
CREATE TABLE BACKGROUND_COLOR(ID VARCHAR(64) PRIMARY KEY, COLOR INT NOT NULL, SORT INT NOT NULL);

INSERT INTO SETTING VALUES('currency', 'EUR');
INSERT INTO SETTING VALUES('inputSource', '1');

INSERT INTO ARTICLE VALUES(1001, 'photobook', 1, 'Photobook A4 hardcover', 'Photobook A4', 210, 297, 26, 154, 2, 'photobook_digital_matte', 'hard', NULL, NULL);
-- the photobook the start screen's photobook tile preselects (RemoteSetting.DEFAULT_PHOTOBOOK)
INSERT INTO ARTICLE VALUES(9759, 'photobook', 1, 'Photobook A4 landscape hardcover', 'Photobook A4 landscape', 297, 210, 26, 154, 2, 'photobook_digital_matte', 'hard', NULL, NULL);
-- the developer screen's test book (UIS_Development)
INSERT INTO ARTICLE VALUES(8068, 'photobook', 1, 'Photobook A4 portrait hardcover', 'Photobook A4 portrait', 210, 297, 26, 154, 2, 'photobook_digital_matte', 'hard', NULL, NULL);
INSERT INTO ARTICLE VALUES(1002, 'photobook', 1, 'Photobook A5 softcover', 'Photobook A5', 148, 210, 26, 106, 2, 'photobook_digital_matte', 'soft', NULL, NULL);
-- the A4 format's softcover beside its hardcovers 1001 and 8068
INSERT INTO ARTICLE VALUES(1003, 'photobook', 1, 'Photobook A4 softcover', 'Photobook A4', 210, 297, 26, 106, 2, 'photobook_digital_matte', 'soft', NULL, NULL);
-- the calendar's type is the product code of its designs (the design portal lists the styles by it)
INSERT INTO ARTICLE VALUES(2001, 'PCAL30x40', 1, 'Wall calendar A4', 'Wall calendar A4', 210, 297, 0, 0, NULL, 'calendar_photopaper_glossy', NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(2101, 'adventcalendar', 1, 'Advent calendar', 'Advent calendar', 340, 235, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(3001, 'print', 3, 'Print 10x15', 'Print 10x15', 100, 150, 0, 0, NULL, 'p_premium_glossy', NULL, 118, 59);
INSERT INTO ARTICLE VALUES(3002, 'print', 3, 'Print 13x18', 'Print 13x18', 130, 180, 0, 0, NULL, 'p_premium_glossy', NULL, 118, 59);
-- the instant print made in the store (its format's category names it: DFM_InstantPrint:10x15ip)
INSERT INTO ARTICLE VALUES(3201, 'instantprint', 3, 'Instant print 10x15', 'Instant print 10x15', 100, 150, 0, 0, NULL, 'p_premium_glossy', NULL, 118, 59);
INSERT INTO ARTICLE VALUES(3101, 'printcreative', 3, 'Creative print', 'Creative print', 100, 150, 0, 0, NULL, 'p_premium_glossy', NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(4001, 'walldecor', 1, 'Poster 30x30', 'Poster 30x30', 300, 300, 0, 0, NULL, 'p_premium_matt', NULL, NULL, NULL);
-- the panorama poster (the photo page's panorama tile) and the wall art of the other materials
INSERT INTO ARTICLE VALUES(4101, 'walldecor', 1, 'Panorama poster 42x30', 'Panorama poster 42x30', 420, 297, 0, 0, NULL, 'p_premium_glossy', NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(4201, 'walldecor', 1, 'Photo screen 30x30', 'Photo screen 30x30', 300, 300, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(4301, 'walldecor', 1, 'Acrylic glass 30x30', 'Acrylic glass 30x30', 300, 300, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(4401, 'walldecor', 1, 'Alu-Dibond 30x30', 'Alu-Dibond 30x30', 300, 300, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(4501, 'walldecor', 1, 'Foam board 30x30', 'Foam board 30x30', 300, 300, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(5001, 'card', 1, 'Greeting card square', 'Greeting card square', 145, 145, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(5101, 'postcard', 2, 'Postcard', 'Postcard', 148, 105, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(6001, 'mobilecase', 1, 'Mobile case hard', 'Mobile case hard', 71, 146, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(7001, 'eventbox', 1, 'Event box', 'Event box', 200, 200, 0, 0, NULL, NULL, NULL, NULL, NULL);
-- the event boxes of the start screen (their product pages name the ids; the type is the product code of their designs)
INSERT INTO ARTICLE VALUES(7996, 'EVT1', 1, 'Event box Valentine''s Day', 'Event box Valentine''s Day', 200, 200, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ARTICLE VALUES(7997, 'EVT2', 1, 'Event box Easter', 'Event box Easter', 200, 200, 0, 0, NULL, NULL, NULL, NULL, NULL);

-- photobook 1, photobook_large 4, a4 11, portrait 67; photobook_mini 2, a5_across 10, landscape 68
INSERT INTO ARTICLE_CATEGORY VALUES(1001, 1), (1001, 4), (1001, 11), (1001, 67);
INSERT INTO ARTICLE_CATEGORY VALUES(8068, 1), (8068, 4), (8068, 11), (8068, 67);
INSERT INTO ARTICLE_CATEGORY VALUES(9759, 1), (9759, 4), (9759, 12), (9759, 68);
INSERT INTO ARTICLE_CATEGORY VALUES(1002, 1), (1002, 2), (1002, 10), (1002, 68);
INSERT INTO ARTICLE_CATEGORY VALUES(1003, 1), (1003, 4), (1003, 11), (1003, 67);
-- calendar 15, wall_calendar 16, size_a4 40, foto_paper_print 29 (its photo paper); advent_calendar 18, choco_self_filling 21
INSERT INTO ARTICLE_CATEGORY VALUES(2001, 15), (2001, 16), (2001, 29), (2001, 40), (2001, 67);
INSERT INTO ARTICLE_CATEGORY VALUES(2101, 18), (2101, 21), (2101, 68);
-- photoprint 22, print_simple 24, normal_print 25, glossy_print 27, size10x15 31, size13x18 32
INSERT INTO ARTICLE_CATEGORY VALUES(3001, 22), (3001, 24), (3001, 25), (3001, 27), (3001, 31);
INSERT INTO ARTICLE_CATEGORY VALUES(3002, 22), (3002, 24), (3002, 25), (3002, 27), (3002, 32);
-- instant_print 0x50000, its 10x15 format 0x50001, size10x15 31
INSERT INTO ARTICLE_CATEGORY VALUES(3201, 327680), (3201, 327681), (3201, 31);
-- print_creative 47
INSERT INTO ARTICLE_CATEGORY VALUES(3101, 47);
-- wall_deco 42, poster 43, size30x30 38, quadratic 69
INSERT INTO ARTICLE_CATEGORY VALUES(4001, 42), (4001, 43), (4001, 38), (4001, 69);
-- poster_panorama 45, size_a3 41, landscape 68; photoscreen 46, material_acryl_glass 48, material_alu_dibond 49, material_hard_foam 50
INSERT INTO ARTICLE_CATEGORY VALUES(4101, 42), (4101, 45), (4101, 41), (4101, 68);
INSERT INTO ARTICLE_CATEGORY VALUES(4201, 42), (4201, 46), (4201, 38), (4201, 69), (4301, 42), (4301, 48), (4301, 38), (4301, 69);
INSERT INTO ARTICLE_CATEGORY VALUES(4401, 42), (4401, 49), (4401, 38), (4401, 69), (4501, 42), (4501, 50), (4501, 38), (4501, 69);
-- greeting_card 51, card_all 52, card_square 54; postcards 57, card_postcard 53
INSERT INTO ARTICLE_CATEGORY VALUES(5001, 51), (5001, 52), (5001, 54), (5001, 69);
INSERT INTO ARTICLE_CATEGORY VALUES(5101, 57), (5101, 53), (5101, 68);
-- mobile_case 58, hard_mobile_case 59; event_box 64
INSERT INTO ARTICLE_CATEGORY VALUES(6001, 58), (6001, 59);
INSERT INTO ARTICLE_CATEGORY VALUES(7001, 64);
-- event_box_easter 65, event_box_valentines_day 66
INSERT INTO ARTICLE_CATEGORY VALUES(7996, 64), (7996, 66), (7997, 64), (7997, 65);

-- base prices (DISCOUNT_TYPE NULL) and quantity discounts; delivery 1 mail, 3 store
INSERT INTO PRICE VALUES(1001, NULL, 1, 2995, 1, 1), (1002, NULL, 1, 1495, 1, 1), (9759, NULL, 1, 2995, 1, 1), (8068, NULL, 1, 2995, 1, 1), (1003, NULL, 1, 2495, 1, 1), (2001, NULL, 1, 1995, 1, 1), (2101, NULL, 1, 2499, 1, 1);
INSERT INTO PRICE VALUES(3001, NULL, 1, 19, 3, 1), (3001, NULL, 1, 12, 1, 1), (3001, 'QUANTITY', 50, 15, 3, 1), (3001, 'QUANTITY', 100, 11, 3, 1);
INSERT INTO PRICE VALUES(3002, NULL, 1, 39, 3, 1), (3002, NULL, 1, 29, 1, 1), (3002, 'QUANTITY', 50, 33, 3, 1);
INSERT INTO PRICE VALUES(3201, NULL, 1, 25, 3, 1), (3201, NULL, 1, 25, 3, 2);
INSERT INTO PRICE VALUES(3101, NULL, 1, 99, 1, 1), (4001, NULL, 1, 1299, 1, 1),
  (4101, NULL, 1, 1999, 1, 1), (4201, NULL, 1, 2999, 1, 1), (4301, NULL, 1, 4999, 1, 1), (4401, NULL, 1, 3999, 1, 1), (4501, NULL, 1, 2499, 1, 1), (5001, NULL, 1, 249, 1, 1), (5001, 'QUANTITY', 10, 199, 1, 1), (5101, NULL, 1, 199, 1, 1), (6001, NULL, 1, 1999, 1, 1),
  (7001, NULL, 1, 1499, 1, 1), (7996, NULL, 1, 1499, 1, 1), (7997, NULL, 1, 1499, 1, 1);

INSERT INTO DESIGN VALUES(1, 1, 'classic'), (2, 1, 'travel'), (3, 15, 'classic'), (4, 18, 'christmas'), (5, 51, 'birthday'), (6, 57, 'greetings'),
  (7, 64, 'easter'), (8, 58, 'blank');
INSERT INTO LAYOUT VALUES(1, 1, 'one photo', 1, 0), (2, 1, 'two photos', 2, 0), (3, 1, 'four photos with title', 4, 1), (4, 15, 'month photo', 1, 1),
  (5, 51, 'card front', 1, 1), (6, 57, 'postcard front', 1, 0), (7, 42, 'poster', 1, 0),
  (8, 1, 'three photos', 3, 0), (9, 1, 'four photos', 4, 0), (10, 1, 'five photos', 5, 0), (11, 1, 'six photos', 6, 0),
  (12, 1, 'title', 0, 1), (13, 1, 'one photo with caption', 1, 1);
INSERT INTO BACKGROUND_COLOR VALUES('mc_white', 16777215, 1), ('mc_sand', 15128749, 2), ('mc_red', 12597547, 3), ('mc_navy', 1779068, 4),
  ('mc_black', 0, 5);

INSERT INTO PRODUCTION_DEFINITIONS VALUES(1001, '/productdefinitions/1001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(9759, '/productdefinitions/9759.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(8068, '/productdefinitions/1001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(1002, '/productdefinitions/1002.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(1003, '/productdefinitions/1001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(2001, '/productdefinitions/2001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(2101, '/productdefinitions/2101.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(3001, '/productdefinitions/3001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(3002, '/productdefinitions/3002.xml');
-- the creative print: a 10x15 print's construction manual
INSERT INTO PRODUCTION_DEFINITIONS VALUES(3101, '/productdefinitions/3001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(3201, '/productdefinitions/3001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(4001, '/productdefinitions/4001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(4101, '/productdefinitions/4101.xml');
-- the other materials: the 30x30 poster's construction manual
INSERT INTO PRODUCTION_DEFINITIONS VALUES(4201, '/productdefinitions/4001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(4301, '/productdefinitions/4001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(4401, '/productdefinitions/4001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(4501, '/productdefinitions/4001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(5001, '/productdefinitions/5001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(5101, '/productdefinitions/5101.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(6001, '/productdefinitions/6001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(7001, '/productdefinitions/7001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(7996, '/productdefinitions/7001.xml');
INSERT INTO PRODUCTION_DEFINITIONS VALUES(7997, '/productdefinitions/7001.xml');

INSERT INTO SHIPPING VALUES(1, 1, 1, 1, 495), (2, 1, 1, 1, 0), (3, 1, 1, 1, 295), (1, 3, 1, 1, 0), (3, 3, 1, 1, 0);
INSERT INTO SHIPMENT_METHOD VALUES(1, 'Standard delivery');
INSERT INTO DISPLAY_NAME VALUES('payment', 'BILL', 'Invoice'), ('payment', 'CREDIT_CARD', 'Credit card'), ('payment', 'PAYPAL', 'PayPal'),
  ('payment', 'PAYMENT_AT_STORE', 'Payment at the store'), ('payment', 'DEBIT_NOTE', 'Direct debit'), ('payment', 'CASH_ON_DELIVERY', 'Cash on delivery'),
  ('payment', 'ONLINE_TRANSFER', 'Online transfer'), ('creditcard', 'VISA', 'Visa'), ('creditcard', 'MASTER_CARD', 'Mastercard'),
  ('creditcard', 'AMERICAN_EXPRESS', 'American Express'), ('onlinetransfer', 'IDEAL', 'iDEAL');
INSERT INTO ADDON VALUES(9001, 'Wall holder', 'Wall holder', 499), (9002, 'Two additional pages', 'Additional pages', 150), (9003, 'Postage', 'Postage', 95);
INSERT INTO ADDON_CATEGORY VALUES(9001, 9), (9002, 11), (9003, 2);
INSERT INTO ARTICLE_ADDON VALUES(4001, 9001), (4301, 9001), (4401, 9001), (4501, 9001), (1001, 9002), (8068, 9002), (1002, 9002), (1003, 9002), (9759, 9002), (5101, 9003);
-- the photobooks' papers are those that the book configuration's paper list sorts by (SortOrderPaper):
-- book print (matt), and for the A4 format's hardcover 8068 photo paper (glossy)
UPDATE ARTICLE SET PAPER = 'book_print_matt' WHERE TYPE = 'photobook';
UPDATE ARTICLE SET PAPER = 'book_photopaper_glossy' WHERE ID = 8068;

-- the developer screen's test calendar, test card and its card design chooser's card (UIS_Development), like the calendar 2001 and the card 5001
INSERT INTO ARTICLE(ID, TYPE, SHIPPING_GROUP, NAME, EDITOR_NAME, WIDTH, HEIGHT, MIN_PAGES, MAX_PAGES, PAGE_STEP, PAPER, COVER) VALUES(9286, 'PCAL30x40', 1, 'Wall calendar A4 test', 'Wall calendar A4', 210, 297, 0, 0, NULL, 'calendar_photopaper_glossy', NULL);
INSERT INTO ARTICLE(ID, TYPE, SHIPPING_GROUP, NAME, EDITOR_NAME, WIDTH, HEIGHT, MIN_PAGES, MAX_PAGES, PAGE_STEP, PAPER, COVER) VALUES(7235, 'card', 1, 'Greeting card square test', 'Greeting card square', 145, 145, 0, 0, NULL, NULL, NULL),
  (9101, 'card', 1, 'Greeting card square design test', 'Greeting card square', 145, 145, 0, 0, NULL, NULL, NULL);
INSERT INTO ARTICLE_CATEGORY VALUES(9286, 15), (9286, 16), (9286, 29), (9286, 40), (9286, 67), (7235, 51), (7235, 52), (7235, 54), (7235, 69), (9101, 51), (9101, 52), (9101, 54), (9101, 69);
INSERT INTO PRICE VALUES(9286, NULL, 1, 1995, 1, 1), (7235, NULL, 1, 249, 1, 1), (9101, NULL, 1, 249, 1, 1);
INSERT INTO PRODUCTION_DEFINITIONS VALUES(9286, '/productdefinitions/2001.xml'), (7235, '/productdefinitions/5001.xml'), (9101, '/productdefinitions/5001.xml');

-- the price list's book types (ViewCreatorPhotobook.BookType) of the formats above, priced by an article each: compact panorama
-- (a5_across), large (a4), large panorama (a4_across), at the price of the format's cheapest book; in no category, so no flow offers them
INSERT INTO ARTICLE(ID, TYPE, SHIPPING_GROUP, NAME, EDITOR_NAME, WIDTH, HEIGHT, MIN_PAGES, MAX_PAGES, PAGE_STEP, PAPER, COVER) VALUES(8075, 'photobook', 1, 'Photobook compact panorama', 'Photobook A5 landscape', 210, 148, 26, 106, 2, 'book_print_matt', 'soft'),
  (9206, 'photobook', 1, 'Photobook large', 'Photobook A4', 210, 297, 26, 106, 2, 'book_print_matt', 'soft'), (8579, 'photobook', 1, 'Photobook large panorama', 'Photobook A4 landscape', 297, 210, 26, 154, 2, 'book_print_matt', 'hard');
INSERT INTO PRICE VALUES(8075, NULL, 1, 1495, 1, 1), (9206, NULL, 1, 2495, 1, 1), (8579, NULL, 1, 2995, 1, 1);
