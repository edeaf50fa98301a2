/*
 * Pushdown filter over two names; references yields both, left before right, as referenced
 * columns.
 */
package org.apache.spark.sql.sources

import org.apache.spark.annotation.InterfaceStability

@InterfaceStability.Stable
case class LessThanExtend(left: String, right: String) extends Filter {
  override def references: Array[String] = Array(left) ++ Array(right)
}
