create table if not exists t_user (id bigint primary key, user_name varchar(64), dept_id varchar(16), create_time timestamp, version int default 0);
create table if not exists t_dept (id bigint primary key, dept_name varchar(64));
