-- Tables read by the sql source loader, the sql model loader, in_labels and contains_weakness_pwd.
CREATE TABLE IF NOT EXISTS xdata_source (
    id INT AUTO_INCREMENT PRIMARY KEY,
    definition TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS xdata_model (
    id INT AUTO_INCREMENT PRIMARY KEY,
    definition TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS xdata_label (
    id INT AUTO_INCREMENT PRIMARY KEY,
    type VARCHAR(64) NOT NULL,
    label VARCHAR(128) NOT NULL,
    substance VARCHAR(255) NOT NULL,
    INDEX idx_type_label (type, label)
);

CREATE TABLE IF NOT EXISTS xdata_weakness_password (
    password_sha2 CHAR(64) PRIMARY KEY
);
