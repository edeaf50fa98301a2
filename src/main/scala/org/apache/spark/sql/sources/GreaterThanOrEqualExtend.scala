/*
 * Pushdown filter pairing two names; references concatenates them, left first, as the columns it
 * reads.
 */
package org.apache.spark.sql.sources

import org.apache.spark.annotation.InterfaceStability

@InterfaceStability.Stable
case class GreaterThanOrEqualExtend(left: String, right: String) extends Filter {
  override def references: Array[String] = Array(left) ++ Array(right)
}
