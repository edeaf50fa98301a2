package org.apache.spark.sql.dynamicpruning

import java.util.IdentityHashMap

import scala.collection.mutable

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.optimizer.{EliminateResolvedHint, OptimizerDecisionHelper}
import org.apache.spark.sql.catalyst.plans.{LeftOuter, LeftSemi, RightOuter}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, Join, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.internal.SQLConf

/**
 * Deduce bloom filter pruning on another join key if there is an
 * equality condition with this key.
 */
object DeduceBloomFilterByLIP extends Rule[LogicalPlan] with RuntimeFilter {

  /**
   * Walks up from the filter through its ancestors and propagates the bf to the
   * other sides of the joins on deducible join keys.
   */
  private def propagateBloomFilter(
      bf: DynamicPruningSubquery,
      filter: LogicalPlan,
      nodeParentMap: Map[LogicalPlan, LogicalPlan],
      nodesToChange: IdentityHashMap[LogicalPlan, LogicalPlan],
      alias: AttributeMap[Attribute]) = {
    // A key that is not a plain AttributeReference comes back null, and then nothing is propagated
    // for this bf.
    val bfPruneKeyAttribute = getAttributeFromExpression(bf.pruningKey)
    val bfBuildKeyAttribute = getAttributeFromExpression(bf.buildKeys(bf.broadcastKeyIndex))
    if (bfPruneKeyAttribute != null && bfBuildKeyAttribute != null) {
      val joinKeySet = mutable.HashSet[ExprId]()
      joinKeySet.add(bfPruneKeyAttribute.exprId)
      joinKeySet.add(bfBuildKeyAttribute.exprId)
      val prunableJoinKeys = mutable.HashSet[ExprId]()

      var prev = filter
      var curr = prev
      // Walk the nodes from bottom to top, the root included, and deduce bf on them.
      while (curr != null) {
        curr match {
          case join: Join =>
            join.condition.foreach { conditions =>
              splitConjunctivePredicates(conditions).foreach { condition =>
                (condition, join.left, join.right) match {
                  case ExtractDeducibleJoinKeys(leftK, rightK) =>
                    if (canPruneRight(join.joinType) && joinKeySet.contains(leftK.exprId)) {
                      addDeducedColumns(rightK, joinKeySet, prunableJoinKeys, alias)
                      // Reference inequality: the side we came up from holds the original filter,
                      // so only the other side gets the bf pushed down.
                      if (join.right.ne(prev)) {
                        transformDownAndDeduceBf(
                          join.right, bf, bfBuildKeyAttribute,
                          nodesToChange, joinKeySet, prunableJoinKeys, alias)
                      }
                    }
                    if (canPruneLeft(join.joinType) && joinKeySet.contains(rightK.exprId)) {
                      addDeducedColumns(leftK, joinKeySet, prunableJoinKeys, alias)
                      if (join.left.ne(prev)) {
                        transformDownAndDeduceBf(
                          join.left, bf, bfBuildKeyAttribute,
                          nodesToChange, joinKeySet, prunableJoinKeys, alias)
                      }
                    }
                  case _ =>
                }
              }
            }
          case _ =>
        }
        prev = curr
        curr = nodeParentMap.getOrElse(curr, null)
      }
    }
  }

