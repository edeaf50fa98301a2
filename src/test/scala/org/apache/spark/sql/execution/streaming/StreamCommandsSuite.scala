package org.apache.spark.sql.execution.streaming

import scala.concurrent.duration._

import org.apache.spark.sql.{AnalysisException, Dataset, QueryTest, Row}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.test.SharedExtendedSQLContext

class StreamCommandsSuite extends QueryTest with SharedExtendedSQLContext {

  private def startStream(name: String, options: Map[String, String]): Array[Row] = {
    val source = spark.readStream.format("rate").load().logicalPlan
    Dataset.ofRows(spark, SQLWriteStreamCommand(TableIdentifier("sink"), source, options, name))
      .collect()
  }

  test("start a stream into a table, show it and stop it") {
    withTable("sink") {
      withTempDir { checkpoint =>
        sql("CREATE TABLE sink(timestamp TIMESTAMP, value BIGINT) USING parquet")
        val options = Map("trigger" -> "ProcessingTime", "interval" -> "100 milliseconds",
          "checkpointLocation" -> checkpoint.getCanonicalPath)
        val Array(Row(name, id, status)) = startStream("rates", options)
        assert(name == "rates" && status == "RUNNING" && spark.streams.get(id.toString).isActive)
        try {
          val shown = Dataset.ofRows(spark, ShowStreamCommand(TableIdentifier("sink"))).collect()
          assert(shown.map(_.getString(2)).toSeq == Seq("Sink name:default.sink"))
          val e = intercept[AnalysisException](startStream("rates", options))
          assert(e.getMessage.contains("Stream already exists"))
          val location =
            spark.sessionState.catalog.getTableMetadata(TableIdentifier("sink")).location
          eventually(timeout(30.seconds)) {
            assert(spark.read.parquet(location.toString).count() > 0)
          }
        } finally {
          Dataset.ofRows(spark, StopStreamCommand("rates", ifExists = false))
        }
        assert(JobManager.getAllJobs.isEmpty && spark.streams.active.isEmpty)
      }
    }
  }

  test("refuse a missing trigger or interval, an invalid trigger and an unknown stream") {
    withTable("sink") {
      sql("CREATE TABLE sink(timestamp TIMESTAMP, value BIGINT) USING parquet")
      Seq(
        Map("interval" -> "1 second") -> "trigger must be specified",
        Map("trigger" -> "ProcessingTime") -> "interval must be specified",
        Map("trigger" -> "Once", "interval" -> "1 second") -> "invalid trigger: Once"
      ).foreach { case (options, message) =>
        val e = intercept[AnalysisException](startStream("refused", options))
        assert(e.getMessage.contains(message))
      }
      assert(JobManager.getAllJobs.isEmpty)
    }
    val e = intercept[AnalysisException](
      Dataset.ofRows(spark, StopStreamCommand("unknown", ifExists = false)))
    assert(e.getMessage.contains("unknown Does not exist"))
    Dataset.ofRows(spark, StopStreamCommand("unknown", ifExists = true))
  }
}
