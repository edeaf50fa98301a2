package org.apache.spark.sql.execution.datasources.jdbc

import java.sql.Connection

import org.apache.spark.sql.jdbc.JdbcDialect
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType
import org.apache.spark.{Partition, SparkContext}

/**
 * An RDD representing a table in a database accessed via JDBC.  Both the
 * driver code and the workers must be able to access the database; the driver
 * needs to fetch the schema while the workers need to fetch the data.
 */
private[sql] class JDBCRDDProjection(
    sc: SparkContext,
    getConnection: () => Connection,
    schema: StructType,
    proColumns: Array[String],
    sortColumns: Array[String],
    limitNum: String,
    whereFilters: Array[Filter],
    partitions: Array[Partition],
    options: JDBCOptions)
    extends JDBCRDD(
      sc,
      getConnection,
      schema,
      proColumns,
      whereFilters,
      partitions,
      options.url,
      options) {

  override def getSQLString(part: JDBCPartition, dialect: JdbcDialect): String = {
    val columnList = JDBCRDD.columnList(proColumns)
    // The WHERE clause includes this partition's bounds, so each partition's query reads only its
    // own slice.
    val myWhereClause = JDBCRDD.getWhereClause(whereFilters, part, dialect)
    val limitString = JDBCRDD.getLimit(limitNum)
    val sortString = JDBCRDD.getSort(sortColumns)

    // Fragments are joined without separators, so each one carries its own leading space and
    // keyword. They follow SQL clause order: WHERE, ORDER BY, then LIMIT.
    s"SELECT $columnList FROM ${options.table}$myWhereClause$sortString$limitString"
  }

}
