/*
 * Pushdown filter holding two names, both reported by references, so Spark treats each as a
 * referenced column.
 */
package org.apache.spark.sql.sources

import org.apache.spark.annotation.InterfaceStability

@InterfaceStability.Stable
case class EqualToExtend(left: String, right: String) extends Filter {
  override def references: Array[String] = Array(left) ++ Array(right)
}
