/*
 * Runnable command that checks two catalog tables before calling the session state's empowerTable
 * with both identifiers and the current database. The checks run in a fixed order: neither table
 * may be temporary, both must have equal owners, then their field counts and fields must match.
 * Each failed check throws a SparkException, so nothing is empowered unless all checks pass.
 */
package org.apache.spark.sql.execution.command

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.internal.AccessControl._

case class EmpowerTableCommand(oldName: TableIdentifier, newName: TableIdentifier)
    extends LogicalPlan
    with RunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val catalog = sparkSession.sessionState.catalog
    if (!catalog.isTemporaryTable(oldName) && !catalog.isTemporaryTable(newName)) {
      val oldTable = catalog.getTableMetadata(oldName)
      val newTable = catalog.getTableMetadata(newName)
      if (oldTable.owner.equals(newTable.owner)) {
        // Equal counts plus the per-field search below make the match ignore column order; (a int,
        // b string) against (b string, a int) passes.
        if (oldTable.schema.fields.length != newTable.schema.fields.length) {
          throw new SparkException(s"$oldName and $newName should have the same schema.")
        } else {
          // every old field needs a field of the new table with the same name, type and nullability
          val sameSchema = oldTable.schema.fields.forall(oldField => {
            newTable.schema.fields.exists(newField =>
              newField.name.equals(oldField.name) && newField.dataType == oldField.dataType &&
              newField.nullable == oldField.nullable)
          })
          if (sameSchema) {
            val currentDatabase = catalog.getCurrentDatabase
            sparkSession.sessionState.empowerTable(oldName, newName, currentDatabase)
          } else {
            throw new SparkException(s"$oldName and $newName should have the same schema.")
          }
        }
      } else {
        throw new SparkException(s"$oldName and $newName should belong to the same owner.")
      }
    } else {
      throw new SparkException(s"$oldName and $newName should not be temporary table.")
    }
    // On success the command returns no rows.
    Seq.empty
  }
}
