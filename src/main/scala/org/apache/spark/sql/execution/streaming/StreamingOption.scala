/*
 * Reads streaming-write settings from a user option map, giving the trigger, output mode, path,
 * format and query name, with defaults from a fixed value or the table. It also exposes the
 * entries left after the handled keys are removed. Lazy members check input only on first access,
 * so a bad trigger fails when trigger is read, not at construction.
 */
package org.apache.spark.sql.execution.streaming

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.streaming.Trigger

class StreamingOption( val userInputMap : Map[String, String]) {

  lazy val trigger: Trigger = {
    // Both keys are looked up before matching, so a missing interval fails even for a valid
    // trigger name; for example, ProcessingTime with "10 seconds" yields
    // Trigger.ProcessingTime("10 seconds").
    val trigger = userInputMap.getOrElse("trigger",
      throw new AnalysisException("trigger must be specified"))
    val interval = userInputMap.getOrElse("interval",
      throw new AnalysisException("interval must be specified"))
    trigger match {
      case "ProcessingTime" =>
        Trigger.ProcessingTime(interval)
      case "Continuous" =>
        Trigger.Continuous(interval)
      case _ =>
        throw new AnalysisException(s"invalid trigger: $trigger")
    }
  }

  lazy val outputMode: String = userInputMap.getOrElse("outputMode", "append")

  lazy val partitionColumns: Option[String] = userInputMap.get("partitionBy")

  def getPath(table: CatalogTable): String = userInputMap.getOrElse("path", table.location.getPath)

  lazy val queryName: Option[String] = userInputMap.get("queryName")

  /**
   * Without a "format" entry, the table's provider is used, and Option.get throws if the table has
   * none.
   */
  def format(table: CatalogTable): String = userInputMap.getOrElse("format", table.provider.get)

  def checkpointLocation:Option[String] = userInputMap.get("checkpointLocation")
  // remove the keys already handled
  lazy val remainingOption: Map[String, String] = {
    // "path" and "partitionBy" are not removed here, so they remain in the result.
    val mutableMap = collection.mutable.Map[String, String]() ++= userInputMap
    mutableMap.remove("checkpointLocation")
    mutableMap.remove("trigger")
    mutableMap.remove("interval")
    mutableMap.remove("outputMode")
    mutableMap.remove("queryName")
    mutableMap.remove("format")
    mutableMap.toMap
  }
}
