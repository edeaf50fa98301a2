/*
 * Declares the boolean setting spark.sql.enhanceReuseExchange.enabled, which is off by default.
 * Two implicit classes let callers write SQLConf.ENHANCE_REUSE_EXCHANGE_ENABLED and
 * conf.enhanceReuseExchangeEnabled as if both were members of SQLConf.
 */
package org.apache.spark.sql.internal

import org.apache.spark.internal.config.ConfigEntry

/**
 * The settings that the project adds to [[SQLConf]], and their readers.
 */
object SQLConfExtensions {

  val ENHANCE_REUSE_EXCHANGE_ENABLED = SQLConf.buildConf("spark.sql.enhanceReuseExchange.enabled")
    .doc("When true, together with spark.sql.exchange.reuse and with adaptive execution off, " +
      "the planner puts shuffles that occur more than once on top of the children of sort " +
      "merge joins and aggregates, so that equivalent shuffles are reused.")
    .booleanConf
    .createWithDefault(false)

  implicit class SQLConfEntries(entries: SQLConf.type) {
    def ENHANCE_REUSE_EXCHANGE_ENABLED: ConfigEntry[Boolean] =
      SQLConfExtensions.ENHANCE_REUSE_EXCHANGE_ENABLED
  }

  /**
   * Reads the value from the given conf and falls back to the default, false, when the setting is
   * unset.
   */
  implicit class SQLConfReaders(conf: SQLConf) {
    def enhanceReuseExchangeEnabled: Boolean = conf.getConf(ENHANCE_REUSE_EXCHANGE_ENABLED)
  }
}
