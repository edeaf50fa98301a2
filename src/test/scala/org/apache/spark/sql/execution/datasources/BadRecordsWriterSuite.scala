/*
 * Exercises BadRecordsWriter's helpers. A task writer puts records into a part file in the _tmp
 * sibling of the store path. mergeSmallFiles and cleanFileIfFailed act on the directory named by
 * spark.sql.badRecordsPath. Further functions build the path for a table, a partition or a scan.
 * writeFile lays out the files by hand, so each test controls exactly what the helpers find.
 */
package org.apache.spark.sql.execution.datasources

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import scala.io.Source

import org.apache.hadoop.conf.Configuration

import org.apache.spark.TaskContext
import org.apache.spark.sql.QueryTest
import org.apache.spark.sql.catalyst.{InternalRow, TableIdentifier}
import org.apache.spark.sql.execution.datasources.BadRecordsWriter._
import org.apache.spark.sql.test.SharedExtendedSQLContext
import org.apache.spark.sql.types.{IntegerType, StringType, StructType, TimestampType}
import org.apache.spark.unsafe.types.UTF8String

class BadRecordsWriterSuite extends QueryTest with SharedExtendedSQLContext {
  import testImplicits._

  private def writeFile(dir: File, name: String, text: String): Unit = {
    val file = new File(dir, name)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes(StandardCharsets.UTF_8))
  }

  test("records written by a task land in its temporary file") {
    withTempDir { dir =>
      val storePath = new File(dir, "bad").getCanonicalPath
      // One partition means one task, so exactly one part file is expected.
      spark.sparkContext.parallelize(Seq("x,1", "y,2"), 1).foreachPartition { records =>
        val writer = newInstance(new Configuration(), storePath, TaskContext.get(), ".csv")
        records.foreach(record => writer.write(UTF8String.fromString(record)))
      }
      // The writer does not write under the store path itself but under that path with _tmp
      // appended.
      val files = new File(dir, "bad_tmp").listFiles().filter(_.getName.endsWith(".csv"))
      assert(files.map(_.getName.take(11)).toSeq == Seq("part-00000-"))
      assert(Source.fromFile(files.head).getLines().toList == List("x,1", "y,2"))
    }
  }

  test("mergeSmallFiles merges the files of a directory and renames a single one") {
    withTempDir { dir =>
      writeFile(dir, "several_tmp/part-0.csv", "a\n")
      writeFile(dir, "several_tmp/part-1.csv", "b\n")
      writeFile(dir, "single_tmp/part-0.csv", "c\n")
      // This file is already in the final directory, and the later check shows that the single
      // temporary file replaces it instead of joining it.
      writeFile(dir, "single/part-old.csv", "merged by an earlier insert\n")
      withSQLConf("spark.sql.badRecordsPath" -> dir.getCanonicalPath) {
        mergeSmallFiles(spark.range(1).queryExecution.executedPlan, spark)
        // mergeSmallFiles must leave the session's badRecordsPath setting as it found it.
        assert(spark.conf.get("spark.sql.badRecordsPath") == dir.getCanonicalPath)
      }
      // Each _tmp directory is gone, replaced by a final directory of the same name without the
      // suffix.
      assert(dir.list().sorted.toSeq == Seq("several", "single"))
      val merged = new File(dir, "several").getPath
      assert(spark.read.textFile(merged).collect().sorted === Array("a", "b"))
      assert(new File(dir, "single").list().toSeq == Seq("part-0.csv"))
    }
  }

  test("cleanFileIfFailed removes the bad-records tree") {
    withTempDir { dir =>
      writeFile(dir, "t_tmp/part-0.csv", "a\n")
      withSQLConf("spark.sql.badRecordsPath" -> dir.getCanonicalPath) {
        cleanFileIfFailed(spark.range(1).queryExecution.executedPlan, spark)
      }
      // The whole directory named by the setting is removed, not only its _tmp subdirectories.
      assert(!dir.exists())
    }
  }

  test("the bad-records path of a table, a partition, the session and a CSV scan") {
    assert(addTableIdentifierToPath("/bad", Some(TableIdentifier("t", Some("db")))) == "/bad/db.t")
    assert(addTableIdentifierToPath("/bad", Some(TableIdentifier("t"))) == "/bad/t")
    assert(addTableIdentifierToPath("/bad", None) == "/bad")

    val schema = new StructType().add("ts", TimestampType).add("s", StringType)
      .add("n", IntegerType)
    val values = InternalRow(0L, UTF8String.fromString("a/b"), null)
    // Timestamp 0 read in Asia/Tokyo gives 09:00. The colons and the slash in a/b are escaped as
    // in partition paths, and the null value becomes the default partition name.
    assert(addPartitionToPath("/bad", schema, values, "Asia/Tokyo") ==
      "/bad/ts=1970-01-01 09%3A00%3A00/s=a%2Fb/n=__HIVE_DEFAULT_PARTITION__")
    // An empty partition schema adds nothing to the path.
    assert(addPartitionToPath("/bad", new StructType, InternalRow.empty, "UTC") == "/bad")

    withTempPath { dir =>
      Seq("a").toDF().write.csv(dir.getCanonicalPath)
      val plan = spark.read.option("badRecordsPath", "/bad/records/csv").csv(dir.getCanonicalPath)
        .queryExecution.executedPlan
      // The scan's option value /bad/records/csv comes back as /bad/records, with its last path
      // element dropped.
      assert(getUserBadRecordsPath(spark, Some(plan)) == Some("/bad/records"))
      withSQLConf("spark.sql.badRecordsPath" -> "/session") {
        // The session setting takes precedence over the scan's option.
        assert(getUserBadRecordsPath(spark, Some(plan)) == Some("/session"))
      }
      // With no plan and no session setting, there is no path.
      assert(getUserBadRecordsPath(spark) == None)
    }
  }
}
