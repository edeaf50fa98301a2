/*
 * Replaces the shared test session with a TestSparkSession whose state comes from
 * ExtendedSessionStateBuilder, so every suite that mixes this in plans its queries through the
 * project's rules. Any existing session is cleaned up first.
 */
package org.apache.spark.sql.test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.internal.{ExtendedSessionStateBuilder, SessionState, WithTestConf}

/**
 * The shared test session, with its state built by the project's [[ExtendedSessionStateBuilder]].
 */
trait SharedExtendedSQLContext extends SharedSQLContext {

  override protected def createSparkSession: TestSparkSession = {
    SparkSession.cleanupAnyExistingSession()
    new TestSparkSession(sparkConf) {
      @transient
      override lazy val sessionState: SessionState =
        // WithTestConf applies TestSQLContext's override settings to the built state.
        new ExtendedSessionStateBuilder(this) with WithTestConf {
          override def overrideConfs: Map[String, String] = TestSQLContext.overrideConfs
        }.build()
    }
  }
}
