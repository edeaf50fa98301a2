/*
 * Starts streams from the rate source into a parquet table through SQLWriteStreamCommand, shows
 * them with ShowStreamCommand and stops them with StopStreamCommand. Each test checks both Spark's
 * active streams and JobManager's job list. Option maps choose the trigger, interval, checkpoint
 * and output path, and refusals are matched by message. A listener whose start callback sleeps is
 * used to slow starts, so the timing tests can make two starts overlap or push a start past the
 * command's wait. Each test stops what it started, so the shared session keeps no running query.
 */
package org.apache.spark.sql.execution.streaming

import java.util.concurrent.{CountDownLatch, TimeUnit}

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.Try

import org.apache.spark.sql.{AnalysisException, Dataset, QueryTest, Row}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.streaming.StreamingQueryListener
import org.apache.spark.sql.streaming.StreamingQueryListener._
import org.apache.spark.sql.test.SharedExtendedSQLContext
import org.apache.spark.util.Utils

class StreamCommandsSuite extends QueryTest with SharedExtendedSQLContext {

  /**
   * Runs the write-stream command eagerly and returns its single result row of name, query id and
   * status.
   */
  private def startStream(name: String, options: Map[String, String]): Array[Row] = {
    val source = spark.readStream.format("rate").load().logicalPlan
    Dataset.ofRows(spark, SQLWriteStreamCommand(TableIdentifier("sink"), source, options, name))
      .collect()
  }

  /** Runs `f` while each query start waits `millis` ms; `f` gets a latch of query ends. */
  private def withSlowStart(millis: Long)(f: CountDownLatch => Unit): Unit = {
    // A count of one is enough, because the timeout test waits for a single query end.
    val terminated = new CountDownLatch(1)
    val listener = new StreamingQueryListener {
      override def onQueryStarted(event: QueryStartedEvent): Unit = Thread.sleep(millis)
      override def onQueryProgress(event: QueryProgressEvent): Unit = {}
      override def onQueryTerminated(event: QueryTerminatedEvent): Unit = terminated.countDown()
    }
    spark.streams.addListener(listener)
    withTable("sink") {
      sql("CREATE TABLE sink(timestamp TIMESTAMP, value BIGINT) USING parquet")
      // The listener is removed even when f fails, so its sleep does not slow later tests.
      try f(terminated) finally spark.streams.removeListener(listener)
    }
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
          // A second start under a name that is already running is refused.
          val e = intercept[AnalysisException](startStream("rates", options))
          assert(e.getMessage.contains("Stream already exists"))
          val location =
            spark.sessionState.catalog.getTableMetadata(TableIdentifier("sink")).location
          // Rows arrive asynchronously, so the check is retried until the sink holds data or 30
          // seconds pass.
          eventually(timeout(30.seconds)) {
            assert(spark.read.parquet(location.toString).count() > 0)
          }
        } finally {
          // The stop sits in finally so that a failed assertion leaves no stream running in the
          // shared session.
          Dataset.ofRows(spark, StopStreamCommand("rates", ifExists = false))
        }
        // Stopping also removes the job from JobManager.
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
      // A refused start must leave no job registered.
      assert(JobManager.getAllJobs.isEmpty)
    }
    val e = intercept[AnalysisException](
      Dataset.ofRows(spark, StopStreamCommand("unknown", ifExists = false)))
    assert(e.getMessage.contains("unknown Does not exist"))
    // With ifExists set, an unknown name is ignored instead of refused.
    Dataset.ofRows(spark, StopStreamCommand("unknown", ifExists = true))
  }

  test("concurrent starts under one name run one stream") {
    // A 2-second delay on each start keeps both starts in progress at the same time, so the name
    // check has to hold while the first start is still unfinished.
    withSlowStart(2000) { _ =>
      val starts = Seq(1, 2).map { _ =>
        val dir = Utils.createTempDir().getCanonicalPath
        val options = Map("trigger" -> "ProcessingTime", "interval" -> "1 second",
          "checkpointLocation" -> s"$dir/checkpoint", "path" -> s"$dir/out")
        // Try keeps a refusal as a Failure, so both futures complete and their results can be
        // counted.
        Future(Try(startStream("twin", options)))
      }.map(Await.result(_, 60.seconds))
      try {
        // Exactly one start succeeds and the other is refused as already existing; each start has
        // its own checkpoint and output directory, so only the shared name can conflict.
        assert(starts.count(_.isSuccess) == 1 && spark.streams.active.length == 1)
        assert(starts.exists(_.failed.toOption.exists(_.getMessage.contains("already exists"))))
      } finally {
        Dataset.ofRows(spark, StopStreamCommand("twin", ifExists = true))
      }
    }
  }

  test("a stream that starts after the timeout is stopped") {
    // An 11-second delay outlasts the command's wait for the query to start, which the refusal
    // message reports; the command must then stop the query, and the termination latch confirms
    // it.
    withSlowStart(11000) { terminated =>
      val options = Map("trigger" -> "ProcessingTime", "interval" -> "1 second",
        "checkpointLocation" -> Utils.createTempDir().getCanonicalPath)
      val e = intercept[AnalysisException](startStream("slow", options))
      assert(e.getMessage.contains("takes too long to start"))
      assert(terminated.await(30, TimeUnit.SECONDS) && JobManager.getAllJobs.isEmpty)
    }
  }
}
