package org.apache.spark.sql.execution.exchange

import scala.collection.mutable.{ArrayBuffer, HashMap, LinkedHashMap}

import org.apache.spark.sql.catalyst.plans.physical.{ClusteredDistribution, Distribution}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.{SortExec, SparkPlan}
import org.apache.spark.sql.execution.aggregate.HashAggregateExec
import org.apache.spark.sql.execution.joins.SortMergeJoinExec
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.internal.SQLConfExtensions._
import org.apache.spark.sql.types.StructType

/**
 * A rule to find and reuse equivalent shuffles in the non-adaptive scenario.
 *
 * For the children of SortMergeJoin and of HashAggregate with a clustered required
 * distribution, it builds the shuffle that the required distribution would need. Shuffles
 * that occur more than once (and whose plan contains a SortMergeJoin) are kept as reusable,
 * and a shuffle is then put on top of every such child whose shuffle is reusable, so that
 * equivalent shuffles can be reused afterwards.
 */
case class EnhanceExchangeToReuse(conf: SQLConf) extends Rule[SparkPlan] {

  // A candidate shuffle with the number of equivalent shuffles found for it.
  private case class ReuseCandidate(exchange: ShuffleExchangeExec, var freq: Int)

  override def apply(plan: SparkPlan): SparkPlan = {
    // The rule leaves the plan untouched unless both exchange-reuse settings are on and adaptive
    // execution is off.
    if (!conf.exchangeReuseEnabled || !conf.enhanceReuseExchangeEnabled ||
      conf.adaptiveExecutionEnabled) {
      return plan
    }

    // Collect the candidate shuffles bottom-up, grouped by the output schema of the
    // [[Exchange]] nodes, counting how often an equivalent one was found.
    val candidates = LinkedHashMap.empty[StructType, ArrayBuffer[ReuseCandidate]]
    // Bottom-up order inserts inner candidates before the ones that enclose them. The stable sort
    // by freq keeps that order at equal counts, which the containment check relies on.
    plan.foreachUp {
      // Only the children of SortMergeJoin and of HashAggregate with a clustered required
      // distribution are considered; the shuffle is built from the required distribution
      // of the parent.
      case join: SortMergeJoinExec =>
        collectCandidates(join.left, join.requiredChildDistribution(0), candidates)
        collectCandidates(join.right, join.requiredChildDistribution(1), candidates)
      // An aggregate whose required distribution is not clustered gets no candidate.
      case agg: HashAggregateExec if agg.requiredChildDistribution(0).isInstanceOf[
        ClusteredDistribution] =>
        collectCandidates(agg.child, agg.requiredChildDistribution(0), candidates)
      case _ =>
    }

    // Keep the shuffles found more than once, dropping those whose plan is contained in the
    // plan of a later (at least as frequent) candidate.
    val reusableExchanges = filterReusableExchanges(candidates)

    // With no reusable shuffle the second traversal is skipped entirely.
    if (reusableExchanges.isEmpty) {
      return plan
    }

    // Put a shuffle on top of each join or aggregate child whose equivalent shuffle is reusable.
    plan.transformDown {
      case join: SortMergeJoinExec =>
        val newLeft = addExchange(join.left, join.requiredChildDistribution(0), reusableExchanges)
        val newRight =
          addExchange(join.right, join.requiredChildDistribution(1), reusableExchanges)
        // Returning the same instance tells transformDown that nothing changed.
        if ((newLeft eq join.left) && (newRight eq join.right)) {
          join
        } else {
          // Both children of the join must still agree on partition count after one or both sides
          // receive a new shuffle.
          assert(newLeft.outputPartitioning.numPartitions == newRight.outputPartitioning.
            numPartitions, s"The number of partitions of left side " +
            s"(${newLeft.outputPartitioning.numPartitions}) is different from that of right side " +
            s"(${newRight.outputPartitioning.numPartitions})")
          join.withNewChildren(Seq(newLeft, newRight))
        }

      case agg: HashAggregateExec if agg.requiredChildDistribution(0).isInstanceOf[
        ClusteredDistribution] =>
        val newChild =
          addExchange(agg.child, agg.requiredChildDistribution(0), reusableExchanges)
        if (newChild eq agg.child) agg else agg.withNewChildren(Seq(newChild))
    }
  }

  /**
   * Collects candidate shuffles in `plan` with their freq of occurrences.
   *
   * @param plan a child of a join or aggregate
   * @param requiredChildDistribution the partitioning info that should be used to create an
   *                                  exchange node if necessary
   * @param candidates the candidate shuffles among which the reusable ones are selected later on
   */
  private def collectCandidates(
      plan: SparkPlan,
      requiredChildDistribution: Distribution,
      candidates: LinkedHashMap[StructType, ArrayBuffer[ReuseCandidate]]): Unit = {
    // A Sort on top of the child is skipped, so the shuffle is built from the Sort's input, and
    // addExchange inserts it there.
    val node = plan match {
      case exec: SortExec => exec.child
      case other => other
    }

    // Only plans that are not exchanges themselves and contain a SortMergeJoin are considered.
    if (canAddExchange(node) && hasBenefit(node)) {
      val exchange = makeExchange(node, requiredChildDistribution)

      // Grouping by schema limits the sameResult comparisons to exchanges whose output schema is
      // identical.
      val sameSchema = candidates.getOrElseUpdate(exchange.schema, ArrayBuffer.empty)
      sameSchema.find(c => exchange.sameResult(c.exchange)) match {
        case Some(candidate) => candidate.freq += 1
        case _ => sameSchema += ReuseCandidate(exchange, 1)
      }
    }
  }

  /**
   * Selects the reusable shuffles among the candidates: those found more than once, not
   * contained in the plan of a later candidate, with one shuffle kept per equivalent group.
   */
  private def filterReusableExchanges(
      candidates: LinkedHashMap[StructType, ArrayBuffer[ReuseCandidate]])
  : Map[StructType, ArrayBuffer[ReuseCandidate]] = {
    // The sort is ascending by freq, so every candidate after index i is at least as frequent as
    // the one at i.
    val frequentExchanges = candidates.valuesIterator
      .foldLeft(ArrayBuffer.empty[ReuseCandidate])(_ ++= _).filter(_.freq > 1).sortBy(_.freq)
    val candidatesToIgnore = ArrayBuffer.empty[ReuseCandidate]

    // With fewer than two frequent candidates the range is empty and nothing is ignored.
    for (i <- 0 to frequentExchanges.length - 2) {
      val iPlan = frequentExchanges(i).exchange.child
      var containedByAncestor = false
      var j = i + 1
      while (!containedByAncestor && j <= frequentExchanges.length - 1) {
        val jPlan = frequentExchanges(j).exchange.child
        // This checks reference identity, not sameResult. A candidate is dropped only when its own
        // child node object sits inside the child of a later candidate.
        if (jPlan.find(_.eq(iPlan)).isDefined) {
          containedByAncestor = true
          candidatesToIgnore += frequentExchanges(i)
        }
        j += 1
      }
    }
    val reusableExchanges = HashMap.empty[StructType, ArrayBuffer[ReuseCandidate]]
    frequentExchanges.foreach { candidate =>
      if (!candidatesToIgnore.exists(_.eq(candidate))) {
        val sameSchema = reusableExchanges
          .getOrElseUpdate(candidate.exchange.schema, ArrayBuffer.empty[ReuseCandidate])
        // Only the first candidate of each sameResult group is kept, so the lookup in addExchange
        // sees one per group.
        if (sameSchema.find(c => candidate.exchange.sameResult(c.exchange)).isEmpty) {
          sameSchema += candidate
        }
      }
    }
    reusableExchanges.toMap
  }

  /**
   * Checks whether the shuffle for `plan` is reusable and, if so, puts it on top of `plan`
   * (or below its Sort) when `plan` is not a shuffle itself.
   *
   * @param plan a child of a join or aggregate
   * @param requiredChildDistribution the partitioning info that should be used to create an
   *                                  exchange node if necessary
   * @param reusableExchanges the reusable shuffles for checking whether `plan` is reusable or not
   */
  private def addExchange(
      plan: SparkPlan,
      requiredChildDistribution: Distribution,
      reusableExchanges: Map[StructType, ArrayBuffer[ReuseCandidate]]): SparkPlan = {

    // Check the given plan whether it is reusable.
    def addIfReusable(plan: SparkPlan): SparkPlan = {
      if (canAddExchange(plan)) {
        val exchange = makeExchange(plan, requiredChildDistribution)
        val sameSchema = reusableExchanges
          .getOrElse(exchange.schema, ArrayBuffer.empty[ReuseCandidate])
        // The freshly built exchange is returned only when an equivalent reusable shuffle exists;
        // otherwise the original node is kept.
        if (!sameSchema.exists(c => exchange.sameResult(c.exchange))) plan else exchange
      } else {
        plan
      }
    }

    plan match {
      case sort: SortExec =>
        val newChild = addIfReusable(sort.child)
        if (newChild eq sort.child) {
          sort
        } else {
          sort.withNewChildren(Seq(newChild))
        }
      case node => addIfReusable(node)
    }
  }

  private def makeExchange(
      plan: SparkPlan,
      requiredChildDistribution: Distribution): ShuffleExchangeExec = {
    // The distribution's own count wins. For example, if it has none and numShufflePartitions is
    // 200, the shuffle gets 200 partitions.
    val numPartitions = requiredChildDistribution.requiredNumPartitions
      .getOrElse(conf.numShufflePartitions)
    ShuffleExchangeExec(requiredChildDistribution.createPartitioning(numPartitions), plan)
  }

  private def canAddExchange(plan: SparkPlan): Boolean = plan match {
    // An existing or reused exchange is never wrapped in a second shuffle.
    case _: Exchange | _: ReusedExchangeExec => false
    case _ => true
  }

  private def hasBenefit(plan: SparkPlan): Boolean = {
    plan.find {
      // Contains at least one SortMergeJoin.
      case _: SortMergeJoinExec => true
      case _ => false
    }.isDefined
  }
}
