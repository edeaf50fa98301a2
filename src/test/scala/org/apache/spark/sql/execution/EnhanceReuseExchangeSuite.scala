/*
 * Checks the executed plans that come out of self-unions and self-joins when broadcast joins are
 * off and ENHANCE_REUSE_EXCHANGE_ENABLED is on. Each test builds a query from the four small
 * DataFrames set up in beforeAll and matches the physical plan's shape with the extractor objects
 * at the bottom of the class. It then counts ShuffleExchangeExec and ReusedExchangeExec nodes
 * under each branch with the two count helpers. The first branch is expected to hold the shuffles
 * and the second to reuse them.
 */
package org.apache.spark.sql.execution

import org.apache.spark.sql.{DataFrame, QueryTest}
import org.apache.spark.sql.execution.aggregate.HashAggregateExec
import org.apache.spark.sql.execution.exchange.{ReusedExchangeExec, ShuffleExchangeExec}
import org.apache.spark.sql.execution.joins.SortMergeJoinExec
import org.apache.spark.sql.functions.max
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.internal.SQLConfExtensions._
import org.apache.spark.sql.test.SharedExtendedSQLContext

class EnhanceReuseExchangeSuite extends QueryTest with SharedExtendedSQLContext {
  import testImplicits._

  /**
   * Assigned in beforeAll, so they are null until the suite starts. Each has ids 0 to 2 under its
   * own column names, which keeps join conditions unambiguous.
   */
  private var df1: DataFrame = _
  private var df2: DataFrame = _
  private var df3: DataFrame = _
  private var df4: DataFrame = _

  override def beforeAll(): Unit = {
    // Must run first so the shared session exists before toDF builds the DataFrames.
    super.beforeAll()
    df1 = (0 until 3).map(i => (i, i.toDouble)).toDF("id1", "value1")
    df2 = (0 until 3).map(i => (i, i.toDouble)).toDF("id2", "value2")
    df3 = (0 until 3).map(i => (i, i.toDouble)).toDF("id3", "value3")
    df4 = (0 until 3).map(i => (i, i.toDouble)).toDF("id4", "value4")
  }

  test("add exchange for both sides of smj") {
    // A threshold of -1 turns off broadcast joins, so every equi-join here plans as a sort-merge
    // join with shuffled inputs.
    withSQLConf(
      SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key -> "-1",
      SQLConf.ENHANCE_REUSE_EXCHANGE_ENABLED.key -> "true") {
      val df12 = df1.join(df2, df1("id1") === df2("id2"))
      val df34 = df3.join(df4, df3("id3") === df4("id4"))
      val upperJoin = df12.join(df34, df12("id1") === df34("id3"))
      val plan = upperJoin.union(upperJoin).queryExecution.executedPlan.asInstanceOf[UnionExec]

      // There is no default case, so any other plan shape throws a MatchError and fails the test.
      plan match {
        case UnionExec(children @ (
          WholeStageCodegenExec(
            SortMergeJoinExec(_, _, _, _, ExtractShuffleExchange(_), ExtractShuffleExchange(_))) ::
          WholeStageCodegenExec(
            SortMergeJoinExec(_, _, _, _, ExtractReusedExchange(_), ExtractReusedExchange(_))) ::
          Nil)) =>
          // Six is the four shuffles of the leaf DataFrames plus the two exchanges placed directly
          // under the upper join. The second branch then needs only the two reused exchanges on
          // top.
          assert(countShuffleExchange(children(0)) == 6)
          assert(countReusedExchange(children(0)) == 0)
          assert(countShuffleExchange(children(1)) == 0)
          assert(countReusedExchange(children(1)) == 2)
      }
    }
  }

