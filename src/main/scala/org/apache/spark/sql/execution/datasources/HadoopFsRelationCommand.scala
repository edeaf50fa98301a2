/*
 * Two write commands reuse InsertIntoHadoopFsRelationCommand but take the query from elsewhere by
 * overriding getSchema and queryExecution. InsertHadoopFsRelationCommand reads both from the
 * DataFrame it holds. ExportHadoopFsRelationCommand rebuilds a SparkPlan from a SparkPlanDesc and
 * wraps it in an ExecutableDataset. The export variant passes None as the CatalogTable to the
 * parent, while the insert variant forwards its own.
 */
package org.apache.spark.sql.execution.datasources

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogTable}
import org.apache.spark.sql.catalyst.catalog.CatalogTypes.TablePartitionSpec
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.execution.SparkPlanDesc
import org.apache.spark.sql.{DataFrame, ExecutableDataset, SaveMode, SparkSession}

// The query is taken from the given DataFrame, so the parent only gets an empty placeholder relation.
class InsertHadoopFsRelationCommand(outputPath: Path,
                                    staticPartitionKeys: TablePartitionSpec,
                                    ifPartitionNotExists: Boolean,
                                    partitionColumns: Seq[Attribute],
                                    bucketSpec: Option[BucketSpec],
                                    fileFormat: FileFormat,
                                    options: Map[String, String],
                                    @transient df: DataFrame,
                                    mode: SaveMode,
                                    catalogTable: Option[CatalogTable],
                                    fileIndex: Option[FileIndex]) extends InsertIntoHadoopFsRelationCommand(outputPath, staticPartitionKeys,
  ifPartitionNotExists, partitionColumns,
  bucketSpec, fileFormat, options, LocalRelation(Seq.empty, Nil), mode, catalogTable, fileIndex) {
  override def getSchema(sparkSession: SparkSession) = {
    df.schema
  }

  /**
   * This returns the DataFrame's own QueryExecution rather than building a new one from the
   * session argument.
   */
  override def queryExecution(sparkSession: SparkSession) = {
    df.queryExecution
  }
}

// The query is built from the plan description, so the parent only gets an empty placeholder relation.
class ExportHadoopFsRelationCommand(outputPath: Path,
                                    staticPartitionKeys: TablePartitionSpec,
                                    ifPartitionNotExists: Boolean,
                                    partitionColumns: Seq[Attribute],
                                    bucketSpec: Option[BucketSpec],
                                    fileFormat: FileFormat,
                                    options: Map[String, String],
                                    planDesc: SparkPlanDesc,
                                    mode: SaveMode,
                                    fileIndex: Option[FileIndex]) extends InsertIntoHadoopFsRelationCommand(outputPath, staticPartitionKeys,
  ifPartitionNotExists, partitionColumns,
  bucketSpec, fileFormat, options, LocalRelation(Seq.empty, Nil), mode, None, fileIndex) {
  /**
   * Each call rebuilds the SparkPlan from planDesc, so the schema here and the plan used by
   * queryExecution come from separate toSparkPlan calls.
   */
  override def getSchema(sparkSession: SparkSession) = {
    planDesc.toSparkPlan(sparkSession).schema
  }

  /**
   * ofRows is called without columnNameWithIndex, so the flag is false. The returned
   * QueryExecution is the one the ExecutableDataset built when it was constructed.
   */
  override def queryExecution(sparkSession: SparkSession) = {
    ExecutableDataset.ofRows(sparkSession, planDesc.toSparkPlan(sparkSession)).queryExecution
  }
}
