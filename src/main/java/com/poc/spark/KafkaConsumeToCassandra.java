/*
 * Reads JSON vehicle records from a Kafka topic as a Spark structured stream, parses them into
 * typed columns and adds a random uuid column to each row. main builds one SparkContext and wraps
 * it in a SparkSession, defines the source, the parsing schema and a UUID UDF, then starts a
 * streaming query. That query is set up with a row-printing writer, a five-second trigger and
 * options naming a Cassandra keyspace and table. main then blocks on the query until it ends.
 */
package com.poc.spark;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.ForeachWriter;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.streaming.OutputMode;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.streaming.Trigger;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class KafkaConsumeToCassandra {

	public static void main(String[] args) {
		// local[*] runs Spark in-process with one worker thread per core; the Cassandra host is
		// given by name, so it must resolve from where the job runs.
		SparkConf sparkConf = new SparkConf().setAppName("sparkConsumer")
				.setMaster("local[*]")
				.set("spark.cassandra.connection.host", "cassandra")
				.set("spark.cassandra.connection.port", "9042");

		JavaSparkContext sparkContext = new JavaSparkContext(sparkConf);
		SparkSession sparkSession = SparkSession.builder()
				.sparkContext(sparkContext.sc()).getOrCreate();

		// With "earliest", a query that has no prior checkpoint starts from the oldest retained
		// offset of pocTopic.
		Dataset<Row> kafka = sparkSession.readStream().format("kafka")
				.option("kafka.bootstrap.servers", "kafka:29092")
				.option("subscribe", "pocTopic")
				.option("startingOffsets", "earliest").load();

		kafka.printSchema();

		// Kafka delivers value as binary, so it is cast to a string for from_json; the alias names
		// the dataset, and the column is still called value.
		Dataset<Row> vehicleRawDF = kafka.selectExpr(
				"CAST(value AS STRING)").as("vehicle");

		StructType vehicleSchema = new StructType(
				new StructField[] {
						new StructField("vehicletype", DataTypes.StringType,
								true, Metadata.empty()),
						new StructField("enginenumber", DataTypes.StringType,
								true, Metadata.empty()),
						new StructField("vehicleid", DataTypes.IntegerType,
								true, Metadata.empty()),
						new StructField("vehiclenumber",
								DataTypes.StringType, true, Metadata.empty()),
						new StructField("registeredcity", DataTypes.StringType,
								true, Metadata.empty()),
						new StructField("tagtype", DataTypes.StringType, true,
								Metadata.empty()),
						new StructField("vehicleseqnumber",
								DataTypes.IntegerType, true, Metadata.empty()),
						new StructField("vehiclespeed", DataTypes.IntegerType,
								true, Metadata.empty()),
						new StructField("txntime", DataTypes.TimestampType,
								true, Metadata.empty()),
						new StructField("tollplazaid", DataTypes.StringType,
								true, Metadata.empty()),
						new StructField("taginstitution", DataTypes.StringType,
								true, Metadata.empty()),
						new StructField("tagnumber", DataTypes.StringType,
								true, Metadata.empty()),
						new StructField("tagstatus", DataTypes.StringType,
								true, Metadata.empty()),
						new StructField("laneid", DataTypes.IntegerType, true,
								Metadata.empty()),
						new StructField("accountstatus", DataTypes.StringType,
								true, Metadata.empty()),
						new StructField("fileurl",  DataTypes.StringType,
								true, Metadata.empty()) });
		
		// A value that fails to parse against the schema gives null fields rather than stopping
		// the stream.
		Dataset<Row> vehicleParsedDF = vehicleRawDF
				.select(functions.from_json(functions.col("value"), vehicleSchema).as("vehicle"))
				.select("vehicle.*");
		
		// Ignores its argument and yields a fresh random UUID for each row
		UDF1<String, String> createUuid = s -> UUID.randomUUID().toString();
        
		sparkSession.udf().register("createUuid", createUuid, DataTypes.StringType);

		// The literal only satisfies the UDF's one-argument signature; the UUID differs per row,
		// not per argument.
		Dataset<Row> vehicleWithColumnParsedDF=vehicleParsedDF.withColumn("uuid", functions.callUDF("createUuid", functions.lit("a")));
		vehicleWithColumnParsedDF.printSchema();
		
		// A random suffix gives each run a fresh checkpoint directory, so no offsets carry over
		// and every run rereads the topic from earliest.
		String checkPointLocation = "/tmp/temporary-" + UUID.randomUUID().toString();
		
		Map<String, String> configMap = new HashMap<>();
		configMap.put("table", "vehicleinfo");
		configMap.put("keyspace", "vehicle");
		configMap.put("checkpointlocation", checkPointLocation);

		StreamingQuery query = null;
		try {
			query = vehicleWithColumnParsedDF
					.writeStream()
					.foreach(new ForeachWriter<Row>() {

						@Override
						public boolean open(long partitionId, long epochId) {
							// Returning true accepts every partition and epoch, so process is
							// called for each row.
							return true;
						}

						@Override
						public void process(Row value) {
							System.out.println(value.toString());
						}

						@Override
						public void close(Throwable errorOrNull) {

						}

					})
					.trigger(Trigger.ProcessingTime("5 seconds"))
					.format("console")
					.format("org.apache.spark.sql.cassandra")
					.options(configMap)
					.outputMode(OutputMode.Append())
					.start();
			// Blocks main until the query stops; a query failure is thrown here and printed below,
			// after which main returns.
			query.awaitTermination();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
