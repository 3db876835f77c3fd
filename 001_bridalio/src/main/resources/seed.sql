INSERT INTO entitlement (guid, summary, discriminator) VALUES ('default', 'Default', 'NONE') ON CONFLICT DO NOTHING;
INSERT INTO entitlement_mapping (id, type, target_type, priority, value, entitlement_id) SELECT nextval('entitlement_mapping_sequence'), 'GROUP', 'PERSONAL', 1, '*', 'default' WHERE NOT EXISTS (SELECT 1 FROM entitlement_mapping WHERE type = 'GROUP' AND value = '*');
INSERT INTO api_user (id, name, state, invalid_login_count, deleted) SELECT nextval('api_user_sequence'), 'safeq', 'ENABLED', 0, -1 WHERE NOT EXISTS (SELECT 1 FROM api_user WHERE name = 'safeq' AND deleted = -1);
