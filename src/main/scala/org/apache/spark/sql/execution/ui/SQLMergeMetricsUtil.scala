/*
 * Folds per-task SQL metric values into compact per-accumulator summaries (sum, min, median, max)
 * so that finished tasks need not stay in memory. addToFinishedStageMetrics moves each ended
 * task's metrics from the running-stage map to the finished-stage map. Once the finished tasks
 * outnumber the threshold, it drains those stages into mergedMetrics for every live execution.
 * mergeMetricsDataBasedOnExecId builds a summary from raw values with mergeMetrics and folds it
 * into any earlier summary with aggregateMetricData. metricsStringValue turns a summary into its
 * UI text.
 */
package org.apache.spark.sql.execution.ui

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.SparkListenerTaskEnd
import org.apache.spark.util.Utils

import scala.collection.JavaConverters._

object SQLMergeMetricsUtil extends Logging {
  private val SUM_METRIC = "sum"
  private val SIZE_METRIC = "size"
  private val TIMING_METRIC = "timing"
  private val NS_TIMING_METRIC = "nsTiming"
  private val AVERAGE_METRIC = "average"
  // Average metrics are stored multiplied by this base and divided again for display.
  private val baseForAvgMetric: Int = 10

  import scala.concurrent.duration._

  /**
   * Unknown types throw IllegalStateException. For "sum", only value.sum is read; every other type
   * needs min, med and max present, and all but "average" also need sum, or Option.get throws.
   */
  def metricsStringValue(metricsType: String, value: MetricsData): String = {

    if (metricsType == SUM_METRIC) {
      val numberFormat = NumberFormat.getIntegerInstance(Locale.US)
      numberFormat.format(value.sum.get)
    } else if (metricsType == AVERAGE_METRIC) {
      val numberFormat = NumberFormat.getNumberInstance(Locale.US)
      val Seq(min, med, max) = Seq(value.min.get, value.med.get, value.max.get).map { v =>
        // Average values are stored scaled by baseForAvgMetric, so a stored 15 is shown as "1.5".
        numberFormat.format(v.toDouble / baseForAvgMetric)
      }
      s"\n($min, $med, $max)"
    } else {
      val strFormat: Long => String = if (metricsType == SIZE_METRIC) {
        Utils.bytesToString
      } else if (metricsType == TIMING_METRIC) {
        Utils.msDurationToString
      } else if (metricsType == NS_TIMING_METRIC) {
        // Values are nanoseconds and are converted to whole milliseconds first, so 2,500,000 ns
        // shows as 2 ms.
        duration => Utils.msDurationToString(duration.nanos.toMillis)
      } else {
        throw new IllegalStateException("unexpected metrics type: " + metricsType)
      }

      val Seq(sum, min, med, max) = Seq( value.sum.get,
        value.min.get, value.med.get, value.max.get).map(strFormat)
      s"\n$sum ($min, $med, $max)"
    }
  }

