package org.apache.spark.sql.execution.metric

/**
 * Metrics data
 * @param sum sum of values
 * @param min if numberic, represent min value, else None
 * @param med if numberic, represent med value, else None
 * @param max if numberic, represent max value, else None
 */
case class MetricsData(sum: Long, min: Option[Long] = None, med: Option[Long] = None,
    max: Option[Long] = None)
