/*
 * Checks how SQL metric values are combined for the UI: raw task values are merged into
 * MetricsData by metric type, several MetricsData are combined, and the result is rendered as
 * text. Each type test chains mergeMetrics, aggregateMetricData and metricsStringValue in that
 * order. The last two tests fold the metrics of a running stage's tasks into per-execution
 * results. They share one execution fixture whose accumulator ids 10 and 11 match the stage that
 * runningStage builds.
 */
package org.apache.spark.sql.execution.ui

import java.util.concurrent.ConcurrentHashMap

import org.apache.spark.{SparkFunSuite, Success}
import org.apache.spark.scheduler.{SparkListenerTaskEnd, TaskInfo, TaskLocality}

class SQLMergeMetricsSuite extends SparkFunSuite {

  test("sum metrics") {
    val sumMetricData1 = SQLMergeMetricsUtil.mergeMetrics("sum", Seq(1, 2, 3, 4, 5))
    assert(sumMetricData1 === MetricsData(Some(15), None, None, None))
    // Negative and zero values count toward the sum: -1+2+0+3+8 = 12, and aggregating the two
    // results adds them, 15+12 = 27.
    val sumMetricData2 = SQLMergeMetricsUtil.mergeMetrics("sum", Seq(-1, 2, 0, 3, 8))
    assert(sumMetricData2 === MetricsData(Some(12), None, None, None))

    val mergeMetricDataForSum = SQLMergeMetricsUtil.aggregateMetricData("sum",
      Seq(sumMetricData1, sumMetricData2))
    assert(mergeMetricDataForSum === MetricsData(Some(27), None, None, None))
    val actualSumMetricsStringMetricValue = SQLMergeMetricsUtil.metricsStringValue("sum",
      mergeMetricDataForSum)
    val expectedSumStringMetricValue = "27"
    assert(actualSumMetricsStringMetricValue.equals(expectedSumStringMetricValue))
  }

  test("average metrics") {
    val metricDataForAverage1 = SQLMergeMetricsUtil.mergeMetrics("average", Seq(1, 2, 3, 4, 5))
    // For "average" there is no sum; the last three fields hold minimum, median and maximum, so
    // 1..5 gives 1, 3, 5.
    assert(metricDataForAverage1 === MetricsData(None, Some(1), Some(3), Some(5)))

    val metricDataForAverage2 = SQLMergeMetricsUtil.mergeMetrics("average", Seq(-1, 2, 0, 3, 8))
    assert(metricDataForAverage2 === MetricsData(None, Some(2), Some(3), Some(8)))

    val mergeMetricDataForAverage = SQLMergeMetricsUtil
      .aggregateMetricData("average", Seq(metricDataForAverage1, metricDataForAverage2))
    // Combining keeps the smallest minimum (1) and the largest maximum (8); both medians are 3.
    assert(mergeMetricDataForAverage === MetricsData(None, Some(1), Some(3), Some(8)))
    val actualAverageStringMetricValue = SQLMergeMetricsUtil.metricsStringValue("average",
      mergeMetricDataForAverage)
    // The expected text starts with a newline and shows each stored value at a tenth of its size.
    val expectedAverageStringMetricValue = "\n(0.1, 0.3, 0.8)"
    assert(actualAverageStringMetricValue.equals(expectedAverageStringMetricValue))
  }

  test("average metrics with zero value sequence") {
    val averageMetricData = SQLMergeMetricsUtil.aggregateMetricData("average",
      Seq(SQLMergeMetricsUtil.mergeMetrics("average", Seq(0, 0, 0))))
    val actualStringMetricData = SQLMergeMetricsUtil.metricsStringValue("average",
      averageMetricData)
    // An all-zero input still renders three zero values.
    val expectedStringMetricData = "\n(0, 0, 0)"
    assert(actualStringMetricData.equals(expectedStringMetricData))
  }

