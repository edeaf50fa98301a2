/*
 * Wraps an already physical SparkPlan so that it can be collected, written or have its schema read
 * like a Dataset of rows. Each of write, collect, collectAsList and schema builds a fresh Row
 * Dataset through getTempDataSet, which hands the columnNameWithIndex flag to the session state's
 * executePlan.
 */
package org.apache.spark.sql

import org.apache.spark.sql.catalyst.encoders.RowEncoder
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}
import org.apache.spark.sql.internal.SessionStateExtensions._
import org.apache.spark.sql.types.StructType

class ExecutableDataset private[sql](@transient val sparkSession: SparkSession, val sparkPlan: SparkPlan, columnNameWithIndex: Boolean) {
  /**
   * Built once at construction from its own temporary Dataset, apart from the Datasets that the
   * other methods build on each call.
   */
  val queryExecution: QueryExecution = getTempDataSet(sparkPlan).queryExecution

  def write: DataFrameWriter[Row] = {
    getTempDataSet(sparkPlan).write
  }

  def collect(): Array[Row] = {
    getTempDataSet(sparkPlan).collect()
  }

  /**
   * The encoder is derived from sparkPlan.schema, so the rows match the plan's output columns.
   */
  private def getTempDataSet(sparkPlan: SparkPlan): Dataset[Row] = {
    val qe = sparkSession.sessionState.executePlan(sparkPlan, columnNameWithIndex)
    new Dataset[Row](sparkSession, qe, RowEncoder(sparkPlan.schema))
  }

  def collectAsList(): java.util.List[Row] = {
    getTempDataSet(sparkPlan).collectAsList()
  }

  def schema: StructType = {
    getTempDataSet(sparkPlan).schema
  }
}

object ExecutableDataset {
  /**
   * columnNameWithIndex is false unless the caller passes it.
   */
  def ofRows(sparkSession: SparkSession, sparkPlan: SparkPlan, columnNameWithIndex: Boolean = false) =
    new ExecutableDataset(sparkSession, sparkPlan, columnNameWithIndex)
}
