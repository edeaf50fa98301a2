/*
 * Optimizer rule that adds bloom filter predicates to equi-joins when dynamic bloom filter pruning
 * is enabled in the session config. apply leaves correlated subqueries alone and otherwise hands
 * the plan to insertBloomFilters, which rewrites joins bottom-up. For each equality conjunct
 * linking a left key to a right key of integral or string type, one side gets a predicate from
 * insertPredicate. This happens only when the other side has a dynamic pruning filter, passes
 * isSuitableStruct and can be broadcast. getFilterCost supplies the cost value passed along with
 * each predicate.
 */
package org.apache.spark.sql.dynamicpruning

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.optimizer.{EliminateResolvedHint, OptimizerDecisionHelper}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.planning.ExtractEquiJoinKeys
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{IntegralType, StringType}

object BloomFilterPruning extends Rule[LogicalPlan] with RuntimeFilter {

  /**
   * Uses row counts when both exist and the join count is positive, e.g. 1000 join rows over 4000
   * pruned rows gives 0.25. Otherwise it divides build bytes by pruned bytes, e.g. 200 over 0
   * bytes gives 200.0.
   */
  private def getFilterCost(joinPlan: LogicalPlan, prunePlan: LogicalPlan,
                            buildPlan: LogicalPlan): Double = {
    val pruneRowCount = prunePlan.stats.rowCount
    val joinPlanRowCount = joinPlan.stats.rowCount
    val cboStatsAvailable = pruneRowCount.isDefined &&
      joinPlanRowCount.isDefined && joinPlanRowCount.get > 0
    if (cboStatsAvailable) {
      joinPlanRowCount.get.toDouble / pruneRowCount.get.toDouble
    } else {
      // A zero-byte pruned side counts as 1.0 so the size ratio never divides by zero.
      val pruneSize = if (prunePlan.stats.sizeInBytes == 0) 1.0 else prunePlan.stats.sizeInBytes.toDouble
      val buildSize = buildPlan.stats.sizeInBytes
      buildSize.toDouble / pruneSize
    }
  }

  /**
   * Inserts bloom filter predicates on the sides of equi-joins that can be pruned.
   * Joins that already carry a dynamic pruning filter on either side are left unchanged.
   */
  private def insertBloomFilters(plan: LogicalPlan): LogicalPlan = plan transformUp {
    // Only a Filter whose whole condition is a DynamicPruningSubquery matches here, so such joins
    // pass through untouched.
    case join @ Join(Filter(_: DynamicPruningSubquery, _), _, _, _, _) => join
    case join @ Join(_, Filter(_: DynamicPruningSubquery, _), _, _, _) => join
    case join @ Join(left, right, joinType, Some(condition), hint) if canPrune(joinType) =>
      // Each inserted predicate wraps the previous result, so several qualifying conjuncts stack
      // on the same side.
      var newLeft = left
      var newRight = right

      // Check if two expressions are from different sides of join.
      def fromDifferentSides(x: Expression, y: Expression): Boolean = {
        // Both sides need non-empty references, so an equality against a literal never qualifies.
        def fromLeftRight(x: Expression, y: Expression) =
          !x.references.isEmpty && x.references.subsetOf(left.outputSet) &&
          !y.references.isEmpty && y.references.subsetOf(right.outputSet)

        fromLeftRight(x, y) || fromLeftRight(y, x)
      }
      // Without extractable equi-join keys, empty key lists go to insertPredicate.
      val (leftKeys, rightKeys) = ExtractEquiJoinKeys.unapply(join) match {
        case None => (Nil, Nil)
        case Some((_, lkeys, rkeys, _, _, _, _)) => (lkeys, rkeys)
      }
      val leftHintInfo = EliminateResolvedHint.mergeHints(
        EliminateResolvedHint.extractHintsFromPlan(left)._2)
      val rightHintInfo = EliminateResolvedHint.mergeHints(
        EliminateResolvedHint.extractHintsFromPlan(right)._2)
      splitConjunctivePredicates(condition).foreach {
        case EqualTo(a: Expression, b: Expression)
          if fromDifferentSides(a, b) =>
          // Orients the pair so l always comes from the left child and r from the right.
          val (l, r) = if (a.references.subsetOf(left.outputSet) &&
            b.references.subsetOf(right.outputSet)) {
            a -> b
          } else {
            b -> a
          }
          if (isValidDataTypeForBF(l) && isValidDataTypeForBF(r)) {
            // The left side is tried first, and the right side only if it fails, so each conjunct
            // adds at most one predicate.
            if (canPruneLeft(joinType) &&
              getPartitionTableScan(l, left).isEmpty && hasDynamicPruningFilter(right) &&
              isSuitableStruct(right) &&
              OptimizerDecisionHelper.canBroadcastByHintOrSize(right, rightHintInfo)) {
              val cost = getFilterCost(join, left, right)
              newLeft =
                insertPredicate(l, newLeft, r, right, rightKeys, hasBenefit = false,
                  isPartitionPruning = false, bloomfilterCost = cost)
            } else if (canPruneRight(joinType) &&
              getPartitionTableScan(r, right).isEmpty && hasDynamicPruningFilter(left) &&
              isSuitableStruct(left) &&
              OptimizerDecisionHelper.canBroadcastByHintOrSize(left, leftHintInfo)) {
              val cost = getFilterCost(join, right, left)
              newRight =
                insertPredicate(r, newRight, l, left, leftKeys, hasBenefit = false,
                  isPartitionPruning = false, bloomfilterCost = cost)
            }
          }
        case _ =>
      }
      Join(newLeft, newRight, joinType, Some(condition), hint)
  }

  def isValidDataTypeForBF(expr: Expression): Boolean = {
    IntegralType.acceptsType(expr.dataType) || StringType.acceptsType(expr.dataType)
  }

  /**
   * Steps down through hints, projections and filters and accepts only a chain ending in a leaf. A
   * join or aggregate along the way returns false.
   */
  private def isSuitableStruct(plan: LogicalPlan): Boolean = {
    var p = plan
    while (true) {
      p match {
        case ResolvedHint(plan, hint) => p = plan
        case Project(_, plan) => p = plan
        case Filter(_, plan) => p = plan
        case _: LeafNode => return true
        case _ => return false
      }
    }
    // The loop only exits through return; this value just satisfies the declared result type.
    false
  }

  override def apply(plan: LogicalPlan): LogicalPlan = plan match {
    // Do not add bloom filter if the query is a correlated predicate subqueries.
    case subquery@Subquery(_, correlated) if correlated => subquery
    // The config is read at each apply, so toggling it takes effect on the next optimization run.
    case _ if !SQLConf.get.dynamicBloomFilterPruningEnabled => plan
    case _ => insertBloomFilters(plan)
  }
}