  /**
   * Records in `nodesToChange` the filters under `plan` that get the deduced bf.
   * It's called by `propagateBloomFilter`.
   */
  private def transformDownAndDeduceBf(
      plan: LogicalPlan,
      bf: DynamicPruningSubquery,
      buildKey: Attribute,
      nodesToChange: IdentityHashMap[LogicalPlan, LogicalPlan],
      joinKeySet: mutable.HashSet[ExprId],
      prunableJoinKeys: mutable.HashSet[ExprId],
      alias: AttributeMap[Attribute]) = {
    def deduceBfOnFilter(f: Filter, relation: LogicalRelation, p: LogicalPlan): Unit = {
      var newFilter = f
      val currentBfs = f.condition.collect {
        case d: DynamicPruningSubquery if !d.isPartitionPruning => d
      }
      // We can deduce other bf from the `p`: 1) if this node does
      // not have a bf yet; 2) this node can not apply broadcasting
      val hintInfo = EliminateResolvedHint.mergeHints(
        EliminateResolvedHint.extractHintsFromPlan(p)._2)
      // A filter gets a deduced bf only if it has no non-partition bf of its own and its side
      // cannot be broadcast by hint or size.
      if (currentBfs.isEmpty &&
        !OptimizerDecisionHelper.canBroadcastByHintOrSize(p, hintInfo)) {
        val pruneColumn = relation.output.find(col =>
          prunableJoinKeys.contains(col.exprId) && col.exprId != buildKey.exprId)
        pruneColumn.map { col =>
          // `isLIP = true` tags the copy as deduced rather than original.
          val newBloomFilter = bf.copy(pruningKey = col, isLIP = true)
          newFilter = f.copy(condition = And(f.condition, newBloomFilter))
          nodesToChange.put(f, newFilter)
        }
      } else {
        // Mapping the filter to itself marks it as visited. Later walks skip it through
        // `containsKey`, and the later transform leaves it unchanged.
        nodesToChange.put(f, f)
      }
    }

    plan.foreach {
      case p@Project(_, f@Filter(_, l: LogicalRelation)) =>
        // `foreach` visits the Project before its child Filter, so the Project's hints are checked
        // first. The containsKey guard then stops the Filter case from redoing a recorded filter.
        if (!nodesToChange.containsKey(f)) {
          deduceBfOnFilter(f, l, p)
        }
      case f@Filter(_, l: LogicalRelation) =>
        if (!nodesToChange.containsKey(f)) {
          deduceBfOnFilter(f, l, f)
        }
      case Join(left, right, joinType, condition, _) =>
        condition.foreach { conditions =>
          splitConjunctivePredicates(conditions).foreach { cond =>
            (cond, left, right) match {
              case ExtractDeducibleJoinKeys(leftK, rightK) =>
                if (canPruneRight(joinType) && joinKeySet.contains(leftK.exprId)) {
                  addDeducedColumns(rightK, joinKeySet, prunableJoinKeys, alias)
                  // Below a LeftOuter join the left key stays in `joinKeySet`, so deduction can
                  // continue through it. Relations exposing it no longer get a bf on it.
                  if (joinType == LeftOuter) {
                    prunableJoinKeys.remove(leftK.exprId)
                  }
                }
                if (canPruneLeft(joinType) && joinKeySet.contains(rightK.exprId)) {
                  addDeducedColumns(leftK, joinKeySet, prunableJoinKeys, alias)
                  // The same rule applies to the right key under RightOuter and LeftSemi joins.
                  if (joinType == RightOuter || joinType == LeftSemi) {
                    prunableJoinKeys.remove(rightK.exprId)
                  }
                }
              case _ =>
            }
          }
        }
      case _ =>
    }
  }

  /**
   * Returns the expression as an Attribute if it is an AttributeReference, else null.
   */
  private def getAttributeFromExpression(exp: Expression): Attribute = {
    exp match {
      case attr: AttributeReference => attr
      case _ => null
    }
  }

  /**
   * Adds the column, and the column it aliases if any, to the join keys and the prunable keys.
   */
  private def addDeducedColumns(
      column: Attribute,
      joinKeySet: mutable.HashSet[ExprId],
      prunableJoinKeys: mutable.HashSet[ExprId],
      alias: AttributeMap[Attribute]): Unit = {
    joinKeySet.add(column.exprId)
    prunableJoinKeys.add(column.exprId)
    // Following a Project alias back to its source attribute lets deduction continue across
    // renames.
    if (alias.contains(column)) {
      val realCol = alias.get(column).get
      joinKeySet.add(realCol.exprId)
      prunableJoinKeys.add(realCol.exprId)
    }
  }

