/*
 * Writes rejected input records, one per line, into per-task files under a "_tmp" directory beside
 * a bad-records path, then after an insert either merges or renames each such directory into its
 * final output or deletes the whole path. newInstance builds a Hadoop task attempt context from
 * the running Spark task and returns a writer that is closed by a task completion listener.
 * getUserBadRecordsPath resolves the path from the session setting or a CSV scan option, and both
 * mergeSmallFiles and cleanFileIfFailed rely on it. While merging, the session path, file-split
 * settings and job group are swapped out and restored afterwards.
 */
package org.apache.spark.sql.execution.datasources

import java.io.{Closeable, OutputStream}
import java.util.{Date, UUID}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.mapreduce.{TaskAttemptContext, TaskAttemptID, TaskID, TaskType}
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl

import org.apache.spark.{SparkContext, TaskContext}
import org.apache.spark.internal.Logging
import org.apache.spark.internal.io.SparkHadoopWriterUtils
import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtils
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtilsExtensions._
import org.apache.spark.sql.execution.{FileSourceScanExec, SparkPlan, WholeStageCodegenExec}
import org.apache.spark.sql.execution.datasources.csv.CSVOptions
import org.apache.spark.sql.execution.datasources.csv.CSVOptionsExtensions._
import org.apache.spark.sql.types.StructType
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.util.Utils
import org.apache.spark.util.UtilsExtensions._

/**
 * Per-task writer whose target file is opened lazily. It is created with overwrite disabled, so
 * the random name from getTempBadRecordsFile is what keeps it from colliding with an existing
 * file.
 */
class BadRecordsWriter(storePath: String, context: TaskAttemptContext) extends Closeable {
  /**
   * Stays null until the first write; every read and assignment happens under this object's
   * monitor.
   */
  @volatile private var writer: OutputStream = _

  def write(record: UTF8String): Unit = {
    synchronized {
      // Opening on first use means a task that meets no bad record leaves no file behind.
      if (writer == null) {
        val file: Path = new Path(storePath)
        val fs = file.getFileSystem(context.getConfiguration)
        writer = fs.create(file, false)
      }
      // Raw record bytes followed by a newline, so each record becomes one text line that the
      // merge later reads back with textFile.
      record.writeTo(writer)
      writer.write('\n'.toByte)
    }
  }

  /**
   * A writer that never wrote has nothing open, so closing it does nothing.
   */
  override def close(): Unit = synchronized {
    if (writer != null) {
      writer.close()
    }
  }
}

object BadRecordsWriter extends Logging {

  def newInstance(conf: Configuration,
      storePath: String,
      context: TaskContext,
      ext: String): BadRecordsWriter = {
    logInfo("Trying to create a new BadRecordsWriter instance.")
    // The job id is built from the current time and the stage, and the task id from the partition,
    // so the partition number ends up in the file name.
    val jobId = SparkHadoopWriterUtils.createJobID(new Date, context.stageId)
    val taskId = new TaskID(jobId, TaskType.MAP, context.partitionId)
    val taskAttemptId = new TaskAttemptID(taskId, context.attemptNumber)
    val taskAttemptContext = new TaskAttemptContextImpl(conf, taskAttemptId)

    val writer = new BadRecordsWriter(getTempBadRecordsFile(storePath, taskAttemptContext, ext),
      taskAttemptContext)
    // Closes the stream when the task ends, whether it succeeded or failed, so callers need not
    // close it themselves.
    context.addTaskCompletionListener[Unit]((context: TaskContext) => writer.close())
    logInfo("BadRecordsWriter instance created.")
    writer
  }

  /**
   * Example: dir "/bad/db.t", partition 3 and ext ".csv" give
   * "/bad/db.t_tmp/part-00003-<uuid>.csv"; the %05d pads the split number to five digits.
   */
  private def getTempBadRecordsFile(dir: String, context: TaskAttemptContext, ext: String): String = {
    val split = context.getTaskAttemptID.getTaskID.getId
    val uuid = UUID.randomUUID.toString
    val filename = f"part-$split%05d-$uuid$ext"
    new Path(genTempBadRecordsDir(dir), filename).toString
  }

  private def genTempBadRecordsDir(path: String): String = {
    path + "_tmp"
  }

  /**
   * Cuts at the last underscore, so "/bad/db.t_tmp" becomes "/bad/db.t"; callers pass only
   * directories ending in "_tmp", so the cut removes that suffix.
   */
  private def trimBadRecordsDir(tempPath: String): String = {
    tempPath.substring(0, tempPath.lastIndexOf("_"))
  }

