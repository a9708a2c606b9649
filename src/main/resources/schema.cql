CREATE KEYSPACE IF NOT EXISTS vehicle
	WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

CREATE TABLE IF NOT EXISTS vehicle.vehicleinfo (
	uuid text PRIMARY KEY,
	vehicletype text,
	enginenumber text,
	vehicleid int,
	vehiclenumber text,
	registeredcity text,
	tagtype text,
	vehicleseqnumber int,
	vehiclespeed int,
	txntime timestamp,
	tollplazaid text,
	taginstitution text,
	tagnumber text,
	tagstatus text,
	laneid int,
	accountstatus text,
	fileurl text
);
