package org.apache.spark.sql.execution.dynamicpruning

import scala.collection.mutable.{ArrayBuffer, HashMap}

import org.apache.spark.sql.catalyst.expressions.{And, DynamicPruningExpression, Literal}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.dynamicpruning.DeduceBloomFilterByLIP
import org.apache.spark.sql.execution.{FilterExec, SparkPlan}
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

/**
 * A rule to remove bloom filter predicates from an Exchange when the Exchange without them
 * has the same result as another Exchange in the plan, so that the Exchange can be reused.
 */
case class RemoveBfToReuseExchange(conf: SQLConf) extends Rule[SparkPlan] {
  /**
   * Returns true if the input `exchange` has BloomFilter, and we will return a new `exchange`
   * tree without BloomFilter.
   */
  def removeBfInExchange(exchange: Exchange): (Boolean, Exchange) = {
    var containsBf = false
    val exchangeWithoutBf = exchange.transform {
      case filterExec @ FilterExec(condition, _) =>
        val conditions = DeduceBloomFilterByLIP.splitConjunctivePredicates(condition)

        // Every DynamicPruningExpression conjunct is treated as a bloom filter predicate and
        // dropped.
        val newConditions = conditions.filter(
          !_.isInstanceOf[DynamicPruningExpression]
        )

        if (newConditions.size != conditions.size) {
          containsBf = true
        }

        if (containsBf) {
          filterExec.copy(condition = if (newConditions.isEmpty) {
            // Dropping every conjunct leaves nothing to reduce, and reduce on an empty list
            // throws, so the filter keeps an always-true condition.
            Literal.TrueLiteral
          } else {
            newConditions.reduce(And)
          })
        } else {
          // Unchanged nodes are returned as they are, so an exchange without bloom filters comes
          // back as the same instance; apply relies on that identity.
          filterExec
        }
    }.asInstanceOf[Exchange]
    (containsBf, exchangeWithoutBf)
  }

  override def apply(plan: SparkPlan): SparkPlan = {
    if (conf.exchangeReuseEnabled && conf.dynamicBloomFilterPruningEnabled &&
      conf.dynamicBloomFilterLIPEnabled) {
      // Keyed by schema so sameResult is only compared within groups that share a schema.
      val exchanges = HashMap[StructType, ArrayBuffer[(Exchange, Exchange)]]()

      val exchangesShouldRemoveBf = ArrayBuffer[(Exchange, Exchange)]()

      def findExchangesShouldRemoveBf(exchange: Exchange): Unit = {
        val sameSchema = exchanges.getOrElseUpdate(exchange.schema, ArrayBuffer[(Exchange,
          Exchange)]())
        val samePlanAsExchange = sameSchema.find { case (e, _) => exchange.sameResult(e) }

        // If an exchange with the same result has already been recorded, just skip it.
        if (samePlanAsExchange.isEmpty) {
          val (containsBf, exchangeWithoutBf) = removeBfInExchange(exchange)

          val samePlanAsExchangeWithoutBf = sameSchema.find { case (_, e) => exchangeWithoutBf
            .sameResult(e) }
          samePlanAsExchangeWithoutBf match {
            case Some((originPlan, originPlanWithoutBf)) =>
              // Found a recorded `Exchange` with the same result without BloomFilter
              if (containsBf) {
                // If the input `exchange` contains BloomFilter. We should add the input
                // `exchange`. We set `originPlan` and `originPlanWithoutBf` are the same one
                // as a flag to judge whether we should replace the original plan to
                // `originPlanWithoutBf` for this `Exchange`.
                if (originPlan eq originPlanWithoutBf) {
                  // The recorded exchange had no bloom filter, so this exchange is rewritten to
                  // match it and can reuse it.
                  exchangesShouldRemoveBf += ((exchange, exchangeWithoutBf))
                }
              } else {
                // Add the input `exchange` with the case where `originPlan` and
                // `originPlanWithoutBf` not same.
                assert(originPlan ne originPlanWithoutBf)
                // This exchange has no bloom filter but the recorded one did, so the recorded one
                // is rewritten instead.
                exchangesShouldRemoveBf += ((originPlan, originPlanWithoutBf))
              }
            case None =>
              // Found a first `Exchange` with BloomFilter or without BloomFilter.
              sameSchema += ((exchange, exchangeWithoutBf))
          }
        }
      }

      plan.foreachUp {
        case e: Exchange => findExchangesShouldRemoveBf(e)
        case _ =>
      }

      // Replace the Exchange to Exchange without BloomFilter reference in `SparkPlan` tree.
      plan.transformUp {
        // Matching uses reference equality, so only the exact recorded instances are swapped.
        case e: Exchange => exchangesShouldRemoveBf.find(_._1 eq e).map(_._2).getOrElse(e)
      }
    } else {
      plan
    }
  }
}
