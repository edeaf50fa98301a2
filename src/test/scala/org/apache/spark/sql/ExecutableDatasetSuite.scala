/*
 * Checks ExecutableDataset.ofRows on the shared extended session. A plain physical plan must give
 * back the same rows and schema. A sort merge join with duplicate column names must be prepared
 * with its shuffles, and it must become writable once its columns are renamed by position.
 */
package org.apache.spark.sql

import scala.collection.JavaConverters._

import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.test.SharedExtendedSQLContext

class ExecutableDatasetSuite extends QueryTest with SharedExtendedSQLContext {
  import testImplicits._

  test("a physical plan gives its rows, as an array and as a list, and its schema") {
    val df = Seq((1, "a"), (2, "b"), (3, "c")).toDF("id", "name")
    val ds = ExecutableDataset.ofRows(spark, df.queryExecution.sparkPlan)
    val rows = Seq(Row(1, "a"), Row(2, "b"), Row(3, "c"))
    assert(ds.collect().toSeq == rows)
    assert(ds.collectAsList().asScala == rows)
    assert(ds.schema == df.schema)
  }

  test("a join with duplicate names is prepared, and written with indexed column names") {
    // Turning broadcast joins off forces a sort merge join, whose two shuffles appear only if the
    // unprepared plan passed in gets prepared.
    withSQLConf(SQLConf.AUTO_BROADCASTJOIN_THRESHOLD.key -> "-1") {
      val left = Seq((1, "a"), (2, "b"), (3, "c")).toDF("id", "name")
      val right = Seq((1, "x"), (3, "y")).toDF("id", "name")
      val joined = left.join(right, left("id") === right("id"))
      val ds = ExecutableDataset.ofRows(spark, joined.queryExecution.sparkPlan, true)
      assert(ds.queryExecution.executedPlan.collect { case s: ShuffleExchangeExec => s }.size == 2)
      // Position suffixes make the two id and two name columns distinct; for example, the
      // right-hand id at position 2 becomes id_2.
      assert(ds.schema.fieldNames.toSeq == Seq("id_0", "name_1", "id_2", "name_3"))
      withTempPath { dir =>
        ds.write.parquet(dir.getCanonicalPath)
        checkAnswer(spark.read.parquet(dir.getCanonicalPath),
          Seq(Row(1, "a", 1, "x"), Row(3, "c", 3, "y")))
      }
    }
  }
}
