package org.apache.spark.sql.catalyst.catalog

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BoundReference, Cast}
import org.apache.spark.sql.types.{StringType, StructType}

/**
 * Members that the project calls on [[ExternalCatalogUtils]] and that Spark 2.4.8 lacks.
 */
object ExternalCatalogUtilsExtensions {

  implicit class PartitionPaths(utils: ExternalCatalogUtils.type) {
    /**
     * The partition path of the given values, such as "a=1/b=x": the values are cast to strings in
     * the given time zone, and names and values are escaped as Spark escapes partition paths.
     */
    def getPartitionPath(
        partitionSchema: StructType,
        partitionValues: InternalRow,
        timeZoneId: String): String = {
      partitionSchema.zipWithIndex.map { case (field, i) =>
        val value = Cast(BoundReference(i, field.dataType, field.nullable), StringType,
          Option(timeZoneId)).eval(partitionValues)
        utils.getPartitionPathString(field.name, Option(value).map(_.toString).orNull)
      }.mkString("/")
    }
  }
}
