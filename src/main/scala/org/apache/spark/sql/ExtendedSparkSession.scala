package org.apache.spark.sql

import org.apache.spark.SparkContext
import org.apache.spark.sql.internal.{ExtendedSessionStateBuilder, SessionState}

/**
 * The project's session: a [[SparkSession]] on the given context whose state is built by
 * [[ExtendedSessionStateBuilder]], so that the project's planner rules apply to every query.
 * It becomes the default and the active session.
 */
class ExtendedSparkSession(sc: SparkContext) extends SparkSession(sc) {

  SparkSession.setDefaultSession(this)
  SparkSession.setActiveSession(this)

  @transient
  override lazy val sessionState: SessionState = new ExtendedSessionStateBuilder(this).build()
}
