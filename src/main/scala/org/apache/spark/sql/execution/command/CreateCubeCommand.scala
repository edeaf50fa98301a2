/*
 * Creates a cube table from an aggregate query over a fact table. run asks validAndGenSQL to build
 * a GROUP BY query from the table's storage options, using nameToIdent, getValueByKey, genAggExpr,
 * duplicateCheck and the quoting helpers. It then analyzes that query to take the cube schema and
 * rejects unsupported column types. Finally it adds the path, the normalized fact table name and
 * the generated SQL to the storage properties, resolves the relation and registers the table in
 * the session catalog.
 */
package org.apache.spark.sql.execution.command

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{AnalysisException, Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.DataSource
import org.apache.spark.sql.types.{DataType, _}

/**
  * Creates a cube table in the cubes db from an aggregate query over a fact table.
  */
case class CreateCubeCommand(tableDesc: CatalogTable) extends LogicalPlan with RunnableCommand {

  // Column types allowed in a cube; decimal types are accepted separately
  private val supportDataTypes = List(StringType, BooleanType,
    ByteType, ShortType, IntegerType, LongType, FloatType, DoubleType).toSet

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // An explicit database other than "cubes" is rejected, and no database defaults to "cubes", so
    // dbName is always "cubes".
    val dbName = tableDesc.identifier.database match {
      case Some(db) => if (db != "cubes") {
        throw new AnalysisException("Cube should be under cubes db")
      } else {
        db
      }
      case None =>
        "cubes"
    }
    val currentDb = sparkSession.catalog.currentDatabase
    val cubeSql = validAndGenSQL(tableDesc.storage.properties, tableDesc.identifier.table, currentDb)
    logDebug(s"Generated cube sql: $cubeSql")
    // Only the analyzed plan is used here, to derive the schema. assertAnalyzed fails when a
    // dimension, measure or the fact table cannot be resolved.
    val qe = sparkSession.sql(cubeSql).queryExecution
    qe.assertAnalyzed()
    val schema = qe.analyzed.schema
    logDebug(s"Cube schema is ${schema.fields.mkString}")

    // The check runs before any storage or catalog change, so an unsupported column leaves nothing
    // behind.
    schema.fields.foreach(field =>
      if (!validDataType(field.dataType)) {
        throw new AnalysisException(s"${field.dataType.typeName} is unsupported type")
      })

    val tblIdent = TableIdentifier(tableDesc.identifier.table, Some(dbName))
    // validAndGenSQL has already required a non-empty factTbl, so this lookup cannot miss.
    val factTbl = tableDesc.storage.properties("factTbl")
    val factTblIdent = nameToIdent(factTbl, currentDb)
    val path = tableDesc.storage.locationUri match {
      case Some(p) =>
        p
      case None =>
        // tblIdent always has a database, set from dbName above.
        val dbLocation = sparkSession.catalog.getDatabase(tblIdent.database.get).locationUri
        // The default location is the database directory plus the table name, e.g. <cubes
        // location>/sales_cube.
        new Path(new Path(dbLocation), tblIdent.table).toString
    }

    // The added keys replace any user options of the same name. factTbl is stored as "db.tbl" with
    // the database resolved.
    val storage: CatalogStorageFormat = DataSource.buildStorageFormatFromOptions(
      tableDesc.storage.properties
        ++ Map("path" -> path.toString, "factTbl" -> factTblIdent.unquotedString, "CUBE_SQL" -> cubeSql))

    val newTbl = tableDesc.copy(identifier = tblIdent, storage = storage, schema = schema)

    // Resolving before createTable makes an unknown provider or bad options fail before the
    // catalog entry exists. provider.get throws if no provider was given.
    DataSource(
      sparkSession,
      className = newTbl.provider.get,
      userSpecifiedSchema = Some(schema),
      options = newTbl.storage.properties,
      catalogTable = Some(newTbl)).resolveRelation()
    val catalog = sparkSession.sessionState.catalog
    // ignoreIfExists is false, so an existing cube with this name raises an error.
    catalog.createTable(newTbl, ignoreIfExists = false)
    Seq.empty
  }

  /**
    *
    * @param options the parameters when creating the cube
    * @param cubeName the cube name
    */
  private def validAndGenSQL(
                              options: Map[String, String],
                              cubeName: String,
                              currentDb: String): String = {
    // check fact table
    options.get("factTbl") match {
      case Some(factTbl) =>
        if (factTbl == "") {
          throw new AnalysisException("Options key 'factTbl' is needed and can't be empty")
        }
        val factTblIdent = nameToIdent(factTbl, currentDb)
        // check dims
        options.get("dims") match {
          case Some(dims) =>
            if (dims == "") {
              throw new AnalysisException("Options key 'dims' is needed and can't be empty")
            }
            // check dups
            if (duplicateCheck(dims)) {
              throw new AnalysisException(s"You have specify duplicate cols($dims), please check")
            }
            // Example: factTbl=sales, dims="a, b", sum="x", cube c and current db d gives SELECT
            // `a`,`b`,SUM(`x`) AS `c_sum_x` FROM `d`.`sales` GROUP BY `a`,`b`.
            val agg = ArrayBuffer[String]()
            // check aggregate, at least one aggregate operation is required
            // count
            val count = getValueByKey(options, "count")
            if (count.isDefined) {
              // Only the presence of "count" matters; its value is ignored apart from being
              // non-empty.
              agg ++= Array(s"COUNT(1) AS ${quoteName(s"${cubeName}_count_1")}")
            }
            // Measures are appended in the fixed order count, sum, min, max, which sets the cube's
            // column order after the dimensions.
            Seq("sum", "min", "max").foreach(genAggExpr(agg, options, _, cubeName))
            if (agg.isEmpty) {
              throw new AnalysisException("At least one aggregate operation is needed for cube")
            }
            val dimCols = dims.split(",").map(_.trim()).map(quoteIdentifier).mkString(",")
            s"SELECT $dimCols,${agg.mkString(",")} FROM ${factTblIdent.quotedString} GROUP BY $dimCols"
          case None =>
            throw new AnalysisException("Options key 'dims' is needed and can't be empty")
        }
      case None =>
        throw new AnalysisException("Options key 'factTbl' is needed and can't be empty")
    }

  }

  /**
   * "db.tbl" splits into database and table, while a name with more than one dot is rejected. A
   * bare name is placed in currentDb.
   */
  private def nameToIdent(tblName: String, currentDb: String): TableIdentifier = {
    if (tblName.contains('.')) {
      val arr = tblName.split("\\.")
      if (arr.length != 2) {
        throw new AnalysisException(s"$tblName is not a valid table identifier")
      }
      TableIdentifier(arr(1), Some(arr(0)))
    } else {
      TableIdentifier(tblName, Some(currentDb))
    }
  }

  private def genAggExpr(aggBuff: ArrayBuffer[String], options: Map[String, String],
                         aggType: String, cubeName: String) = {
    val aggFields = getValueByKey(options, aggType)
    if (aggFields.isDefined) {
      if (duplicateCheck(aggFields.get)) {
        throw new AnalysisException(s"You have specify duplicate cols(${aggFields.get}) for $aggType, please check")
      }
      // e.g. SUM(colA) AS cube_sum_colA
      aggBuff ++= (aggFields.get.split(",").map(_.trim())
        .map(a => s"${aggType.toUpperCase}(${quoteIdentifier(a)}) AS ${quoteName(s"${cubeName}_${aggType}_$a")}"))
    }
  }

  /**
   * Embedded backticks are doubled, e.g. a`b becomes `a``b`.
   */
  private def quoteName(name: String): String = {
    "`" + name.replace("`", "``") + "`"
  }

  private def quoteIdentifier(name: String): String = {
    // The -1 limit keeps empty parts, so "a..b" becomes `a`.``.`b` and is not collapsed.
    name.split("\\.", -1).map(quoteName).mkString(".")
  }

  private def getValueByKey(options: Map[String, String],
                            key: String): Option[String] = {
    val value = options.get(key)
    // A key that is absent yields None, but a key present with an empty value is an error.
    if (value.isDefined && value.get == "") {
      throw new AnalysisException(s"$key's value is empty")
    }
    value
  }

  /**
   * Entries are compared after trimming and case-sensitively, so "a, a" is a duplicate but "a,A"
   * is not.
   */
  private def duplicateCheck(value: String): Boolean = {
    val arr = value.split(",").map(_.trim())
    val set = arr.toSet
    arr.length != set.size
  }

  private def validDataType(dataType: DataType) = {
    // Decimal types carry precision and scale, e.g. decimal(10,2), so they are matched by
    // type-name prefix and not by set membership.
    supportDataTypes.asJava.contains(dataType) || dataType.typeName.startsWith("decimal")
  }
}
