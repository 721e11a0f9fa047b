-- Stand-in for the EMS source: one row per server disk, so web-01 has two rows under one
-- mapping id and gets two group-list entries.

CREATE TABLE ems_server (
    server_id   TEXT NOT NULL,
    host_name   TEXT NOT NULL,
    description TEXT,
    os_name     TEXT,
    cpu_count   INTEGER,
    disk_name   TEXT,
    disk_size   INTEGER
);

INSERT INTO ems_server (server_id, host_name, description, os_name, cpu_count, disk_name, disk_size) VALUES
    ('SRV-001', 'web-01', 'Web server', 'Debian 12', 4, 'sda', 100),
    ('SRV-001', 'web-01', 'Web server', 'Debian 12', 4, 'sdb', 500),
    ('SRV-002', 'db-01', 'Database server', 'Debian 12', 8, 'sda', 200);
