/*
 * Stand-in for the access-control service that the product's session state talks to, which is
 * not part of this project. It only keeps, in memory, the role set for each session state and
 * the empowerments of tables, so that SetRole and EmpowerTableCommand can run.
 */
package org.apache.spark.sql.internal

import java.util.concurrent.ConcurrentHashMap

import org.apache.spark.sql.catalyst.TableIdentifier

object AccessControl {

  /** The current role of each session state. */
  val roles = new ConcurrentHashMap[SessionState, String]()

  /** For each empowered table, the table whose privileges it now holds. */
  val empowerments = new ConcurrentHashMap[TableIdentifier, TableIdentifier]()

  implicit class AccessControlSessionState(state: SessionState) {
    def setRole(roleName: String): Unit = roles.put(state, roleName)

    def empowerTable(
        oldName: TableIdentifier,
        newName: TableIdentifier,
        currentDatabase: String): Unit = {
      def qualified(name: TableIdentifier): TableIdentifier =
        name.copy(database = name.database.orElse(Some(currentDatabase)))
      empowerments.put(qualified(newName), qualified(oldName))
    }
  }
}
