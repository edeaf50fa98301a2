package org.apache.spark.sql.internal

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.{ExtendedQueryExecution, QueryExecution}

/**
 * Builds session states whose queries run through [[ExtendedQueryExecution]], so that the
 * project's planner rules apply to every query of the session and of its clones.
 */
class ExtendedSessionStateBuilder(
    session: SparkSession,
    parentState: Option[SessionState] = None)
  extends SessionStateBuilder(session, parentState) {

  override protected def createQueryExecution: LogicalPlan => QueryExecution = { plan =>
    new ExtendedQueryExecution(session, plan)
  }

  override protected def newBuilder: NewBuilder = new ExtendedSessionStateBuilder(_, _)
}