  test("size metrics") {
    val sizeMetricsData = SQLMergeMetricsUtil.aggregateMetricData("size",
      Seq(SQLMergeMetricsUtil.mergeMetrics("size", Seq(1, 2, 3, 4, 5))))
    val actualSizeMetrics = SQLMergeMetricsUtil.metricsStringValue("size", sizeMetricsData)
    // Size and timing text put the sum, 15, before the minimum, median and maximum, each with its
    // unit.
    val expectedSizeMetrics = "\n15.0 B (1.0 B, 3.0 B, 5.0 B)"
    assert(actualSizeMetrics.equals(expectedSizeMetrics))
  }

  test("timing metrics") {
    val timeMetricsData = SQLMergeMetricsUtil.aggregateMetricData("timing",
      Seq(SQLMergeMetricsUtil.mergeMetrics("timing", Seq(1, 2, 3, 4, 5))))
    val actualTimeMetrics = SQLMergeMetricsUtil.metricsStringValue("timing", timeMetricsData)
    val expectedTimeMetrics = "\n15 ms (1 ms, 3 ms, 5 ms)"
    assert(actualTimeMetrics.equals(expectedTimeMetrics))
  }

  private val executions = new ConcurrentHashMap[Long, LiveExecutionData]()
  private val execution = new LiveExecutionData(1L)
  // Accumulator 10 is summed and 11 is timed, and these ids must equal the Array(10L, 11L) used by
  // runningStage.
  execution.metrics = Seq(SQLPlanMetric("rows", 10L, "sum"), SQLPlanMetric("time", 11L, "timing"))
  execution.stages = Set(0)
  executions.put(1L, execution)

  /** A running stage 0 whose task t has the values t and 10 * t. */
  private def runningStage(tasks: Long*): ConcurrentHashMap[Int, LiveStageMetrics] = {
    val stage = new LiveStageMetrics(0, 0, Array(10L, 11L), new ConcurrentHashMap())
    tasks.foreach { t =>
      stage.taskMetrics.put(t, new LiveTaskMetrics(Array(10L, 11L), Array(t, 10 * t), true))
    }
    val running = new ConcurrentHashMap[Int, LiveStageMetrics]()
    running.put(0, stage)
    running
  }

  test("finished tasks are merged once past the threshold") {
    val running = runningStage(1, 2, 3)
    val finished = new ConcurrentHashMap[Int, LiveStageMetrics]()
    val merged = new ConcurrentHashMap[Long, Map[Long, MetricsData]]()
    def taskEnd(taskId: Long): Unit = SQLMergeMetricsUtil.addToFinishedStageMetrics(
      running, finished, executions, SparkListenerTaskEnd(0, 0, "ResultTask", Success,
        new TaskInfo(taskId, 0, 0, 0L, "1", "localhost", TaskLocality.ANY, false), null),
      merged, 1)

    taskEnd(1)
    // One finished task is moved to the finished stage but not merged, since one task does not
    // pass the threshold of 1.
    assert(finished.get(0).taskMetrics.size == 1 && merged.isEmpty)
    // The second task passes the threshold, so tasks 1 and 2 are merged into execution 1 and
    // dropped, and only task 3 stays running. The sums are 1+2 = 3 and 10+20 = 30, and the timing
    // median of 10 and 20 is expected as 20.
    taskEnd(2)
    assert(finished.isEmpty && running.get(0).taskMetrics.size == 1)
    assert(merged.get(1L) ==
      Map(10L -> MetricsData(Some(3)), 11L -> MetricsData(Some(30), Some(10), Some(20), Some(20))))
  }

  test("merging an execution adds the earlier merged results") {
    val merged = new ConcurrentHashMap[Long, Map[Long, MetricsData]]()
    merged.put(1L,
      Map(10L -> MetricsData(Some(4)), 11L -> MetricsData(Some(5), Some(5), Some(5), Some(5))))
    val running = runningStage(1, 2)
    // Running tasks 1 and 2 add to the stored results: 3+4 = 7 and 30+5 = 35. The minimum becomes
    // min(10, 5) = 5 and the maximum 20 replaces 5.
    assert(SQLMergeMetricsUtil.mergeMetricsDataBasedOnExecId(executions, 1L, merged, running.get) ==
      Map(10L -> MetricsData(Some(7)), 11L -> MetricsData(Some(35), Some(5), Some(20), Some(20))))
  }
}
