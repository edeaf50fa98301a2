package org.apache.spark.sql.execution.streaming

import java.util.Date
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}

import scala.collection.JavaConverters._

import org.apache.spark.sql.{AnalysisException, Dataset, Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.RunnableCommand
import org.apache.spark.sql.streaming.StreamingQuery
import org.apache.spark.sql.types.StringType

/**
  * A command that launches a spark streaming job to continuously
  * write data into the sinkTable
  *
  * @param tableIdentifier sinkTable Identifier
  * @param child the plan whose result is written into the sinkTable
  * @param properties a list of options including checkpointLocation, path and
  *                   other parameters related to write stream.
  * @param streamName the name under which the streaming job is registered
  */
case class SQLWriteStreamCommand(tableIdentifier: TableIdentifier,
                                 child: LogicalPlan,
                                 properties: Map[String, String],
                                 streamName: String)
  extends LogicalPlan with RunnableCommand {

  var job: StreamingQuery = null

  override def output: Seq[Attribute] =
    Seq(
      AttributeReference("Stream Name", StringType, nullable = false)(),
      AttributeReference("JobId", StringType, nullable = false)(),
      AttributeReference("Status", StringType, nullable = false)()
    )

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val table = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    val df = Dataset.ofRows(sparkSession, child)
    val streamQuery = JobManager.startStreamJob(table, df, properties, streamName)
    // The status is always RUNNING here, because startStreamJob throws unless the query started.
    Seq(Row(streamName, streamQuery.id.toString, "RUNNING"))
  }
}

object JobManager {

  private val jobs = new ConcurrentHashMap[String, StreamJobDesc]()

  case class StreamJobDesc(streamingQuery: StreamingQuery,
                           streamName: String,
                           jobStatus: String,
                           query: String,
                           thread: Thread,
                           tableName: String,
                           startTime: Long = System.currentTimeMillis())

  var job: StreamingQuery = null

  def startStreamJob(table: CatalogTable, df: Dataset[Row],
                     properties: Map[String, String],
                     streamName: String): StreamingQuery = {
    val latch = new CountDownLatch(1)
    var exception: Throwable = null
    // Each start keeps its own query, so concurrent starts do not read each other's.
    var job: StreamingQuery = null
    // Set when the caller gives up waiting; a query that starts later is then stopped.
    @volatile var abandoned = false

    // Stream names are unique keys, so a duplicate is rejected before any thread is started.
    if (jobs.containsKey(streamName)) {
      throw new AnalysisException(s"Stream already exists: $streamName")
    }

    val streamOptions = new StreamingOption(properties)
    val thread = new Thread(new Runnable {
      override def run(): Unit = {
        try {
          val dataStreamWriter = df.writeStream
          // set trigger
          dataStreamWriter.trigger(streamOptions.trigger)
          // set format
          dataStreamWriter.format(streamOptions.format(table))
          // set output mode
          dataStreamWriter.outputMode(streamOptions.outputMode)
          // set partition
          if (streamOptions.partitionColumns.isDefined) {
            // Split on commas without trimming, so "a, b" gives the columns "a" and " b".
            val listPartColumns = streamOptions.partitionColumns.get.split(",")
            dataStreamWriter.partitionBy(listPartColumns: _*)
          }
          // set queryName
          if (streamOptions.queryName.isDefined) {
            dataStreamWriter.queryName(streamOptions.queryName.get)
          }
          // set path
          dataStreamWriter.option("path", streamOptions.getPath(table))
          // set checkpoint
          if (streamOptions.checkpointLocation.isDefined) {
            dataStreamWriter.option("checkpointLocation", streamOptions.checkpointLocation.get)
          }
          // set other options
          dataStreamWriter.options(streamOptions.remainingOption)
          job = dataStreamWriter.start()
          // Counted down only after start() has assigned job, so the caller reads the started
          // query. The thread then blocks in awaitTermination until the query ends or is stopped.
          latch.countDown()
          if (abandoned) job.stop()
          // keep the thread alive so that we can stop it later
          job.awaitTermination()
        } catch {
          // Also reached when awaitTermination fails after a successful start. The latch is then
          // already at zero, so this countDown has no effect and the caller has already returned.
          case e: Throwable =>
            exception = e
            latch.countDown()
        }
      }
    })
    thread.start()
    // the lock will be unlocked if the job is submitted successfully or exception occurs
    // it will wait at most 10s
    if (latch.await(10L, TimeUnit.SECONDS)) {
      if (exception == null) {
        // Registered only when start succeeded within the timeout; the status message and JSON are
        // captured once, at start time. A concurrent start that registered the name first wins.
        if (jobs.putIfAbsent(streamName, StreamJobDesc(job, streamName, job.status.message,
          job.status.prettyJson, thread, table.qualifiedName)) != null) {
          job.stop()
          throw new AnalysisException(s"Stream already exists: $streamName")
        }
        job
      } else {
        throw exception
      }
    } else {
      // No interrupt: one inside start() would leave the query running with no handle to stop it.
      abandoned = true
      // start() may have returned just after the timeout, before the thread saw the flag.
      if (latch.getCount == 0 && job != null) job.stop()
      throw new AnalysisException("Streaming job takes too long to start")
    }
  }

