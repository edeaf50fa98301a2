/*
 * Rewrites every scalar and IN subquery expression in a physical plan so that its plan is prepared
 * again by ExtendedQueryExecution in the given session. The logical side gets an empty
 * LocalRelation with the subquery's output, and the existing physical plan is passed alongside it.
 * The executed result is cast to SubqueryExec and rebuilt from its name and child.
 */
package org.apache.spark.sql.execution

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.catalyst.rules.Rule

case class PrepareSubqueries(sparkSession: SparkSession) extends Rule[SparkPlan] {
  def apply(plan: SparkPlan): SparkPlan = {
    plan.transformAllExpressions {
      case subquery: ScalarSubquery =>
        val subqueryPlan = subquery.plan
        // A missing SQLContext is only logged, and the rewrite goes on with the same plan.
        if (subqueryPlan.sqlContext eq null) {
          logError("SqlContext is null for subquery plan. This must NOT happen")
        }
        val qe = new ExtendedQueryExecution(sparkSession, LocalRelation(subqueryPlan.output, Nil), Some(subqueryPlan))
        // The cast throws ClassCastException if the executed plan's root is not a SubqueryExec.
        val executed = qe.executedPlan.asInstanceOf[SubqueryExec]
        subquery.copy(plan = SubqueryExec(executed.name, executed.child))
      // This case is handled exactly like the scalar case above.
      case subquery: InSubquery =>
        val subqueryPlan = subquery.plan
        if (subqueryPlan.sqlContext eq null) {
          logError("SqlContext is null for subquery plan. This must NOT happen")
        }
        val qe = new ExtendedQueryExecution(sparkSession, LocalRelation(subqueryPlan.output, Nil), Some(subqueryPlan))
        val executed = qe.executedPlan.asInstanceOf[SubqueryExec]
        subquery.copy(plan = SubqueryExec(executed.name, executed.child))
    }
  }
}
