/*
 * Checks three things: the order in which DataSourceConfig looks up push-down settings, its
 * mapping of a source's function names to class names, and UTData's recording of SQL text, which
 * happens only while the utEnabled flag is set.
 */
package org.apache.spark.sql.execution.datasources

import org.apache.spark.sql.QueryTest
import org.apache.spark.sql.execution.datasources.DataSourceConfig._
import org.apache.spark.sql.execution.datasources.jdbc.UTData
import org.apache.spark.sql.test.SharedExtendedSQLContext

class DataSourceConfigSuite extends QueryTest with SharedExtendedSQLContext {

  test("isPushDown takes the table level, then the data source level, then the global one") {
    val url = "jdbc:mysql://dbhost/shop?user=u"
    // With no setting at any level, nothing is pushed down.
    assert(!isPushDown(url, "t", "filter"))
    withSQLConf("spark.sql.datasource.jdbc" -> "filter,limit") {
      assert(isPushDown(url, "t", "limit") && !isPushDown(url, "t", "aggregate"))
      // The key drops the "=" of the url.
      withSQLConf("spark.sql.datasource.jdbc:mysql://dbhost/shop?useru" -> "aggregate") {
        // The data-source-level key replaces the global list instead of adding to it, so limit is
        // no longer pushed down.
        assert(isPushDown(url, "t", "aggregate") && !isPushDown(url, "t", "limit"))
        withSQLConf("spark.sql.datasource.jdbc:mysql://dbhost/shop?useru.t" -> "filter") {
          assert(isPushDown(url, "t", "filter") && !isPushDown(url, "t", "aggregate"))
          // The table-level key applies only to table t; other tables fall back to the data-source
          // level.
          assert(isPushDown(url, "other", "aggregate"))
        }
      }
    }
  }

  test("getFunClassName maps the built-in and the configured names to class names") {
    withSQLConf("spark.sql.datasource.oracle.functions" -> "my_fun, sinh") {
      // The configured names follow the built-in list after trimming; sinh comes out as Sinh,
      // while my_fun stays as written.
      assert(getFunClassName("oracle") == List("Lower", "Upper", "SoundEx", "StringTrim", "Abs",
        "Round", "Sin", "Tan", "Sqrt", "my_fun", "Sinh"))
    }
    assert(getFunClassName("other") == List(""))
  }

  test("UTData records the SQL text of a url only while enabled") {
    UTData.reset()
    UTData.recordSqlText("jdbc:h2:mem", "SELECT 1")
    assert(UTData.get("jdbc:h2:mem") == Nil)
    UTData.utEnabled = true
    try {
      UTData.recordSqlText("jdbc:h2:mem", "SELECT 1")
      UTData.recordSqlText("jdbc:h2:mem", "SELECT 2")
      assert(UTData.get("jdbc:h2:mem") == Seq("SELECT 1", "SELECT 2"))
      UTData.reset()
      assert(UTData.get("jdbc:h2:mem") == Nil)
    } finally {
      // utEnabled is shared global state, so it is switched back off even when an assertion fails.
      UTData.utEnabled = false
    }
  }
}
