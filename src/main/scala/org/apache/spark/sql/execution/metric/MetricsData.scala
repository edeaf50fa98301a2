package org.apache.spark.sql.execution.metric

/**
 * Metrics data
 * @param sum sum of values
 * @param min if numeric, represent min value, else None
 * @param med if numeric, represent med value, else None
 * @param max if numeric, represent max value, else None
 */
case class MetricsData(sum: Long, min: Option[Long] = None, med: Option[Long] = None,
    max: Option[Long] = None)
