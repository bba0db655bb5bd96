-- Database of the tutor: every table and sequence that DBTool's SQL names.
-- Run as the server's root: mariadb < src/main/sql/schema.sql (re-running starts from empty).
DROP DATABASE IF EXISTS pathtutor;
CREATE DATABASE pathtutor;
-- the server may skip name resolution: JDBC's TCP connection then comes from 127.0.0.1
CREATE USER IF NOT EXISTS 'pathtutor'@'localhost' IDENTIFIED BY 'pathtutor';
CREATE USER IF NOT EXISTS 'pathtutor'@'127.0.0.1' IDENTIFIED BY 'pathtutor';
GRANT ALL PRIVILEGES ON pathtutor.* TO 'pathtutor'@'localhost';
GRANT ALL PRIVILEGES ON pathtutor.* TO 'pathtutor'@'127.0.0.1';
USE pathtutor;

CREATE TABLE experiment (experiment_id INT PRIMARY KEY, experiment_name VARCHAR(255));
CREATE TABLE experiment_condition (experiment_condition_id INT PRIMARY KEY,
  experiment_condition_name VARCHAR(255), experiment_id INT, case_sequence_id INT);
CREATE TABLE student (student_id INT PRIMARY KEY, username VARCHAR(255), password VARCHAR(255),
  experiment_id INT, admin CHAR(1));
CREATE TABLE student_info (student_info_id INT PRIMARY KEY, name VARCHAR(255), value TEXT,
  student_id INT);
CREATE TABLE protocol_session (session_id INT PRIMARY KEY, time_stamp DATETIME(3), student_id INT,
  tutor_version VARCHAR(255), client_version VARCHAR(255), experiment_condition_id INT);
CREATE TABLE test_session (session_id INT PRIMARY KEY, timestamp DATETIME(3), student_id INT,
  experiment_condition_id INT);
CREATE TABLE node_event (node_event_id INT PRIMARY KEY, node_event_type VARCHAR(255),
  node_event_label VARCHAR(255), node_event_parent VARCHAR(255), response_type VARCHAR(255),
  error_code VARCHAR(255), action VARCHAR(255), one_to_many VARCHAR(255), many_to_many VARCHAR(255),
  jess_command TEXT, time_stamp DATETIME(3), tutor_response_id INT, session_id INT,
  implicitly_absent VARCHAR(255), is_absent VARCHAR(255), feedback_status VARCHAR(255),
  problem_feedback_mode VARCHAR(255), slide_name VARCHAR(255), probability_observed VARCHAR(255));
CREATE TABLE student_model_change (student_model_change_id INT PRIMARY KEY, state TEXT,
  node_event_id INT);
CREATE TABLE student_model_input (student_model_input_id INT PRIMARY KEY, name VARCHAR(255),
  value TEXT, student_model_change_id INT);
CREATE TABLE client_event (client_event_id INT PRIMARY KEY, type VARCHAR(255), label VARCHAR(255),
  id VARCHAR(255), object_description TEXT, parent VARCHAR(255), action VARCHAR(255),
  time_stamp DATETIME(3), client_message_id VARCHAR(255), session_id INT);
CREATE TABLE client_event_input (client_event_input_id INT PRIMARY KEY, name VARCHAR(255),
  value TEXT, client_event_id INT);
CREATE TABLE interface_event (interface_event_id INT PRIMARY KEY, type VARCHAR(255),
  label VARCHAR(255), id VARCHAR(255), object_description TEXT, parent VARCHAR(255),
  action VARCHAR(255), time_stamp DATETIME(3), interface_message_id VARCHAR(255), session_id INT,
  client_event_id INT);
CREATE TABLE interface_event_input (interface_event_input_id INT PRIMARY KEY, name VARCHAR(255),
  value TEXT, interface_event_id INT);
CREATE TABLE tutor_response (tutor_response_id INT PRIMARY KEY, response_type VARCHAR(255),
  error_code VARCHAR(255), next_step_type VARCHAR(255), next_step_label VARCHAR(255),
  next_step_parent VARCHAR(255), next_step_id VARCHAR(255), time_stamp DATETIME(3),
  tutor_message_id VARCHAR(255), client_event_id INT, session_id INT, node_event_id INT);
CREATE TABLE tutor_response_input (tutor_response_input_id INT PRIMARY KEY, name VARCHAR(255),
  value TEXT, tutor_response_id INT);
CREATE TABLE tutor_case (case_id INT PRIMARY KEY, case_name VARCHAR(255));
CREATE TABLE case_list (case_id INT, experiment_condition_id INT, order_number INT);
CREATE TABLE case_sequence_item (case_sequence_id INT, case_id INT, order_number INT);
CREATE TABLE case_sequence_input (case_sequence_id INT, time_interval FLOAT, case_number INT,
  name VARCHAR(255), value TEXT);
CREATE TABLE problem_event (problem_event_id INT PRIMARY KEY, session_id INT, case_id INT,
  problem_state VARCHAR(255), timestamp DATETIME(3));
CREATE TABLE tutor_case_test_list (id INT PRIMARY KEY, case_id INT, student_id INT,
  tutor_domain VARCHAR(255), component VARCHAR(255), status VARCHAR(255), time_stamp DATETIME(3));
CREATE TABLE mc_error_summary (mc_error_summary_id INT PRIMARY KEY, session_id INT,
  representativeness_counter VARCHAR(255));
CREATE TABLE mc_error (mc_error_id INT PRIMARY KEY, mc_error_summary_id INT,
  error_name VARCHAR(255), error_code VARCHAR(255), error_message TEXT);
CREATE TABLE hint_model (hint_model_id INT PRIMARY KEY, session_id INT, num_hints VARCHAR(255),
  num_failures VARCHAR(255), num_confirms VARCHAR(255));

CREATE SEQUENCE student_seq;
CREATE SEQUENCE student_info_seq;
CREATE SEQUENCE protocol_session_seq;
CREATE SEQUENCE test_session_seq;
CREATE SEQUENCE node_event_seq;
CREATE SEQUENCE student_model_change_seq;
CREATE SEQUENCE student_model_input_seq;
CREATE SEQUENCE client_event_seq;
CREATE SEQUENCE client_event_input_seq;
CREATE SEQUENCE interface_event_seq;
CREATE SEQUENCE interface_event_input_seq;
CREATE SEQUENCE tutor_response_seq;
CREATE SEQUENCE tutor_response_input_seq;
CREATE SEQUENCE tutor_case_seq;
CREATE SEQUENCE problem_event_seq;
CREATE SEQUENCE tutor_case_test_list_seq;
CREATE SEQUENCE mc_error_summary_seq;
CREATE SEQUENCE mc_error_seq;
CREATE SEQUENCE hint_model_seq;

-- the study that web.xml names for new accounts
INSERT INTO experiment (experiment_id, experiment_name) VALUES (1, 'Deployment');