  def stopStream(streamName: String, ifExists: Boolean): Unit = {
    if (jobs.containsKey(streamName)) {
      val jobDesc = jobs.get(streamName)
      // Stopping the query first lets awaitTermination return, so the worker thread can finish
      // before the entry is removed.
      jobDesc.streamingQuery.stop()
      jobDesc.thread.interrupt()
      jobs.remove(streamName)
    } else if (!ifExists) {
      throw new AnalysisException(s"$streamName Does not exist.")
    }
  }

  def getAllJobs: Set[StreamJobDesc] = {
    // Returns a snapshot of the registered jobs, so later starts or stops do not change it.
    JobManager.jobs.values().asScala.toSet
  }
}

/**
  * A command for users to stop a streaming job by the stream name
  * Users can find the stream name by running SHOW STREAM command
  * @param streamName the name of the streaming job to stop
  * @param ifExists whether a missing stream is silently ignored
  */
case class StopStreamCommand(streamName: String, ifExists: Boolean)
  extends LogicalPlan with RunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    JobManager.stopStream(streamName, ifExists)
    Seq.empty
  }
}

/**
  * A command for users to list all of streaming jobs which were created on specified table
  * @param tableIdentifier the sink table whose streaming jobs are listed
  */

case class ShowStreamCommand(tableIdentifier: TableIdentifier) extends LogicalPlan with RunnableCommand {

  override def output: Seq[Attribute] = {
    Seq(
      AttributeReference("streamName", StringType, nullable = false)(),
      AttributeReference("job id", StringType, nullable = false)(),
      AttributeReference("tableName", StringType, nullable = false)(),
      AttributeReference("job status", StringType, nullable = false)(),
      AttributeReference("startTime", StringType, nullable = false)(),
      AttributeReference("Time Elapse", StringType, nullable = false)()
    )
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {

    val table = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    // Jobs are matched to the table by qualified name, ignoring case.
    val jobs: Seq[JobManager.StreamJobDesc] = JobManager.getAllJobs.filter(_.tableName
      .equalsIgnoreCase(table.qualifiedName))
      .toSeq
    jobs.map {
      job =>
        val elapsedTime = System.currentTimeMillis()  - job.startTime
        // Any query that is no longer active is reported as FAILED.
        Row(s"Stream name:${job.streamName}", s"Job id:${job.streamingQuery.id.toString}",
          s"Sink name:${job.tableName}", s"Job Status:${if (job.streamingQuery.isActive) "RUNNING" else "FAILED"}",
          s"Start time:${new Date(job.startTime).toString}", "Time Elapsed:" + {
            // For example, an elapsed time of 90061000 ms is shown as 1 days, 1 hours, 1 min, 1
            // sec.
            String.format("%s days, %s hours, %s min, %s sec",
              TimeUnit.MILLISECONDS.toDays(elapsedTime).toString,
              (TimeUnit.MILLISECONDS.toHours(elapsedTime) % 24).toString,
              (TimeUnit.MILLISECONDS.toMinutes(elapsedTime) % 60).toString,
              (TimeUnit.MILLISECONDS.toSeconds(elapsedTime) % 60).toString)
          })
    }
  }
}
