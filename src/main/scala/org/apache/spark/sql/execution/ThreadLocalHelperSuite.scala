/*
 * Checks that the class named by the static SQL config THREADLOCAL_HELPER_CLASS is what
 * ThreadLocalHelper.getInstance returns, and that broadcast exchange and scalar subquery execution
 * call its hooks across threads. Each test sets the config, runs a query, finds exactly one
 * BroadcastExchangeExec or SubqueryExec in the executed plan, then compares the helper's runtime
 * class name. The config is removed in finally, so each loop pass and later tests start without
 * it.
 */
package org.apache.spark.sql.execution

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.QueryTest
import org.apache.spark.sql.execution.exchange.BroadcastExchangeExec
import org.apache.spark.sql.functions.broadcast
import org.apache.spark.sql.internal.StaticSQLConf
import org.apache.spark.sql.test.SharedSQLContext
import org.apache.spark.SparkContext

class ThreadLocalHelperSuite extends QueryTest with SharedSQLContext {
  test("ThreadLocalHelper in BroadcastExchangeExec") {
    val df = spark.range(10).toDF()
    val broadcasted = broadcast(df)

    for (expectedHelper <- Seq("EmptyThreadLocalHelper", "MyThreadLocalHelper")) {
      withClue(expectedHelper) {
        try {
          val classFullName = s"org.apache.spark.sql.execution.$expectedHelper"
          sparkContext.conf.set(StaticSQLConf.THREADLOCAL_HELPER_CLASS, classFullName)

          val join = df.join(broadcasted, "id")
          join.collect()
          val plans = join.queryExecution.executedPlan.collect { case e: BroadcastExchangeExec => e }
          assert(plans.length == 1)
          val helper = ThreadLocalHelper.getInstance(sparkContext)
          // A Scala object's runtime class name ends in "$", e.g.
          // "org.apache.spark.sql.execution.MyThreadLocalHelper$".
          assert(helper.getClass.getName == classFullName + "$")
          if (expectedHelper == "MyThreadLocalHelper") {
            val hTrait = helper.asInstanceOf[TestThreadLocalHelper]
            // Passes only if both hooks ran, on different threads, the spawned one named with
            // "broadcast-exchange".
            assert(hTrait.parentThreadName.nonEmpty && hTrait.childThreadName.nonEmpty &&
              hTrait.parentThreadName != hTrait.childThreadName &&
              hTrait.childThreadName.contains("broadcast-exchange"))
          }
        } finally {
          sparkContext.conf.remove(StaticSQLConf.THREADLOCAL_HELPER_CLASS)
        }
      }
    }

  }

  test("ThreadLocalHelper in SubqueryExec") {
    withTable("threadlocal_test_t1", "threadlocal_test_t2") {
      spark.range(100).createOrReplaceTempView("threadlocal_test_t1")
      spark.range(200).createOrReplaceTempView("threadlocal_test_t2")
      for (expectedHelper <- Seq("EmptyThreadLocalHelper", "MyThreadLocalHelper")) {
        withClue(expectedHelper) {
          try {
            val classFullName = s"org.apache.spark.sql.execution.$expectedHelper"
            sparkContext.conf.set(StaticSQLConf.THREADLOCAL_HELPER_CLASS, classFullName)
            val df = sql(
              """
                | select * from threadlocal_test_t2
                | where id > (select max(id) from threadlocal_test_t1)
              """.stripMargin)
            df.collect()

            val plans = ArrayBuffer.empty[SubqueryExec]
            // Used only to visit expressions; each match returns e unchanged and the result is
            // discarded, so only plans is filled.
            df.queryExecution.executedPlan.transformAllExpressions {
              case e @ ScalarSubquery(p: SubqueryExec, _) =>
                plans.append(p)
                e
            }
            // The query has one scalar subquery, in its where clause, so one SubqueryExec is
            // expected.
            assert(plans.length == 1)

            val helper = ThreadLocalHelper.getInstance(sparkContext)
            assert(helper.getClass.getName == classFullName + "$")
            if (expectedHelper == "MyThreadLocalHelper") {
              val hTrait = helper.asInstanceOf[TestThreadLocalHelper]
              assert(hTrait.parentThreadName.nonEmpty && hTrait.childThreadName.nonEmpty &&
                hTrait.parentThreadName != hTrait.childThreadName &&
                hTrait.childThreadName.contains("subquery"))
            }
          } finally {
            sparkContext.conf.remove(StaticSQLConf.THREADLOCAL_HELPER_CLASS)
          }
        }
      }
    }
  }
}

// Records the names of the calling thread and of the spawned thread.
trait TestThreadLocalHelper extends ThreadLocalHelper {
  /**
   * Overwritten by each hook call and never reset, so a value stays until the next call sets it.
   */
  var parentThreadName: String = ""
  var childThreadName: String = ""

  /**
   * Runs on the calling thread: records its name and hands on the context's local properties with
   * an empty map.
   */
  override def getEnvBeforeThread(sparkContext: SparkContext):
  (java.util.Properties, java.util.Map[String, String]) = {
    parentThreadName = Thread.currentThread().getName
    (sparkContext.getLocalProperties, new java.util.HashMap())
  }

  /**
   * Runs on the spawned thread; ignores both arguments and only records the thread's name.
   */
  override def setEnvInThread(properties: java.util.Properties,
                              params: java.util.Map[String, String]): Unit = {
    childThreadName = Thread.currentThread().getName
  }
}

/**
 * The singleton the tests cast to read the recorded thread names.
 */
object MyThreadLocalHelper extends TestThreadLocalHelper
