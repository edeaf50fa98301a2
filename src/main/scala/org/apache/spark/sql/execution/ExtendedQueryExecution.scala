package org.apache.spark.sql.execution

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, ReturnAnswer}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.exchange.{EnhanceExchangeToReuse, EnsureRequirements}

/**
 * A [[QueryExecution]] that adds the project's planner rules to Spark's preparations, and that
 * may be given the physical plan to run.
 *
 * @param physicalPlan when given, it is used instead of planning `logical`, and its subqueries
 *                     are prepared first.
 */
class ExtendedQueryExecution(
    sparkSession: SparkSession,
    logical: LogicalPlan,
    physicalPlan: Option[SparkPlan] = None)
  extends QueryExecution(sparkSession, logical) {

  override lazy val sparkPlan: SparkPlan = physicalPlan.getOrElse {
    SparkSession.setActiveSession(sparkSession)
    planner.plan(ReturnAnswer(optimizedPlan)).next()
  }

  /** EnhanceExchangeToReuse runs right after EnsureRequirements, before codegen and reuse. */
  override protected def preparations: Seq[Rule[SparkPlan]] = {
    val rules = super.preparations.flatMap {
      case ensure: EnsureRequirements =>
        Seq(ensure, EnhanceExchangeToReuse(sparkSession.sessionState.conf))
      case rule => Seq(rule)
    }
    if (physicalPlan.isDefined) PrepareSubqueries(sparkSession) +: rules else rules
  }
}
