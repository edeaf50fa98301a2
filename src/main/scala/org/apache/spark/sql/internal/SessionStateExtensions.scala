package org.apache.spark.sql.internal

import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, LogicalPlan}
import org.apache.spark.sql.execution.{ExtendedQueryExecution, LogicalRDD, QueryExecution}
import org.apache.spark.sql.execution.SparkPlan

/**
 * Members that the project calls on [[SessionState]] and that Spark 2.4.8 lacks.
 */
private[sql] object SessionStateExtensions {

  implicit class PhysicalPlanExecution(state: SessionState) {
    /**
     * Runs the given physical plan through [[ExtendedQueryExecution]]. The logical plan of the
     * result is a LogicalRDD over the prepared plan's rows, so that it gives the same rows when
     * Spark plans it again, as `write` does. With `columnNameWithIndex` the output columns are
     * named `<name>_<position>`, so that duplicate names (of a join, say) can be written.
     */
    def executePlan(plan: SparkPlan, columnNameWithIndex: Boolean): QueryExecution = {
      // The session state does not hold its session; the query executions that it creates do.
      val session = state.executePlan(LocalRelation()).sparkSession
      new ExtendedQueryExecution(session, LocalRelation(plan.output), Some(plan)) {
        override lazy val analyzed: LogicalPlan = {
          val output = if (columnNameWithIndex) {
            plan.output.zipWithIndex.map { case (a, i) => a.withName(s"${a.name}_$i") }
          } else {
            plan.output
          }
          LogicalRDD(output, executedPlan.execute())(session)
        }
      }
    }
  }
}