  /**
   * Called on each task end. A task's metrics are moved only when the event's stage attempt
   * matches the running stage's attempt.
   */
  def addToFinishedStageMetrics(
                                 runningStageMetrics: ConcurrentHashMap[Int, LiveStageMetrics],
                                 finishedStageMetrics: ConcurrentHashMap[Int, LiveStageMetrics],
                                 liveExecutions: ConcurrentHashMap[Long, LiveExecutionData],
                                 event: SparkListenerTaskEnd,
                                 mergedMetrics: ConcurrentHashMap[Long, Map[Long, MetricsData]],
                                 mergeMetricsThreshold: Int): Unit = {

    def getFinishedTaskSize: Long = {
      // This is recomputed on every call by walking all finished stages.
      finishedStageMetrics.elements().asScala.map(_.taskMetrics.size()).sum
    }

    Option(runningStageMetrics.get(event.stageId)).foreach { stageMetrics =>
      if (event.stageAttemptId == stageMetrics.attemptId) {
        // Removing the task from the running stage keeps it from being counted in both maps.
        Option(stageMetrics.taskMetrics.remove(event.taskInfo.taskId)).foreach { taskMetrics =>
          // putIfAbsent followed by get makes all tasks of a stage land in one shared
          // LiveStageMetrics, even if two threads race to create it.
          finishedStageMetrics.putIfAbsent(event.stageId,
            new LiveStageMetrics(event.stageId,
              event.stageAttemptId, stageMetrics.accumulatorIds, new ConcurrentHashMap[Long, LiveTaskMetrics]()))
          finishedStageMetrics.get(event.stageId).taskMetrics.put(event.taskInfo.taskId, taskMetrics)
        }
      }
    }

    if (getFinishedTaskSize > mergeMetricsThreshold) {

      val iterate = liveExecutions.keySet().iterator()
      while(iterate.hasNext){
        val key = iterate.next()
        logDebug("For execution Id:" + key + ", when the finishedTaskSize is more than " +
          "10,000, before merging, size of the runningStageMetrics is " + runningStageMetrics.size() +
          ", finishedStageMetrics is "+ finishedStageMetrics.size() + " and mergedMetrics is " + mergedMetrics.size())

        val mergedResult =
          // The stage lookup removes the stage from finishedStageMetrics, so each finished stage
          // is folded in once. A later execution that shares the stage then gets null, which the
          // Option in the merge skips.
          mergeMetricsDataBasedOnExecId(liveExecutions, key, mergedMetrics,
            stageId => finishedStageMetrics.remove(stageId))
        mergedMetrics.put(key, mergedResult)
        logDebug("For execution Id:" + key + ", when the finishedTaskSize more than " +
          "10,000, after merging, size of the runningStageMetrics is " + runningStageMetrics.size() +
          ", finishedStageMetrics is "+ finishedStageMetrics.size() +
          " and mergedMetrics is " + mergedMetrics.size())
      }
    }
  }

  /**
   * Requires executionId to be present in liveExecutions. Only values whose accumulator id belongs
   * to the execution's own metrics are kept.
   */
  def mergeMetricsDataBasedOnExecId(liveExecutions: ConcurrentHashMap[Long, LiveExecutionData],
                                    executionId: Long,
                                    mergedMetrics: ConcurrentHashMap[Long, Map[Long, MetricsData]],
                                    stageMetrics: Int => LiveStageMetrics,
                                    mergeDriverUpdate: Boolean = false): Map[Long, MetricsData] = {

    val metricIds = liveExecutions.get(executionId).metrics.map(_.accumulatorId).sorted
    val metricTypes = liveExecutions.get(executionId).metrics.map { m => (m.accumulatorId, m.metricType) }.toMap
    // get the metric values based on the metricIds
    val metricValues = liveExecutions.get(executionId).stages.toSeq
      .flatMap(stageId => Option(stageMetrics(stageId)))
      .flatMap(_.taskMetrics.values().asScala)
      .flatMap { metrics => metrics.ids.zip(metrics.values) }

    val totalMetricValues = if (!mergeDriverUpdate) {
      metricValues
    } else {
      val driverUpdates = liveExecutions.get(executionId).driverAccumUpdates.toSeq
      // With mergeDriverUpdate, the driver-side accumulator updates join the task values before
      // grouping.
      metricValues ++ driverUpdates
    }

    val newResult = totalMetricValues.filter(
      values => metricIds.contains(values._1)).groupBy(_._1).map { case (id, values) =>
      id -> mergeMetrics(metricTypes(id), values.map(_._2))
    }

    val previous = mergedMetrics.get(executionId)

    if (previous != null) {
      // Earlier and new summaries are combined per accumulator id. Each id from the earlier
      // summary must appear in metricTypes, or head on None throws.
      val totalMergeResult = previous.toSeq ++ newResult.toSeq
      totalMergeResult.groupBy(_._1).map {
        case (accumId, values) => (accumId,
          aggregateMetricData(metricTypes.get(accumId).head, values.map(_._2)))
      }
    } else {
      newResult
    }
  }

