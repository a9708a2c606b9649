/*
 * Checks end to end that JSON events published to the Kafka topic pocTopic end up as rows in
 * Cassandra's vehicle.vehicleinfo table after KafkaConsumeToCassandra.main runs. The test sends
 * two events tagged with a random marker and runs the job on a background thread. It then polls
 * Cassandra for rows with that marker and stops the Spark streaming queries before asserting on
 * the rows.
 */
package com.poc.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.junit.Test;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.Row;

// Needs the servers of servers/start: Kafka on kafka:29092 and Cassandra on cassandra:9042.
public class KafkaConsumeToCassandraTest {

	@Test
	public void eventsOnTheTopicBecomeRowsWithTheirOwnUuid() throws Exception {
		// The random marker is stored as vehiclenumber, which keeps rows from earlier runs out of
		// the query results.
		String marker = "test-" + UUID.randomUUID();
		Properties props = new Properties();
		props.put("bootstrap.servers", "kafka:29092");
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(),
				new StringSerializer())) {
			producer.send(new ProducerRecord<>("pocTopic", "{\"vehicletype\":\"car\",\"vehicleid\":7,\"vehiclenumber\":\""
					+ marker + "\",\"vehiclespeed\":80,\"txntime\":\"2026-12-12T10:15:30.000Z\"}"));
			// The bus event has a non-numeric speed and no txntime, so its row is expected to have
			// a null vehiclespeed.
			producer.send(new ProducerRecord<>("pocTopic", "{\"vehicletype\":\"bus\",\"vehicleid\":8,\"vehiclenumber\":\""
					+ marker + "\",\"vehiclespeed\":\"fast\"}"));
		}
		Thread job = new Thread(() -> KafkaConsumeToCassandra.main(new String[0]));
		// Daemon, so a job that never returns cannot keep the JVM alive.
		job.setDaemon(true);
		job.start();

		List<Row> rows;
		try (CqlSession cassandra = CqlSession.builder().addContactPoint(new InetSocketAddress("cassandra", 9042))
				.withLocalDatacenter("datacenter1").build()) {
			PreparedStatement byMarker = cassandra.prepare(
					"SELECT * FROM vehicle.vehicleinfo WHERE vehiclenumber = ? ALLOW FILTERING");
			long deadline = System.currentTimeMillis() + 240_000;
			// Polls every 2 s until both rows appear or 240 s pass; on timeout the size assertion
			// reports the shortfall.
			do {
				Thread.sleep(2000);
				rows = cassandra.execute(byMarker.bind(marker)).all();
			} while (rows.size() < 2 && System.currentTimeMillis() < deadline);
		}
		// Stopping the active queries lets main return, so the join can finish within its 60 s
		// limit.
		for (StreamingQuery query : SparkSession.active().streams().active()) {
			query.stop();
		}
		job.join(60_000);

		assertEquals(2, rows.size());
		// vehicleid 7 sorts before 8, so the car row comes first.
		rows.sort((a, b) -> a.getInt("vehicleid") - b.getInt("vehicleid"));
		Row car = rows.get(0), bus = rows.get(1);
		assertEquals("car", car.getString("vehicletype"));
		assertEquals(80, car.getInt("vehiclespeed"));
		assertEquals(Instant.parse("2026-12-12T10:15:30Z"), car.getInstant("txntime"));
		assertEquals("bus", bus.getString("vehicletype"));
		assertNull(bus.getObject("vehiclespeed"));
		assertNotEquals(car.getString("uuid"), bus.getString("uuid"));
	}
}
