/*
 * Pushdown filter over two names, both listed by references, left first, as referenced columns.
 */
package org.apache.spark.sql.sources

import org.apache.spark.annotation.InterfaceStability

@InterfaceStability.Stable
case class LessThanOrEqualExtend(left: String, right: String) extends Filter {
  override def references: Array[String] = Array(left) ++ Array(right)
}
