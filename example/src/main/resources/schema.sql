create table book (id bigint primary key, book_title varchar(64));
