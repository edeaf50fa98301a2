/*
 * Tests that SHOW CREATE TABLE on data-source tables keeps the USING clause, options and LOCATION,
 * re-escapes special characters in option values, and leaves out the dataSize and indexSize
 * options. Each test creates tables with SQL, runs SHOW CREATE TABLE, joins the result rows into
 * one string and checks substrings of it.
 */
package org.apache.spark.sql.execution.command

import org.apache.spark.sql.QueryTest
import org.apache.spark.sql.test.{SQLTestUtils, SharedSQLContext}

class TablesShowCreateTableSuite extends QueryTest with SharedSQLContext with SQLTestUtils {

  test("show create table for managed table, showCreateDataSourceTable") {
    withTable("", "") {
      // tb1 is a partitioned parquet table whose options include dataSize and indexSize, which the
      // later assertions require to be missing from the output.
      sql("""CREATE TABLE tb1(
           |  id INT,
           |  name String) USING PARQUET
           |  OPTIONS(
           |  serialization.format '0',
           |  dataSize '100',
           |  indexSize '100')
           |  PARTITIONED BY (id)
          """.stripMargin).collect()

      // tb2 is created from a query on tb1, so it must run after tb1 exists; its options hold
      // backslash sequences that test quoting in the output.
      sql(
        """CREATE TABLE tb2
           |  USING csv
           |  OPTIONS(
           |  sep ',',
           |  mode 'PERMISSIVE',
           |  charset 'UTF-8',
           |  key1 '\%\_',
           |  key2 '\n\t\r\b',
           |  quote '\"',
           |  escape '\\')
           |  PARTITIONED BY (id)
           |  AS select*from tb1
          """.stripMargin).collect()

      // Each row is flattened with mkString and all rows are concatenated, so the checks below
      // match text anywhere in the generated statement.
      val tb1Res = sql("SHOW CREATE table tb1")
        .collect()
        .map(_.mkString)
        .mkString
      assert(tb1Res.contains("USING PARQUET"))
      assert(!tb1Res.contains("`dataSize`"))
      assert(!tb1Res.contains("`indexSize`"))

      val tb2Res = sql("SHOW CREATE table tb2")
        .collect()
        .map(_.mkString)
        .mkString
      assert(tb2Res.contains("USING csv"))
      assert(tb2Res.contains(""))
      assert(tb2Res.contains("`mode` 'PERMISSIVE'"))
      assert(tb2Res.contains("`charset` 'UTF-8'"))
      assert(tb2Res.contains("`quote` '\"'"))
      // The Scala literal holds two backslashes, so the single backslash of the escape option must
      // come back escaped.
      assert(tb2Res.contains("`escape` '\\\\'"))
      assert(tb2Res.contains("`key1` '\\\\%\\\\_'"))
        assert(tb2Res.contains(""))
      assert(!tb2Res.contains("`dataSize`"))
      assert(!tb2Res.contains("`indexSize`"))
    }
  }

  test("show create table for external table, showCreateDataSourceTable") {
    // withTempDir provides a directory that is removed once the block ends.
    withTempDir { tb1Dir =>
      withTable("") {
        sql(
          s"""${tb1Dir}')
             |  PARTITIONED BY (id)
          """.stripMargin).collect()

        val tb3Res = sql("SHOW CREATE table tb3")
          .collect()
          .map(_.mkString)
          .mkString
        assert(tb3Res.contains("USING csv"))
        assert(tb3Res.contains(""))
        assert(tb3Res.contains("`mode` 'DROPMALFORMED'"))
        assert(tb3Res.contains("`charset` 'ISO-8859-1'"))
        assert(tb3Res.contains(""))
        assert(tb3Res.contains("`quote` '\""))
        assert(tb3Res.contains("`escape` '\\\\'"))
        // The location is expected as a file: URI of the temporary directory.
        assert(tb3Res.contains(s"LOCATION 'file:${tb1Dir}'"))
        assert(!tb3Res.contains("`dataSize`"))
        assert(!tb3Res.contains("`indexSize`"))
      }
    }
  }
}
