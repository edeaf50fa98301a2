/*
 * Drives CreateCubeCommand with option maps against a sales fact table that beforeAll saves once,
 * next to the cubes database where cubes must live. One test checks the created table: its columns
 * (the dimension, then one column per aggregate named after the cube, the function and the
 * column), its qualified fact-table property and the query stored under CUBE_SQL. The other test
 * checks each refusal by its message, including a cube placed outside the cubes database.
 */
package org.apache.spark.sql.execution.command

import java.sql.Date

import org.apache.spark.sql.{AnalysisException, Dataset, QueryTest, Row}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.test.SharedExtendedSQLContext
import org.apache.spark.sql.types.StructType

class CreateCubeCommandSuite extends QueryTest with SharedExtendedSQLContext {
  import testImplicits._

  override def beforeAll(): Unit = {
    super.beforeAll()
    val day = Date.valueOf("2020-01-01")
    Seq(("rome", 1, 10.0, day), ("rome", 2, 20.0, day), ("oslo", 3, 30.0, day))
      .toDF("city", "qty", "amount", "day").write.saveAsTable("sales")
    sql("CREATE DATABASE cubes")
  }

  /**
   * Builds the bare managed parquet table that the command receives: the options become storage
   * properties and the schema starts empty.
   */
  private def createCube(options: Map[String, String], database: String = "cubes"): Unit = {
    val tableDesc = CatalogTable(
      identifier = TableIdentifier("sales_cube", Some(database)),
      tableType = CatalogTableType.MANAGED,
      storage = CatalogStorageFormat.empty.copy(properties = options),
      schema = new StructType,
      provider = Some("parquet"))
    Dataset.ofRows(spark, CreateCubeCommand(tableDesc))
  }

  test("create a cube over a fact table") {
    createCube(Map("factTbl" -> "sales", "dims" -> "city", "count" -> "1", "sum" -> "amount",
      "min" -> "qty", "max" -> "qty"))
    val cube =
      spark.sessionState.catalog.getTableMetadata(TableIdentifier("sales_cube", Some("cubes")))
    // For example, sum over amount in cube sales_cube becomes sales_cube_sum_amount, and count
    // with 1 becomes sales_cube_count_1.
    assert(cube.schema.fieldNames.toSeq == Seq("city", "sales_cube_count_1",
      "sales_cube_sum_amount", "sales_cube_min_qty", "sales_cube_max_qty"))
    // The fact table was given unqualified, so it is stored with the current database, here
    // default.
    assert(cube.storage.properties("factTbl") == "default.sales")
    // Running the stored query gives, for each city, the row count, the sum of amount and the min
    // and max of qty: rome has 2 rows, 10.0 + 20.0 = 30.0, and qty runs from 1 to 2.
    checkAnswer(sql(cube.storage.properties("CUBE_SQL")),
      Seq(Row("rome", 2L, 30.0, 1, 2), Row("oslo", 1L, 30.0, 3, 3)))
  }

  test("refuse bad cube options") {
    val aggregate = Map("sum" -> "amount")
    Seq(
      aggregate + ("dims" -> "city") -> "'factTbl' is needed",
      aggregate + ("factTbl" -> "", "dims" -> "city") -> "'factTbl' is needed",
      aggregate + ("factTbl" -> "sales") -> "'dims' is needed",
      aggregate + ("factTbl" -> "sales", "dims" -> "") -> "'dims' is needed",
      aggregate + ("factTbl" -> "sales", "dims" -> "city, city") -> "duplicate cols",
      Map("factTbl" -> "sales", "dims" -> "city") -> "At least one aggregate",
      aggregate + ("factTbl" -> "sales", "dims" -> "day") -> "date is unsupported type",
      aggregate + ("factTbl" -> "a.b.sales", "dims" -> "city") -> "not a valid table identifier"
    ).foreach { case (options, message) =>
      val e = intercept[AnalysisException](createCube(options))
      assert(e.getMessage.contains(message), options)
    }
    val e = intercept[AnalysisException](
      createCube(aggregate + ("factTbl" -> "sales", "dims" -> "city"), "default"))
    assert(e.getMessage.contains("Cube should be under cubes db"))
  }
}
