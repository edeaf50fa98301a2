/*
 * Holds an optional sum plus min, med and max, which default to None.
 */
package org.apache.spark.sql.execution.ui

case class MetricsData(sum: Option[Long],
                       min: Option[Long] = None,
                       med: Option[Long] = None,
                       max: Option[Long] = None)
