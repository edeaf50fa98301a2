/*
 * Collects generated SQL text per key in arrival order, but only while utEnabled is set; get reads
 * a key's list back and reset discards all of it.
 */
package org.apache.spark.sql.execution.datasources.jdbc

import java.util.concurrent.ConcurrentHashMap

/**
 * A utility object that records the sql text generated for JDBC data sources
 */
object UTData {
  var utEnabled: Boolean = false
  var dsToSqlText: ConcurrentHashMap[String, Seq[String]] =
    new ConcurrentHashMap[String, Seq[String]]

  def put(key: String, value: String): Unit = {
    // The lock makes the read-then-replace atomic, so concurrent appends to one key are not lost.
    synchronized {
      if (dsToSqlText.containsKey(key)) {
        dsToSqlText.put(key, dsToSqlText.get(key) :+ value)
      } else {
        dsToSqlText.put(key, value :: Nil)
      }
    }
  }

  def get(key: String): Seq[String] = {
    if (dsToSqlText.containsKey(key)) dsToSqlText.get(key) else Nil
  }

  def recordSqlText(url: String, sqlText: String): Unit = {
    if (utEnabled) {
      UTData.put(url, sqlText)
    }
  }

  def reset(): Unit = {
    dsToSqlText = new ConcurrentHashMap[String, Seq[String]]
  }
}