  /**
   * Example: "/bad" with db.t gives "/bad/db.t", and with only table t gives "/bad/t"; None leaves
   * the path unchanged.
   */
  def addTableIdentifierToPath(userPath: String, tableIdentifier: Option[TableIdentifier]): String = {
    if (tableIdentifier.isDefined) {
      val tableIdentifierStr = if (tableIdentifier.get.database.isDefined) {
        tableIdentifier.get.database.get + "." + tableIdentifier.get.table
      } else {
        tableIdentifier.get.table
      }
      new Path(userPath, tableIdentifierStr).toString
    } else {
      userPath
    }
  }

  /**
   * Appends the partition directory built from the partition values; a table with no partition
   * columns keeps the original path.
   */
  def addPartitionToPath(originPath: String,
      partitionSchema: StructType,
      partitionValues: InternalRow,
      timeZoneId: String): String = {
    if (partitionSchema.nonEmpty) {
      new Path(originPath,
        ExternalCatalogUtils.getPartitionPath(partitionSchema,
          partitionValues, timeZoneId)).toString
    } else {
      originPath
    }
  }

  /**
   * The session setting wins. Otherwise the only plan shape checked is a WholeStageCodegenExec
   * whose direct child is a file scan, whose CSV bad-records option is cut to its parent:
   * "/bad/db.t/x" gives "/bad/db.t".
   */
  def getUserBadRecordsPath(sparkSession: SparkSession, plan: Option[SparkPlan] = None): Option[String] = {
    val insertBadRecordsPath = sparkSession.conf.getOption("spark.sql.badRecordsPath")
    if (insertBadRecordsPath.isDefined) {
      insertBadRecordsPath
    } else if (plan.isDefined) {
      plan.get match {
        case w: WholeStageCodegenExec => w.child match {
          // A path without "/" names no parent directory, so it gives no user path.
          case f: FileSourceScanExec => f.relation.options.get(CSVOptions.BAD_RECORDS_PATH)
            .filter(_.contains("/")).map(path => path.substring(0, path.lastIndexOf("/")))
          case _ => None
        }
        case _ => None
      }
    } else {
      None
    }
  }

  /**
   * Run after an insert completes: under the resolved path, every leaf directory named "_tmp" is
   * collapsed into its final directory with the suffix removed.
   */
  def mergeSmallFiles(plan: SparkPlan,
      sparkSession: SparkSession): Unit = {
    val badRecordsPathStr = getUserBadRecordsPath(sparkSession, Option(plan))
    if (badRecordsPathStr.isDefined) {
      logInfo("Trying to merge small bad records files for insert job.")
      // The session path is unset during the merge, so the read and write below run without it,
      // and set again afterwards for the session's later inserts.
      val sessionBadRecordsPath = sparkSession.conf.getOption("spark.sql.badRecordsPath")
      sparkSession.conf.unset("spark.sql.badRecordsPath")
      // Here we try to merge small bad records files in temporary bad records file directory
      try withPartitionConf("134217728", "1048576", sparkSession) {
        // min partition bytes 128 MiB, open cost 1 MiB
        withJobGroup("merge_bad_records", sparkSession) {
          // Nothing is merged when the resolved path does not exist yet, which is the case when no
          // task wrote a bad record.
          val badRecordsPath = new Path(badRecordsPathStr.get)
          val fs = badRecordsPath.getFileSystem(sparkSession.sessionState.newHadoopConf())
          if (fs.exists(badRecordsPath)) {
            // Only the temporary directories are merged; earlier merged output is left as it is.
            val leafDirsOfBadRecordsPath =
              listLeafDirs(fs, badRecordsPath).filter(_.getName.endsWith("_tmp"))
            leafDirsOfBadRecordsPath.foreach(
              dir => {
                val dirPathStr = dir.toString
                val mergedOutputPathStr = trimBadRecordsDir(dirPathStr)
                // Merge or clean the files
                val fileCount = statFileCount(dir, fs)
                // More than one data file is merged; a single file is just renamed, replacing the
                // earlier output like the merge does; with none, the directory is left as is.
                if (fileCount > 1) {
                  // Merge the files
                  sparkSession.read.textFile(dirPathStr)
                      .write
                      .mode(SaveMode.Overwrite).text(mergedOutputPathStr)
                  // Clean up old files when merge completed.
                  if (!fs.delete(dir, true)) {
                    logWarning(s"Clean up old records file: $dirPathStr failed")
                  }
                } else if (fileCount == 1) {
                  // The old output is deleted first because a Hadoop rename onto an existing
                  // directory would move the source inside it rather than replace it.
                  fs.delete(new Path(mergedOutputPathStr), true)
                  fs.rename(dir, new Path(mergedOutputPathStr))
                }
              })
          }
        }
      } finally {
        // Runs even if the merge throws, so later inserts in the session still see the original
        // path.
        sessionBadRecordsPath.foreach(sparkSession.conf.set("spark.sql.badRecordsPath", _))
      }
      logInfo("Small bad records files of insert job are merged.")
    }
  }