  test("add exchange for the left side of smj") {
    withSQLConf(
      SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key -> "-1",
      SQLConf.ENHANCE_REUSE_EXCHANGE_ENABLED.key -> "true") {
      val df12 = df1.join(df2, df1("id1") === df2("id2"))
      val df23 = df2.join(df3, df2("id2") === df3("id3"))
      val df34 = df3.join(df4, df3("id3") === df4("id4"))
      val c1 = df12.join(df23, df12("id1") === df23("id3"))
      val c2 = df12.join(df34, df12("id1") === df34("id3"))
      val plan = c1.union(c2).queryExecution.executedPlan

      // Only df12 is shared by both branches, so only the left side of each upper join gets an
      // exchange. The right side stays a plain codegen stage holding a sort-merge join, which
      // ExtractSMJ matches.
      plan match {
        case UnionExec(children @ (
          WholeStageCodegenExec(
            SortMergeJoinExec(_, _, _, _, ExtractShuffleExchange(_), ExtractSMJ(_))) ::
          WholeStageCodegenExec(
            SortMergeJoinExec(_, _, _, _, ExtractReusedExchange(_), ExtractSMJ(_))) ::
          Nil)) =>
          assert(countShuffleExchange(children(0)) == 4)
          assert(countReusedExchange(children(0)) == 1)
          assert(countShuffleExchange(children(1)) == 1)
          assert(countReusedExchange(children(1)) == 2)
      }
    }
  }

  test("add exchange for the right side of smj") {
    withSQLConf(
      SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key -> "-1",
      SQLConf.ENHANCE_REUSE_EXCHANGE_ENABLED.key -> "true") {
      val df12 = df1.join(df2, df1("id1") === df2("id2"))
      val df23 = df2.join(df3, df2("id2") === df3("id3"))
      val df34 = df3.join(df4, df3("id3") === df4("id4"))
      val c1 = df23.join(df12, df23("id3") === df12("id1"))
      val c2 = df34.join(df12, df34("id3") === df12("id1"))
      val plan = c1.union(c2).queryExecution.executedPlan

      // Mirrors the previous test with df12 on the right, so the exchange and reuse move to the
      // right input of the upper join.
      plan match {
        case UnionExec(children @ (
          WholeStageCodegenExec(
            SortMergeJoinExec(_, _, _, _, ExtractSMJ(_), ExtractShuffleExchange(_))) ::
          WholeStageCodegenExec(
            SortMergeJoinExec(_, _, _, _, ExtractSMJ(_), ExtractReusedExchange(_))) ::
          Nil)) =>
          assert(countShuffleExchange(children(0)) == 4)
          assert(countReusedExchange(children(0)) == 1)
          assert(countShuffleExchange(children(1)) == 1)
          assert(countReusedExchange(children(1)) == 2)
      }
    }
  }

  test("add exchange for the child of agg") {
    withSQLConf(
      SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key -> "-1",
      SQLConf.ENHANCE_REUSE_EXCHANGE_ENABLED.key -> "true") {
      val agg = df1.join(df2, df1("id1") === df2("id2")).groupBy("id1").agg(max("value1"))
      val plan = agg.union(agg).queryExecution.executedPlan

      plan match {
        case UnionExec(children @ (
          WholeStageCodegenExec(
            HashAggregateExec(_, _, _, _, _, _, ExtractShuffleExchange(_))) ::
          WholeStageCodegenExec(
            HashAggregateExec(_, _, _, _, _, _, ExtractReusedExchange(_))) ::
          Nil)) =>
          // Three shuffles: two for the join inputs and one matched directly under the top
          // aggregate. The second branch reuses that single exchange.
          assert(countShuffleExchange(children(0)) == 3)
          assert(countReusedExchange(children(0)) == 0)
          assert(countShuffleExchange(children(1)) == 0)
          assert(countReusedExchange(children(1)) == 1)
      }
    }
  }

