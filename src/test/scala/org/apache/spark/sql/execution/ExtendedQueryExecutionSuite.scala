package org.apache.spark.sql.execution

import org.apache.spark.sql.{QueryTest, Row}
import org.apache.spark.sql.catalyst.expressions.{Alias, ExprId}
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec
import org.apache.spark.sql.functions.max
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.test.SharedExtendedSQLContext

class ExtendedQueryExecutionSuite extends QueryTest with SharedExtendedSQLContext {
  import testImplicits._

  test("with the setting off no exchange is added") {
    withSQLConf(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key -> "-1") {
      val df1 = Seq((1, 1.0)).toDF("id1", "value1")
      val df2 = Seq((1, 1.0)).toDF("id2", "value2")
      val agg = df1.join(df2, $"id1" === $"id2").groupBy("id1").agg(max("value1"))
      val plan = agg.union(agg).queryExecution.executedPlan
      // Only the shuffles of the join's two sides, which the second branch reuses.
      assert(plan.collect { case s: ShuffleExchangeExec => s }.length == 2)
    }
  }

  test("a given physical plan gets its scalar subquery prepared") {
    // Planned but not prepared: without its exchange the final aggregate of the subquery would
    // give one row per partition.
    val subqueryPlan = spark.range(0, 10, 1, 2).agg(max("id")).queryExecution.sparkPlan
    val subquery = ScalarSubquery(SubqueryExec("subquery", subqueryPlan), ExprId(0))
    val plan = ProjectExec(Seq(Alias(subquery, "m")()), spark.range(3).queryExecution.sparkPlan)
    val qe = new ExtendedQueryExecution(spark, LocalRelation(plan.output), Some(plan))
    assert(qe.executedPlan.executeCollectPublic() === Array.fill(3)(Row(9L)))
  }
}
