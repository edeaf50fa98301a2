/*
 * Runnable command that passes the role name to the session state's setRole and returns no rows.
 */
package org.apache.spark.sql.execution.command

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.internal.AccessControl._

case class SetRole(roleName: String) extends LogicalPlan with RunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    sparkSession.sessionState.setRole(roleName)
    Seq.empty
  }
}
