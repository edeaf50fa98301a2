package org.apache.spark.sql.execution.datasources.csv

/**
 * Members that the project calls on [[CSVOptions]] and that Spark 2.4.8 lacks.
 */
object CSVOptionsExtensions {

  implicit class BadRecordsOptions(options: CSVOptions.type) {
    /** The key of the CSV option that names the bad-records path. */
    val BAD_RECORDS_PATH: String = "badRecordsPath"
  }
}
