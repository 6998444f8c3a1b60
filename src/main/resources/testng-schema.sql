-- Tables that TestngListener writes through TestngMapper.
CREATE TABLE IF NOT EXISTS testng_statistic (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    unique_tag VARCHAR(64),
    project_name VARCHAR(128),
    suite_name VARCHAR(255),
    xml_test_name VARCHAR(255),
    class_name VARCHAR(255),
    test_name VARCHAR(255),
    assertion VARCHAR(8),
    test_anno_info VARCHAR(512),
    test_parameters VARCHAR(1024),
    expect VARCHAR(1024),
    err_message TEXT,
    stack_trace VARCHAR(1024),
    inter_name VARCHAR(255),
    method_name VARCHAR(255),
    inter_path VARCHAR(255),
    method_parameters VARCHAR(1024),
    protocol_type VARCHAR(16),
    test_result VARCHAR(16),
    duration VARCHAR(32),
    start_time VARCHAR(32),
    finish_time VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS testng_case (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    project_name VARCHAR(128),
    psm_key VARCHAR(128),
    test_class VARCHAR(255),
    test_method VARCHAR(255),
    version INT,
    test_desc VARCHAR(512),
    protocol_type VARCHAR(16),
    inter_name VARCHAR(255)
);
