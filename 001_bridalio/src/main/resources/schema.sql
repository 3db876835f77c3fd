CREATE TABLE IF NOT EXISTS configuration (name varchar(255) primary key, value varchar(4000));
CREATE TABLE IF NOT EXISTS users (id bigserial primary key, name varchar(255), username varchar(255) not null unique, password varchar(255));
CREATE TABLE IF NOT EXISTS users_roles (username varchar(255) not null references users (username) on delete cascade, role varchar(64) not null, primary key (username, role));
-- a shared subject may have no quota subject (databases made while these columns were NOT NULL)
ALTER TABLE IF EXISTS subject ALTER COLUMN quota_subject_guid DROP NOT NULL, ALTER COLUMN quota_subject_creation_date DROP NOT NULL;
