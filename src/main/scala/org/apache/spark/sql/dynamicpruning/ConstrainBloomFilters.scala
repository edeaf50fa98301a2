package org.apache.spark.sql.dynamicpruning

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.catalyst.expressions.{DynamicPruningExpression, Literal, PredicateHelper}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.{FilterExec, InputAdapter, SparkPlan, SubqueryBroadcastExec}
import org.apache.spark.sql.execution.dynamicpruning.BloomFilterSubqueryExec
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec
import org.apache.spark.sql.execution.joins.{BroadcastHashJoinExec, BuildLeft, BuildRight}
import org.apache.spark.sql.internal.SQLConf

/**
 * Remove the extra bloom filters which exceed the limit.
 * We'd better to keep all the bloom filters that can reduce shuffle,
 * and drop the exceed no-shuffle bloom filters by bloomfilterCost.
 */
object ConstrainBloomFilters extends Rule[SparkPlan] with PredicateHelper {

  private def cutNoShuffleBloomFilter(plan: SparkPlan) : SparkPlan = {
    // When disabled, every bloom filter is passed on to the count limit below.
    if (SQLConf.get.dynamicBloomFilterCutNoShuffle) {
      val bloomFilterExprsToKeep = ArrayBuffer.empty[DynamicPruningExpression]
      // Bottom up deduce broadcastsides, here we collect the bf pruning subquery
      // with broadcastplan and mark it keeped if the bf can be deduced.
      val bloomFilters = plan.flatMap {
        case f: FilterExec =>
          f.condition.collect {
            case dpe@DynamicPruningExpression(
                bf@BloomFilterSubqueryExec(_, subquery: SubqueryBroadcastExec, _, _, _, _)) =>
              val broadcastPlan = subquery.child
              // collect which filter can be deduced to the small broadcast table side
              if (bf.isDeduced) {
                bloomFilterExprsToKeep.append(dpe)
              }
              (f, dpe, broadcastPlan)
          }
        case _ => Nil
      }

      plan.foreach {
        case bj: BroadcastHashJoinExec =>
          val (broadCastSide, bloomFilterSide) = bj.buildSide match {
            case BuildLeft => (bj.left, bj.right)
            case BuildRight => (bj.right, bj.left)
          }
          // Whole-stage codegen may wrap the build side in an InputAdapter, so it is stripped
          // before sameResult is compared with the subquery's broadcast plan.
          val exceptInputAdapterBroadCastSide = broadCastSide match {
            case i : InputAdapter => i.child
            case other => other
          }
          val matchedBloomFilters = bloomFilters.filter(x => exceptInputAdapterBroadCastSide.sameResult(x._3))
          // We only need travel the build side once
          if (matchedBloomFilters.nonEmpty) {
            // Top down deduce bloomfilterside, only collect the exschange reuse maybe
            bloomFilterSide.foreach {
              case s: ShuffleExchangeExec =>
                s.foreach {
                  case p: SparkPlan =>
                    matchedBloomFilters.foreach { case (f, e, _) =>
                      // Find the shuffle reuse in bloom filter and mark it as keeped
                      if (f.fastEquals(p)) {
                        bloomFilterExprsToKeep += e
                      }
                    }
                  case _ =>
                }
              case _ =>
            }
          }
        case _ =>
      }

      plan.transform {
        case f: FilterExec => f.copy(condition = f.condition.transform {
          // Replacing the expression with true keeps the FilterExec but turns off its pruning;
          // only bloom filters deduced to the build side or found under a probe-side shuffle
          // survive.
          case dpe: DynamicPruningExpression if !bloomFilterExprsToKeep.contains(dpe) =>
            Literal.TrueLiteral
        })
      }
    } else {
      plan
    }
  }

  override def apply(plan: SparkPlan): SparkPlan = {
    if (SQLConf.get.dynamicBloomFilterPruningEnabled) {
      // No-shuffle filters are dropped first, so the count limit only sees the survivors.
      val newPlan = cutNoShuffleBloomFilter(plan)
      val bfpSubqueryWithCost = new ArrayBuffer[(DynamicPruningExpression, Double)]()
      // The flatMap is run only to fill bfpSubqueryWithCost; its result is discarded.
      newPlan.flatMap {
        case f: FilterExec =>
          f.condition.collect {
            case dpe@DynamicPruningExpression(b: BloomFilterSubqueryExec) =>
              bfpSubqueryWithCost.append((dpe, b.bloomfilterCost))
          }
        case _ => Nil
      }

      // reserve the smaller cost bloom filter pruning suqueries.
      if (bfpSubqueryWithCost.size > SQLConf.get.dynamicBloomFilterPruningMaxCount) {
        logInfo(s"Contains ${bfpSubqueryWithCost.size} bloom filter subqueries," +
          s" cut out exceed filters.")
        // The highest-cost filters are cut first: with 5 subqueries and a max count of 3, the 2
        // costliest become true and the 3 cheapest remain.
        val shouldCut = bfpSubqueryWithCost
          .sortWith((x, y) => x._2 > y._2)
          .take(bfpSubqueryWithCost.size -
            SQLConf.get.dynamicBloomFilterPruningMaxCount)
          .map(_._1)
        newPlan.transform {
          case f: FilterExec => f.copy(condition = f.condition.transform {
            case dpe: DynamicPruningExpression if shouldCut.contains(dpe) =>
              Literal.TrueLiteral
          })
        }
      } else {
        newPlan
      }
    } else {
      plan
    }
  }
}
