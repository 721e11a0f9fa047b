-- Tables of the itsm database that zeniusQuery.xml reads and writes.

CREATE TABLE cmdb_class (
    class_id   TEXT PRIMARY KEY,
    class_name TEXT NOT NULL
);

CREATE TABLE cmdb_type (
    type_id    TEXT PRIMARY KEY,
    type_alias TEXT NOT NULL UNIQUE,
    type_name  TEXT NOT NULL,
    type_icon  TEXT,
    class_id   TEXT NOT NULL REFERENCES cmdb_class (class_id)
);

-- A group-list attribute keeps its child attribute ids in attribute_value:
-- {"option":[{"id":"…"}]}
CREATE TABLE cmdb_attribute (
    attribute_id    TEXT PRIMARY KEY,
    attribute_name  TEXT NOT NULL,
    attribute_desc  TEXT,
    attribute_type  TEXT NOT NULL,
    attribute_text  TEXT,
    attribute_value TEXT,
    mapping_id      TEXT
);

CREATE TABLE cmdb_class_attribute (
    class_id      TEXT NOT NULL REFERENCES cmdb_class (class_id),
    attribute_id  TEXT NOT NULL REFERENCES cmdb_attribute (attribute_id),
    attribute_seq INTEGER NOT NULL,
    PRIMARY KEY (class_id, attribute_id)
);

-- The last CI number handed out under each numbering rule, in the "A-B-number" form.
CREATE TABLE numbering_rule (
    numbering_id TEXT PRIMARY KEY,
    last_no      TEXT NOT NULL
);

CREATE TABLE cmdb_ci (
    ci_id      TEXT PRIMARY KEY,
    ci_no      TEXT NOT NULL,
    ci_name    TEXT NOT NULL,
    ci_desc    TEXT,
    ci_status  TEXT NOT NULL,
    type_id    TEXT NOT NULL REFERENCES cmdb_type (type_id),
    interlink  BOOLEAN NOT NULL,
    mapping_id TEXT NOT NULL
);

CREATE TABLE cmdb_ci_data (
    ci_id        TEXT NOT NULL,
    attribute_id TEXT NOT NULL,
    value        TEXT,
    PRIMARY KEY (ci_id, attribute_id)
);

CREATE TABLE cmdb_ci_group_list_data (
    ci_id           TEXT NOT NULL,
    attribute_id    TEXT NOT NULL,
    c_attribute_id  TEXT NOT NULL,
    c_attribute_seq INTEGER NOT NULL,
    c_value         TEXT,
    PRIMARY KEY (ci_id, attribute_id, c_attribute_id, c_attribute_seq)
);

CREATE TABLE cmdb_ci_history (
    history_id TEXT PRIMARY KEY,
    ci_id      TEXT NOT NULL,
    seq        INTEGER NOT NULL,
    ci_no      TEXT,
    ci_name    TEXT,
    ci_status  TEXT,
    type_id    TEXT,
    class_id   TEXT,
    ci_icon    TEXT,
    ci_desc    TEXT,
    interlink  BOOLEAN
);

CREATE TABLE cmdb_ci_data_history (
    history_id      TEXT PRIMARY KEY,
    ci_id           TEXT NOT NULL,
    seq             INTEGER NOT NULL,
    attribute_id    TEXT,
    attribute_name  TEXT,
    attribute_desc  TEXT,
    attribute_type  TEXT,
    attribute_text  TEXT,
    attribute_value TEXT,
    value           TEXT
);

CREATE TABLE cmdb_ci_group_list_data_history (
    history_id        TEXT PRIMARY KEY,
    seq               INTEGER NOT NULL,
    ci_id             TEXT NOT NULL,
    attribute_id      TEXT,
    c_attribute_id    TEXT,
    c_attribute_seq   INTEGER,
    c_attribute_name  TEXT,
    c_attribute_desc  TEXT,
    c_attribute_type  TEXT,
    c_attribute_text  TEXT,
    c_attribute_value TEXT,
    c_value           TEXT
);

CREATE TABLE if_cmdb_ci (
    ci_id      TEXT PRIMARY KEY,
    ci_no      TEXT NOT NULL,
    ci_name    TEXT NOT NULL,
    ci_desc    TEXT,
    ci_status  TEXT NOT NULL,
    type_id    TEXT NOT NULL,
    interlink  BOOLEAN NOT NULL,
    mapping_id TEXT NOT NULL
);

CREATE TABLE if_cmdb_ci_data (
    ci_id        TEXT NOT NULL,
    attribute_id TEXT NOT NULL,
    value        TEXT,
    PRIMARY KEY (ci_id, attribute_id)
);

CREATE TABLE if_cmdb_ci_group_list_data (
    ci_id           TEXT NOT NULL,
    attribute_id    TEXT NOT NULL,
    c_attribute_id  TEXT NOT NULL,
    c_attribute_seq INTEGER NOT NULL,
    c_value         TEXT,
    PRIMARY KEY (ci_id, attribute_id, c_attribute_id, c_attribute_seq)
);
