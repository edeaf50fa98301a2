/*
 * Builds the per-partition SQL for a JDBC read whose selected columns are aggregate expressions,
 * passing aggColumns to JDBCRDD as its column list. getSQLString assembles the query from JDBCRDD
 * helper fragments.
 */
package org.apache.spark.sql.execution.datasources.jdbc

import java.sql.Connection

import org.apache.spark.sql.jdbc.JdbcDialect
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType
import org.apache.spark.{Partition, SparkContext}

/**
 * A JDBC RDD whose query selects aggregate columns, with optional grouping,
 * having filters, sorting and a limit.
 */
private[sql] class JDBCRDDAggregate(
    sc: SparkContext,
    limitNum: String,
    sortColumns: Array[String],
    getConnection: () => Connection,
    schema: StructType,
    aggColumns: Array[String],
    groupColumns: Array[String],
    whereFilters: Array[Filter],
    havingFilters: Array[Filter],
    partitions: Array[Partition],
    options: JDBCOptions)
    extends JDBCRDD(
      sc,
      getConnection,
      schema,
      aggColumns,
      whereFilters,
      partitions,
      options.url,
      options) {

  override def getSQLString(part: JDBCPartition, dialect: JdbcDialect): String = {
    val columnList = JDBCRDD.columnList(aggColumns)
    // Only this fragment depends on the partition, so every partition sends the same query apart
    // from its WHERE condition.
    val myWhereClause = JDBCRDD.getWhereClause(whereFilters, part, dialect)
    val havingClause = JDBCRDD.filterHavingClause(havingFilters, dialect)
    val groupColumn = JDBCRDD.groupColumnList(groupColumns)

    val limitString = JDBCRDD.getLimit(limitNum)
    val sortString = JDBCRDD.getSort(sortColumns)

    // The fragments are joined with no separators, so each helper's output must carry its own
    // spacing. Clauses run in SQL order: where, group, having, sort, limit.
    s"SELECT $columnList FROM ${options.table}$myWhereClause$groupColumn" +
        s"$havingClause$sortString$limitString"
  }

}