  test("don't add exchange for a plan if it isn't beneficial") {
    withSQLConf(
      SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key -> "-1",
      SQLConf.ENHANCE_REUSE_EXCHANGE_ENABLED.key -> "true") {
      val aggDf = df1.groupBy("id1").agg(max("value1"))
      val joinDf = aggDf.join(df2, aggDf("id1") === df2("id2"))
      val plan = joinDf.union(joinDf).queryExecution.executedPlan.asInstanceOf[UnionExec]
      // A SortExec sitting directly on a HashAggregateExec means no exchange was added between
      // them. Two of these, one per branch, show the aggregate was left without an extra shuffle.
      val numAggsWithoutShuffle = plan.collect {
        case s @ SortExec(_, _, _: HashAggregateExec, _) => s
      }.length

      assert(numAggsWithoutShuffle == 2)
      assert(countShuffleExchange(plan.children(0)) == 2)
      assert(countReusedExchange(plan.children(0)) == 0)
      assert(countShuffleExchange(plan.children(1)) == 0)
      assert(countReusedExchange(plan.children(1)) == 2)
    }
  }

  test("don't add exchange for a plan if it's always contained in a reusable ancestor") {
    withSQLConf(
      SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key -> "-1",
      SQLConf.ENHANCE_REUSE_EXCHANGE_ENABLED.key -> "true") {
      val agg = df1.join(df2, df1("id1") === df2("id2")).groupBy("id1").agg(max("value1"))
      val plan = agg.join(agg, "id1").queryExecution.executedPlan

      plan match {
        // The result of the self-join is expected to be a projection over one sort-merge join,
        // with both inputs built from the same aggregate.
        case WholeStageCodegenExec(ProjectExec(_, exec: SortMergeJoinExec)) =>
          // A final HashAggregateExec whose child is another HashAggregateExec has no shuffle
          // between the two. Exactly one such pair is expected, and the right join input is
          // asserted to be a single reused exchange.
          val numAggsWithoutShuffle = plan.collect {
            case a @ HashAggregateExec(_, _, _, _, _, _, _: HashAggregateExec) => a
          }.length

          assert(numAggsWithoutShuffle == 1)
          assert(countShuffleExchange(exec.children(0)) == 3)
          assert(countReusedExchange(exec.children(0)) == 0)
          assert(countShuffleExchange(exec.children(1)) == 0)
          assert(countReusedExchange(exec.children(1)) == 1)
      }
    }
  }

  private def countShuffleExchange(plan: SparkPlan): Int = {
    // collect walks this node and its descendants, so the count covers only the subtree passed in,
    // such as one branch of a union.
    plan.collect {
      case s: ShuffleExchangeExec => s
    }.length
  }

  private def countReusedExchange(plan: SparkPlan): Int = {
    plan.collect {
      case r: ReusedExchangeExec => r
    }.length
  }

  private object ExtractSMJ {
    /**
     * Matches a join input that is a separate codegen stage rooted at a sort-merge join, meaning
     * no exchange was placed on that side.
     */
    def unapply(sparkPlan: SparkPlan): Option[SortMergeJoinExec] = {
      sparkPlan match {
        case InputAdapter(wsc: WholeStageCodegenExec) if wsc.child.isInstanceOf[SortMergeJoinExec] =>
          Some(wsc.child.asInstanceOf[SortMergeJoinExec])
        case _ =>
          None
      }
    }
  }

  private object ExtractShuffleExchange {
    /**
     * InputAdapter marks where a child feeds a whole-stage codegen stage, so this matches a
     * shuffle that is the direct input of the matched operator.
     */
    def unapply(sparkPlan: SparkPlan): Option[ShuffleExchangeExec] = {
      sparkPlan match {
        case InputAdapter(s: ShuffleExchangeExec) =>
          Some(s)
        case _ =>
          None
      }
    }
  }

  private object ExtractReusedExchange {
    /**
     * Same boundary check as ExtractShuffleExchange, but for a reused exchange at that input.
     */
    def unapply(sparkPlan: SparkPlan): Option[ReusedExchangeExec] = {
      sparkPlan match {
        case InputAdapter(r: ReusedExchangeExec) => Some(r)
        case _ => None
      }
    }
  }
}
