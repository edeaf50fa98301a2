package org.apache.spark.sql.execution.ui

import org.apache.spark.SparkFunSuite

class SQLMergeMetricsSuite extends SparkFunSuite {

  test("sum metrics") {
    val sumMetricData1 = SQLMergeMetricsUtil.mergeMetrics("sum", Seq(1, 2, 3, 4, 5))
    // 1+2+3+4+5 = 15; a sum metric fills only the first field.
    assert(sumMetricData1 === MetricsData(Some(15), None, None, None))
    val sumMetricData2 = SQLMergeMetricsUtil.mergeMetrics("sum", Seq(-1, 2, 0, 3, 8))
    // Negatives and zeros are summed as given: -1+2+0+3+8 = 12.
    assert(sumMetricData2 === MetricsData(Some(12), None, None, None))

    val mergeMetricDataForSum = SQLMergeMetricsUtil.aggregateMetricData("sum",
      Seq(sumMetricData1, sumMetricData2))
    // Aggregating sum metrics adds the per-sequence totals: 15 + 12 = 27.
    assert(mergeMetricDataForSum === MetricsData(Some(27), None, None, None))
    val actualSumMetricsStringMetricValue = SQLMergeMetricsUtil.metricsStringValue("sum",
      mergeMetricDataForSum)
    val expectedSumStringMetricValue = "27"
    assert(actualSumMetricsStringMetricValue.equals(expectedSumStringMetricValue))
  }

  test("average metrics") {
    val metricDataForAverage1 = SQLMergeMetricsUtil.mergeMetrics("average", Seq(1, 2, 3, 4, 5))
    // An average metric leaves the sum empty and fills min 1, median 3, max 5.
    assert(metricDataForAverage1 === MetricsData(None, Some(1), Some(3), Some(5)))

    val metricDataForAverage2 = SQLMergeMetricsUtil.mergeMetrics("average", Seq(-1, 2, 0, 3, 8))
    assert(metricDataForAverage2 === MetricsData(None, Some(2), Some(3), Some(8)))

    val mergeMetricDataForAverage = SQLMergeMetricsUtil
      .aggregateMetricData("average", Seq(metricDataForAverage1, metricDataForAverage2))
    // The merged data keeps the smaller min (1) and the larger max (8); both inputs have median 3.
    assert(mergeMetricDataForAverage === MetricsData(None, Some(1), Some(3), Some(8)))
    val actualAverageStringMetricValue = SQLMergeMetricsUtil.metricsStringValue("average",
      mergeMetricDataForAverage)
    // The values are shown divided by ten after a leading newline: 1 → 0.1, 3 → 0.3, 8 → 0.8.
    val expectedAverageStringMetricValue = "\n(0.1, 0.3, 0.8)"
    assert(actualAverageStringMetricValue.equals(expectedAverageStringMetricValue))
  }

  test("average metrics with zero value sequence") {
    val averageMetricData = SQLMergeMetricsUtil.aggregateMetricData("average",
      Seq(SQLMergeMetricsUtil.mergeMetrics("average", Seq(0, 0, 0))))
    val actualStringMetricData = SQLMergeMetricsUtil.metricsStringValue("average",
      averageMetricData)
    // Zeros print as plain "0", not "0.0".
    val expectedStringMetricData = "\n(0, 0, 0)"
    assert(actualStringMetricData.equals(expectedStringMetricData))
  }

  test("size metrics") {
    val sizeMetricsData = SQLMergeMetricsUtil.aggregateMetricData("size",
      Seq(SQLMergeMetricsUtil.mergeMetrics("size", Seq(1, 2, 3, 4, 5))))
    val actualSizeMetrics = SQLMergeMetricsUtil.metricsStringValue("size", sizeMetricsData)
    // The total comes first, then min, median and max in parentheses.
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

}