  /**
   * Combines several summaries of one accumulator into one summary. For example, sums 4 and 6 give
   * a sum of 10.
   */
  def aggregateMetricData(metricsType: String, values: Seq[MetricsData]): MetricsData = {

    if (metricsType == SUM_METRIC) {
      val metricsSum = values.map(_.sum.get)
      MetricsData(Some(metricsSum.sum))
    } else if (metricsType == AVERAGE_METRIC) {
      // Zeros are left out unless every value is zero. For example, mins (0, 3, 5) give a min of
      // 3.
      val minSorted = if (values.map(_.min.get).exists(_ > 0)) {
        values.map(_.min.get).filter(_ > 0).sorted
      } else {
        Seq.fill(values.size)(0L)
      }
      val medSorted = if (values.map(_.med.get).exists(_ > 0)) {
        values.map(_.med.get).filter(_ > 0).sorted
      } else {
        Seq.fill(values.size)(0L)
      }
      val maxSorted = if (values.map(_.max.get).exists(_ > 0)) {
        values.map(_.max.get).filter(_ > 0).sorted
      } else {
        Seq.fill(values.size)(0L)
      }

      // The number of executions need to be divided by baseForAvgMetric when values
      // are going to be shown in the UI.
      val Seq(min, med, max) = Seq(minSorted.head, medSorted(medSorted.size / 2), maxSorted.last)
      MetricsData(None, Some(min), Some(med), Some(max))
    } else {
      // Each of min, median and max is taken from its own list. The sum is the total of the
      // summaries' sums.
      val minSorted = values.map(_.min.get).sorted
      val medSorted = values.map(_.med.get).sorted
      val maxSorted = values.map(_.max.get).sorted
      val metricsSum = values.map(_.sum.get)
      val metricsSorted = metricsSum.sorted

      // The final result of this metric in physical operator UI may looks like:
      // data size total (min, med, max):
      // 100GB (100MB, 1GB, 10GB)
      val Seq(sum, min, med, max) = Seq(metricsSorted.sum, minSorted.head,
        medSorted(medSorted.length / 2), maxSorted.last)
      MetricsData(Some(sum), Some(min), Some(med), Some(max))
    }
  }

  /**
   * Builds a summary from the raw values of one accumulator. For "sum" it keeps only the total.
   */
  def mergeMetrics(metricsType: String, values: Seq[Long]): MetricsData = {

    if (metricsType == SUM_METRIC) {
      // for sum type, will not show (min, median, max) in the UI
      MetricsData(Some(values.sum))
    } else if (metricsType == AVERAGE_METRIC) {
      // Zero and negative values are dropped. For example, [0, 30, 10, 20] sorts to [10, 20, 30],
      // giving min 10, med at index 3/2 = 1, which is 20, and max 30. The UI shows these as 1.0,
      // 2.0 and 3.0.
      val validValues = values.filter(_ > 0)

      val Seq(min, med, max) = if (validValues.isEmpty) {
        Seq.fill(3)(0L)
      } else {
        val sorted = validValues.sorted
        Seq(sorted.head, sorted(validValues.length / 2), sorted(validValues.length - 1))
      }

      // The number of executions need to be divided by baseForAvgMetric when values
      // are going to be shown in the UI.
      MetricsData(None, Some(min), Some(med), Some(max))
    } else {
      // The final result of this metric in physical operator UI may looks like:
      // data size total (min, med, max):
      // 100GB (100MB, 1GB, 10GB)
      val validValues = values.filter(_ >= 0)
      // Negative values are dropped. For example, [-1, 5, 3] sorts to [3, 5], giving sum 8, min 3,
      // med sorted(1) = 5 and max 5. An empty or all-negative input gives four zeros.
      val Seq(sum, min, med, max) = if (validValues.isEmpty) {
        Seq.fill(4)(0L)
      } else {
        val sorted = validValues.sorted
        Seq(sorted.sum, sorted.head, sorted(validValues.length / 2), sorted(validValues.length - 1))
      }

      MetricsData(Some(sum), Some(min), Some(med), Some(max))
    }
  }
}
