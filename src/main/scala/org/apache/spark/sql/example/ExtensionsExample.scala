/*
 * Starts an ExtendedSparkSession on two local threads and saves a three-row sales table. It then
 * runs four independent demonstrations against that table and prints each result: a cube built by
 * CreateCubeCommand and read back from the catalog, a physical plan run as a dataset, a self-union
 * of a join aggregate with shuffle reuse switched on, and a lookup of the JDBC push-down setting.
 * The session has to be created first, because its constructor makes it the default and active
 * session. The finally block stops it whatever happens.
 */
package org.apache.spark.sql.example

import java.nio.file.Files

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.{Dataset, ExecutableDataset, ExtendedSparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.execution.command.CreateCubeCommand
import org.apache.spark.sql.execution.datasources.DataSourceConfig
import org.apache.spark.sql.execution.exchange.ReusedExchangeExec
import org.apache.spark.sql.internal.SQLConfExtensions
import org.apache.spark.sql.types.StructType

/**
 * Starts the project's session on local Spark and runs a few of its jobs on data that it makes.
 */
object ExtensionsExample {

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setMaster("local[2]").setAppName("extensions-example")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.warehouse.dir", Files.createTempDirectory("warehouse").toString)
    // Building the session also registers it as the default and active session, so spark.table and
    // spark.sql below resolve against it.
    val spark = new ExtendedSparkSession(new SparkContext(conf))
    spark.sparkContext.setLogLevel("WARN")
    import spark.implicits._
    try {
      Seq(("rome", 1, 10.0), ("rome", 2, 20.0), ("oslo", 3, 30.0))
        .toDF("city", "qty", "amount").write.saveAsTable("sales")

      // Create a cube of the sales by city.
      spark.sql("CREATE DATABASE cubes")
      // Dataset.ofRows runs the command eagerly. The storage properties name the fact table, the
      // dimension column and the aggregates, and the command derives the cube's columns itself,
      // which is why the schema starts empty.
      Dataset.ofRows(spark, CreateCubeCommand(CatalogTable(
        identifier = TableIdentifier("sales_cube", Some("cubes")),
        tableType = CatalogTableType.MANAGED,
        storage = CatalogStorageFormat.empty.copy(properties =
          Map("factTbl" -> "sales", "dims" -> "city", "count" -> "1", "sum" -> "amount")),
        schema = new StructType,
        provider = Some("parquet"))))
      val cube =
        spark.sessionState.catalog.getTableMetadata(TableIdentifier("sales_cube", Some("cubes")))
      println(s"Cube columns: ${cube.schema.fieldNames.mkString(", ")}")
      // CUBE_SQL is a property that the command stores on the cube table; looking it up with apply
      // throws if the property is absent.
      println(s"Cube SQL: ${cube.storage.properties("CUBE_SQL")}")

      // Run a physical plan as a dataset.
      val plan = spark.table("sales").where($"qty" > 1).queryExecution.sparkPlan
      // sparkPlan is taken before preparation, so it still lacks the exchanges that preparation
      // adds.
      val rows = ExecutableDataset.ofRows(spark, plan).collect()
      println(s"Rows of a physical plan: ${rows.mkString(", ")}")

      // Reuse equivalent shuffles.
      spark.conf.set(SQLConfExtensions.ENHANCE_REUSE_EXCHANGE_ENABLED.key, "true")
      // A threshold of -1 turns broadcast joins off, so the join is planned as a sort merge join
      // with shuffles, which is what the reuse setting works on.
      spark.conf.set("spark.sql.autoBroadcastJoinThreshold", "-1")
      val sales = spark.table("sales")
      val agg = sales.join(sales.select($"city".as("c")), $"city" === $"c").groupBy("city").count()
      val union = agg.union(agg)
      // Both branches of the union are the same plan, so equivalent shuffles in the second branch
      // can show up as ReusedExchangeExec nodes; the printed count is how many were found.
      val reused = union.queryExecution.executedPlan.collect { case r: ReusedExchangeExec => r }
      println(s"Union of an aggregate with itself: ${union.collect().mkString(", ")}, " +
        s"${reused.size} reused shuffle(s)")

      // Ask the JDBC push-down setting.
      spark.conf.set("spark.sql.datasource.jdbc", "filter,limit")
      // Only the global jdbc list is set, so with no table-level or data-source-level key the
      // lookup falls back to it and reports filter as pushed down.
      val pushDown = DataSourceConfig.isPushDown("jdbc:mysql://db/shop", "t", "filter")
      println(s"JDBC filter push-down: $pushDown")
    } finally {
      spark.stop()
    }
  }
}
