-- Stand-in for the ITSM's own content: one CMDB type with its class, its attributes (one of them a
-- group-list with two child attributes) and one CI numbering rule.

INSERT INTO cmdb_class (class_id, class_name) VALUES ('CLASS-SERVER', 'Server');

INSERT INTO cmdb_type (type_id, type_alias, type_name, type_icon, class_id)
VALUES ('TYPE-SERVER', 'server', 'Server', 'server.png', 'CLASS-SERVER');

INSERT INTO cmdb_attribute (attribute_id, attribute_name, attribute_desc, attribute_type, attribute_text, attribute_value, mapping_id) VALUES
    ('ATTR-OS', 'OS', 'Operating system', 'inputbox', NULL, NULL, 'os'),
    ('ATTR-CPU', 'CPU', 'Number of CPUs', 'inputbox', NULL, NULL, 'cpu'),
    ('ATTR-DISK', 'Disks', 'Disks of the server', 'group-list', NULL,
     '{"option":[{"id":"ATTR-DISK-NAME"},{"id":"ATTR-DISK-SIZE"}]}', 'disk'),
    ('ATTR-DISK-NAME', 'Disk name', NULL, 'inputbox', NULL, NULL, 'disk_name'),
    ('ATTR-DISK-SIZE', 'Disk size (GB)', NULL, 'inputbox', NULL, NULL, 'disk_size'),
    ('ATTR-OWNER', 'Owner', 'Responsible team', 'custom-code', NULL, NULL, NULL);

INSERT INTO cmdb_class_attribute (class_id, attribute_id, attribute_seq) VALUES
    ('CLASS-SERVER', 'ATTR-OS', 1),
    ('CLASS-SERVER', 'ATTR-CPU', 2),
    ('CLASS-SERVER', 'ATTR-DISK', 3),
    ('CLASS-SERVER', 'ATTR-OWNER', 4);

INSERT INTO numbering_rule (numbering_id, last_no) VALUES ('CI-NUMBERING', 'CI-2026-0000');
