/*
 * Pushdown filter holding two names; references returns left then right as referenced columns.
 */
package org.apache.spark.sql.sources

import org.apache.spark.annotation.InterfaceStability

@InterfaceStability.Stable
case class GreaterThanExtend(left: String, right: String) extends Filter {
  override def references: Array[String] = Array(left) ++ Array(right)
}