  /**
   * Sets the two file-split settings for the duration of f. Each one is restored to its earlier
   * value, or unset if it had none, even when f throws.
   */
  private def withPartitionConf(minPartitionBytes: String,
      openCostInBytes: String,
      sparkSession: SparkSession)(f: => Unit): Unit = {
    val oldMinPartitionValue = sparkSession.conf.getOption("spark.sql.files.minPartitionBytes")
    val oldOpenCostValue = sparkSession.conf.getOption("spark.sql.files.openCostInBytes")
    sparkSession.conf.set("spark.sql.files.minPartitionBytes", minPartitionBytes)
    sparkSession.conf.set("spark.sql.files.openCostInBytes", openCostInBytes)
    try {
      f
    } finally {
      if (oldMinPartitionValue.isDefined) {
        sparkSession.conf.set("spark.sql.files.minPartitionBytes", oldMinPartitionValue.get)
      } else {
        sparkSession.conf.unset("spark.sql.files.minPartitionBytes")
      }
      if (oldOpenCostValue.isDefined) {
        sparkSession.conf.set("spark.sql.files.openCostInBytes", oldOpenCostValue.get)
      } else {
        sparkSession.conf.unset("spark.sql.files.openCostInBytes")
      }
    }
  }

  /**
   * Runs f under a job group named after the current one plus the suffix, so the merge jobs can be
   * told apart or cancelled as a group.
   */
  private def withJobGroup(suffix: String,
      sparkSession: SparkSession)(f: => Unit): Unit = {
    val oldJobGroupId = sparkSession.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_GROUP_ID)
    val oldJobGroupDesc = sparkSession.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_DESCRIPTION)
    val oldInterruptOnCancel =
      sparkSession.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_INTERRUPT_ON_CANCEL)
    sparkSession.sparkContext.setJobGroup(s"${oldJobGroupId}_$suffix", s"${oldJobGroupId}_$suffix")
    try {
      f
    } finally {
      // the property is unset when no job group was active before
      sparkSession.sparkContext.setJobGroup(oldJobGroupId, oldJobGroupDesc,
        oldInterruptOnCancel != null && oldInterruptOnCancel.toBoolean)
    }
  }

  /**
   * A directory holding at least one file counts as a leaf and is not searched further; otherwise
   * every entry is searched. An empty directory contains no file and yields nothing.
   */
  private def listLeafDirs(fs: FileSystem, parentPath: Path): Seq[Path] = {
    val subFileStatus = fs.listStatus(parentPath)
    if (subFileStatus.exists(_.isFile)) {
      Seq(parentPath)
    } else {
      subFileStatus.toSeq.flatMap(fileStatus => listLeafDirs(fs, fileStatus.getPath))
    }
  }

  /**
   * Counts only data files: names starting with "_" or ".", such as _SUCCESS markers or hidden
   * files, are ignored.
   */
  private def statFileCount(path: Path, fs: FileSystem): Int = {
    fs.listStatus(path)
        .count(p => !p.getPath.getName.startsWith("_") && !p.getPath.getName.startsWith("."))
  }

  /**
   * On a failed insert the whole resolved path is removed recursively, including output merged by
   * earlier inserts under it.
   */
  def cleanFileIfFailed(plan: SparkPlan, sparkSession: SparkSession): Unit = {
    val badRecordsPathStr = getUserBadRecordsPath(sparkSession, Option(plan))
    if (badRecordsPathStr.isDefined) {
      val badRecordsPath = new Path(badRecordsPathStr.get)
      val fs = badRecordsPath.getFileSystem(sparkSession.sessionState.newHadoopConf())
      if (fs.exists(badRecordsPath)) {
        logInfo(s"Clean up bad records file: ${badRecordsPathStr.get} as insert failed")
        Utils.deleteFileRecursively(fs, badRecordsPath)
      }
    }
  }
}