  /**
   * Collects all of the aliases in this plan.
   */
  private def collectAliases(plan: LogicalPlan): Seq[(Attribute, Attribute)] = {
    plan.flatMap {
      case Project(projectList, _) => projectList.collect {
        case a@Alias(ar: AttributeReference, _) => a.toAttribute -> ar
      }
      case _ => Nil
    }
  }

  /**
   * Returns all the nodes of this plan with its parent node.
   */
  private def collectNodesWithParent(plan: LogicalPlan): Map[LogicalPlan, LogicalPlan] = {
    // Keys compare structurally, so equal subtrees share one entry and the last parent written
    // wins.
    val nodesWithParent = mutable.Map[LogicalPlan, LogicalPlan]()
    plan.foreach { cur =>
      cur.children.foreach(child => nodesWithParent.update(child, cur))
    }
    nodesWithParent.toMap
  }

  override def apply(plan: LogicalPlan) = {
    plan match {
      case p if !SQLConf.get.dynamicBloomFilterPruningEnabled ||
        !SQLConf.get.dynamicBloomFilterLIPEnabled => p
      case _ =>
        // 1. Collects filter plan nodes which contain bloom filter.
        val filtersWithBf = plan.flatMap {
          case f: Filter => f.condition.collect {
            case bf: DynamicPruningSubquery if !bf.isPartitionPruning => (bf, f)
          }
          case _ => Nil
        }
        if (filtersWithBf.nonEmpty) {
          // 2. Collect all of the aliases in this plan.
          val alias = AttributeMap(collectAliases(plan))
          // 3. Collect all of the nodes of this plan with its parent node.
          val nodeParentMap: Map[LogicalPlan, LogicalPlan] = collectNodesWithParent(plan)
          // Keyed by reference, not structural equality. This way only the exact filter instances
          // that were visited get replaced, and an equal-looking filter elsewhere in the plan is
          // left alone.
          val nodesToChange = new IdentityHashMap[LogicalPlan, LogicalPlan]()
          // 4. New plan nodes with bf which have been propagated.
          filtersWithBf.foreach { case (bf, filter) =>
            propagateBloomFilter(bf, filter, nodeParentMap, nodesToChange, alias)
          }
          // 5. Replace those nodes that have been modified
          if (!nodesToChange.isEmpty) {
            plan.transform {
              case n => nodesToChange.getOrDefault(n, n)
            }
          } else {
            plan
          }
        } else {
          plan
        }
    }
  }
}

/**
 * Extracts two join keys on which we can deduce bf on the other join key.
 */
object ExtractDeducibleJoinKeys {

  def unapply(joinInfo: (Expression, LogicalPlan, LogicalPlan))
  : Option[(Attribute, Attribute)] = {
    val (exp, left, right) = joinInfo
    exp match {
      case EqualTo(l: AttributeReference, r: AttributeReference) =>
        // If this is true, a bf on the left key can also filter the right key.
        if (canEvaluate(l, left) && canEvaluate(r, right)
          && BloomFilterPruning.isValidDataTypeForBF(l)
          && BloomFilterPruning.isValidDataTypeForBF(r)) {
          Some((l, r))
        } else if (canEvaluate(l, right) && canEvaluate(r, left)
          && BloomFilterPruning.isValidDataTypeForBF(l)
          && BloomFilterPruning.isValidDataTypeForBF(r)) {
          // The pair is swapped so the result is always (key from left plan, key from right plan),
          // whatever the operand order in the EqualTo.
          Some((r, l))
        } else {
          None
        }
      case _ => None
    }
  }

  /**
   * Returns whether an expression can be evaluated by the given LogicalPlan.
   */
  def canEvaluate(exp: Expression, plan: LogicalPlan): Boolean = {
    // An expression with no references is rejected, since an empty set would trivially be a subset
    // of any output.
    !exp.references.isEmpty && exp.references.subsetOf(plan.outputSet)
  }
}
