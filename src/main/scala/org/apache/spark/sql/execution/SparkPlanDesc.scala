/*
 * Abstract, serializable tree of plan descriptions; each subclass turns itself into a SparkPlan
 * for a given session and is a leaf by default.
 */
package org.apache.spark.sql.execution

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.trees.TreeNode

abstract class SparkPlanDesc extends TreeNode[SparkPlanDesc] with Logging with Serializable {
  def toSparkPlan(sparkSession: SparkSession): SparkPlan
  
  /**
   * Subclasses with inputs must override this, or tree traversals never reach them.
   */
  override def children: Seq[SparkPlanDesc] = Nil
  
  /**
   * Verbose output matches simpleString unless a subclass overrides either one.
   */
  override def verboseString: String = simpleString
  
}
