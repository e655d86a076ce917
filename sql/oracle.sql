-- CRIMSON schema for Oracle.
CREATE TABLE TREES (
  id               VARCHAR2(255) NOT NULL PRIMARY KEY,
  notes            VARCHAR2(4000),
  newick           CLOB,
  num_species      NUMBER(10),
  num_leaves       NUMBER(10),
  is_binary        NUMBER(1),
  is_ultrametric   NUMBER(1),
  min_level        NUMBER(10),
  max_level        NUMBER(10),
  min_stem_length  BINARY_DOUBLE,
  max_stem_length  BINARY_DOUBLE,
  min_temp_depth   BINARY_DOUBLE,
  max_temp_depth   BINARY_DOUBLE
);

CREATE TABLE PARTITIONS (
  id        VARCHAR2(255) NOT NULL PRIMARY KEY,
  tree_id   VARCHAR2(255),
  model_id  VARCHAR2(255),
  notes     VARCHAR2(4000),
  length    NUMBER(10)
);

CREATE TABLE PART_DATA (
  partition_id  VARCHAR2(255) NOT NULL,
  species_id    VARCHAR2(255) NOT NULL,
  sequence      CLOB,
  structure     CLOB,
  PRIMARY KEY (partition_id, species_id)
);

CREATE TABLE MODELS (
  id       VARCHAR2(255) NOT NULL PRIMARY KEY,
  notes    VARCHAR2(4000),
  details  CLOB
);

CREATE TABLE QUERIES (
  id                 VARCHAR2(255) NOT NULL PRIMARY KEY,
  tree_id            VARCHAR2(255),
  notes              VARCHAR2(4000),
  leaf_select        NUMBER(10),
  num_leaves         NUMBER(10),
  temp_depth_thresh  BINARY_DOUBLE,
  level_thresh       NUMBER(10),
  seq_select         NUMBER(10),
  num_pos            NUMBER(10),
  seed               NUMBER(19),
  leaves             CLOB,
  partitions         CLOB,
  positions          CLOB
);
