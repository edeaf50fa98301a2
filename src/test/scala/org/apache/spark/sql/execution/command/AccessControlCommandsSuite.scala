/*
 * Runs SetRole and EmpowerTableCommand eagerly through Dataset.ofRows and checks what they leave
 * in AccessControl's in-memory maps. These are the role kept for each session state and, for each
 * empowered table, the table its privileges come from, both qualified with the current database.
 * Refusals are matched by message: a temporary view, a table with another owner, and tables whose
 * schema differs by a column type or an extra column.
 */
package org.apache.spark.sql.execution.command

import org.apache.spark.SparkException
import org.apache.spark.sql.{Dataset, QueryTest}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.internal.AccessControl
import org.apache.spark.sql.test.SharedExtendedSQLContext

class AccessControlCommandsSuite extends QueryTest with SharedExtendedSQLContext {

  test("SetRole keeps the role of the session") {
    Dataset.ofRows(spark, SetRole("analyst"))
    assert(AccessControl.roles.get(spark.sessionState) == "analyst")
  }

  test("EmpowerTableCommand records the empowerment, and refuses other tables") {
    withTable("t_old", "t_new", "t_other_type", "t_extra", "t_other_owner") {
      sql("CREATE TABLE t_old(a INT, b STRING) USING parquet")
      // This table has the same columns as t_old in another order, and the empowerment is
      // accepted, so column order alone does not count as a schema difference.
      sql("CREATE TABLE t_new(b STRING, a INT) USING parquet")
      sql("CREATE TABLE t_other_type(a STRING, b STRING) USING parquet")
      sql("CREATE TABLE t_extra(a INT, b STRING, c INT) USING parquet")
      sql("CREATE TABLE t_other_owner(a INT, b STRING) USING parquet")
      val catalog = spark.sessionState.catalog
      // Changing the owner in the catalog makes this table differ from t_old only in its owner.
      catalog.alterTable(
        catalog.getTableMetadata(TableIdentifier("t_other_owner")).copy(owner = "someone else"))
      def empower(newName: String): Unit = Dataset.ofRows(spark,
        EmpowerTableCommand(TableIdentifier("t_old"), TableIdentifier(newName)))

      empower("t_new")
      assert(AccessControl.empowerments.get(TableIdentifier("t_new", Some("default"))) ==
        TableIdentifier("t_old", Some("default")))

      withTempView("v") {
        spark.range(1).createOrReplaceTempView("v")
        Seq("v" -> "should not be temporary table", "t_other_owner" -> "same owner",
          "t_other_type" -> "same schema", "t_extra" -> "same schema").foreach {
          case (newName, message) =>
            val e = intercept[SparkException](empower(newName))
            assert(e.getMessage.contains(message), newName)
        }
      }
    }
  }
}
