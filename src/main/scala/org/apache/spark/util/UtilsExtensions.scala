package org.apache.spark.util

import org.apache.hadoop.fs.{FileSystem, Path}

/**
 * Members that the project calls on [[Utils]] and that Spark 2.4.8 lacks.
 */
private[spark] object UtilsExtensions {

  implicit class FileSystemUtils(utils: Utils.type) {
    /**
     * Deletes the path and everything below it; returns false when nothing was deleted.
     */
    def deleteFileRecursively(fs: FileSystem, path: Path): Boolean = fs.delete(path, true)
  }
}
