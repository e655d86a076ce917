-- CRIMSON schema for MySQL / MariaDB.
-- The program names these tables in upper and lower case, so the server must run with
-- lower_case_table_names=1.
CREATE TABLE TREES (
  id               VARCHAR(255) NOT NULL PRIMARY KEY,
  notes            VARCHAR(4000),
  newick           LONGTEXT,
  num_species      INT,
  num_leaves       INT,
  is_binary        INT,
  is_ultrametric   INT,
  min_level        INT,
  max_level        INT,
  min_stem_length  DOUBLE,
  max_stem_length  DOUBLE,
  min_temp_depth   DOUBLE,
  max_temp_depth   DOUBLE
);

CREATE TABLE PARTITIONS (
  id        VARCHAR(255) NOT NULL PRIMARY KEY,
  tree_id   VARCHAR(255),
  model_id  VARCHAR(255),
  notes     VARCHAR(4000),
  length    INT
);

CREATE TABLE PART_DATA (
  partition_id  VARCHAR(255) NOT NULL,
  species_id    VARCHAR(255) NOT NULL,
  sequence      LONGTEXT,
  structure     LONGTEXT,
  PRIMARY KEY (partition_id, species_id)
);

CREATE TABLE MODELS (
  id       VARCHAR(255) NOT NULL PRIMARY KEY,
  notes    VARCHAR(4000),
  details  LONGTEXT
);

CREATE TABLE QUERIES (
  id                 VARCHAR(255) NOT NULL PRIMARY KEY,
  tree_id            VARCHAR(255),
  notes              VARCHAR(4000),
  leaf_select        INT,
  num_leaves         INT,
  temp_depth_thresh  DOUBLE,
  level_thresh       INT,
  seq_select         INT,
  num_pos            INT,
  seed               BIGINT,
  leaves             LONGTEXT,
  partitions         LONGTEXT,
  positions          LONGTEXT
);
