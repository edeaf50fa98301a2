/*
 * Checks the optimizer setting that merges several scalar subqueries over one table into a single
 * aggregate, running each query with the setting on and comparing the result with the same query
 * run with it off. beforeAll writes four small tables that every test reads, and afterAll drops
 * them. Each test builds a SQL string, counts the Aggregate, aggregate-expression, leftover
 * ScalarSubquery and Project nodes in the optimized plan through checkLogicalPlan, then asserts
 * literal expected rows. The cases cover merging, partial merging across two tables, outer queries
 * returning many or no rows, distinct handling, and aggregate functions that block merging.
 */
package org.apache.spark.sql

import org.apache.spark.sql.catalyst.expressions.ScalarSubquery
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, LogicalPlan, Project}
import org.apache.spark.sql.internal.SQLConf.MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED
import org.apache.spark.sql.test.SharedSQLContext

class MergeScalarSubqueriesSuite extends QueryTest with SharedSQLContext {
  /**
   * Holds ages 0 to 49, with name as the string form of age and department equal to age; it is the
   * table whose subqueries are expected to merge.
   */
  private val originTable = "origin_merge_scalar_subqueries_test_table"
  /**
   * Same rows as originTable under a second name, so subqueries on it form a separate merge group.
   */
  private val otherTable = "other_merge_scalar_subqueries_test_table"

  /**
   * A single age column holding 0 to 49, so the merged aggregate needs no column-pruning Project
   * beneath it.
   */
  private val oneColumnTable = "one_column_merge_scalar_subqueries_test_table"

  /**
   * Five rows with nulls in name and department, used to check how multi-column and distinct
   * aggregates treat nulls.
   */
  private val containNullTable = "contain_null_merge_scalar_subqueries_test_table"

  /**
   * super.beforeAll runs first so the shared session exists before any table is written.
   */
  override def beforeAll(): Unit = {
    super.beforeAll()

    import testImplicits._
    // age and department both run 0 to 49, so averages over a BETWEEN range are the range
    // midpoint: 5 to 10 gives 7.5.
    val df = (0 until 50).map(i => (i, i.toString, i)).toDF("age", "name", "department")
    val oneColumnDf = (0 until 50).map(i => i).toDF("age")
    // Ages are 1,2,3,1,2, giving 5 non-null ages, 3 distinct ages, sum 9 and average 1.8; name is
    // null only in the third row, and department is non-null only in the first.
    val containNullDf = Seq((1, "1", "1"), (2, "2", null),
      (3, null, null), (1, "1", null), (2, "2", null)).toDF("age", "name", "department")
    df.write.saveAsTable(originTable)
    df.write.saveAsTable(otherTable)
    oneColumnDf.write.saveAsTable(oneColumnTable)
    containNullDf.write.saveAsTable(containNullTable)
  }

  /**
   * Tables are dropped before super.afterAll so the session is still usable for the DROP
   * statements.
   */
  override def afterAll(): Unit = {
    spark.sql(s"DROP TABLE IF EXISTS $originTable")
    spark.sql(s"DROP TABLE IF EXISTS $otherTable")
    spark.sql(s"DROP TABLE IF EXISTS $oneColumnTable")
    spark.sql(s"DROP TABLE IF EXISTS $containNullTable")
    super.afterAll()
  }

  /**
   * The root of the optimized plan must be a Project; Aggregates and Projects are counted with
   * collect, which walks the plan's children but not plans nested inside subquery expressions.
   * That is why an unmerged query can expect 0 aggregates while its subqueries remain. The Project
   * count includes the root itself, so 1 means no Project below it.
   */
  private def checkLogicalPlan(
      plan: LogicalPlan,
      aggsExpectNum: Int,
      aggExprsExpectNum: Int,
      remainingSubqueriesNum: Int,
      projectExpectNum: Int): Unit = {
    assert(plan.isInstanceOf[Project])
    val project = plan.asInstanceOf[Project]
    val aggs = project.collect { case agg: Aggregate => agg }
    assert(aggs.size == aggsExpectNum)
    // Sums the output expressions of every counted Aggregate, so two merged groups of two
    // subqueries each give 4.
    val aggExpressions = aggs.flatMap(_.aggregateExpressions)
    assert(aggExpressions.size == aggExprsExpectNum)
    // Only the root projectList is searched, so this counts subqueries the optimizer left unmerged
    // in the top-level select list.
    val remainingSubqueries = project.projectList.flatMap(_.collect {
      case s: ScalarSubquery => s
    })
    assert(remainingSubqueries.size == remainingSubqueriesNum)
    val projects = project.collect { case p: Project => p }
    assert(projects.size == projectExpectNum)
  }

  /**
   * withSQLConf takes a block with no result, so the rows are passed out through a var. collect
   * runs inside the block because DataFrames are lazy, and executing after the block would run
   * with the setting restored.
   */
  private def getAnswerWithoutOptimize(query: String): Seq[Row] = {
    var result: Seq[Row] = Seq.empty
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "false") {
      result = sql(query).collect()
    }
    result
  }

  // The ranges 5–10, 10–15 and 15–20 share their endpoints, yet each average is still its own
  // midpoint: 7.5, 12.5, 17.5.
  test("optimization on the same column over the same table") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $originTable WHERE age BETWEEN 5 AND 10) AS group1,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 10 AND 15) AS group2,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 15 AND 20) AS group3
         """.stripMargin
      val df1 = sql(query)
      // df2 spells out the single-aggregate form by hand: each average wraps its filter in an if
      // that yields null outside the range, and the outer WHERE ORs all three filters so that no
      // row any subquery needs is dropped.
      val df2 = sql(
        s"""
           |SELECT c1 AS group1, c2 AS group2, c3 AS group3
           | FROM (SELECT
           | avg (if(age BETWEEN 5 AND 10, age, null)) AS c1,
           | avg (if(age BETWEEN 10 AND 15, age, null)) AS c2,
           | avg (if(age BETWEEN 15 AND 20, age, null)) AS c3 from $originTable
           | WHERE (((age BETWEEN 5 AND 10) OR (age BETWEEN 10 AND 15)) OR (age BETWEEN 15 AND 20)))
         """.stripMargin)
      // Expected: one Aggregate with three expressions, no subquery left, and one Project below
      // the root.
      checkLogicalPlan(df1.queryExecution.optimizedPlan, 1, 3, 0, 2)
      checkAnswer(df1, getAnswerWithoutOptimize(query))
      checkAnswer(
        df1,
        Row(7.5, 12.5, 17.5))
      checkAnswer(df1, df2)
    }
  }

  // Filters on different columns still merge; department 1 to 4 averages to 2.5.
  test("optimization on different columns over the same table") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $originTable WHERE age BETWEEN 5 AND 10) AS group1,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 10 AND 15) AS group2,
           | (SELECT avg(department) FROM $originTable WHERE department BETWEEN 1 AND 4) AS group4
         """.stripMargin
      val df1 = sql(query)
      val df2 = sql(
        s"""
           |SELECT c1 AS group1, c2 AS group2, c4 AS group4
           | FROM (SELECT
           | avg (if(age BETWEEN 5 AND 10, age, null)) AS c1,
           | avg (if(age BETWEEN 10 AND 15, age, null)) AS c2,
           | avg (if(department BETWEEN 1 AND 4, department, null)) AS c4 from $originTable
           | WHERE (((age BETWEEN 5 AND 10) OR (age BETWEEN 10 AND 15)) OR (department BETWEEN 1 AND 4)))
         """.stripMargin)
      checkLogicalPlan(df1.queryExecution.optimizedPlan, 1, 3, 0, 2)
      checkAnswer(df1, getAnswerWithoutOptimize(query))
      checkAnswer(df1, Row(7.5, 12.5, 2.5))
      checkAnswer(df1, df2)
    }
  }

  // The three subqueries are identical, so the merged Aggregate carries a single expression that
  // all three outputs reuse; the average over 0 to 49 is 24.5.
  test("optimization on the same column over the same table without conditions") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $originTable) AS group1,
           | (SELECT avg(age) FROM $originTable) AS group2,
           | (SELECT avg(age) FROM $originTable) AS group3
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 1, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(24.5, 24.5, 24.5))
    }
  }

  // Each table is read by just one subquery, so nothing merges: no Aggregate at the root level,
  // and both subqueries stay in the select list.
  test("no optimization as there is only one scalar subquery over the same table") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $originTable WHERE age BETWEEN 5 AND 10) AS group1,
           | (SELECT avg(age) FROM $otherTable WHERE age BETWEEN 10 AND 15) AS group2
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 0, 0, 2, 1)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(7.5, 12.5))
    }
  }

  // The two originTable subqueries merge into one Aggregate with two expressions, while the lone
  // otherTable subquery remains a ScalarSubquery.
  test("remaining scalar subqueries after optimization over different tables") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $originTable WHERE age BETWEEN 5 AND 10) AS group1,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 10 AND 15) AS group2,
           | (SELECT avg(age) FROM $otherTable WHERE age BETWEEN 15 AND 20) AS group3
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 2, 1, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(7.5, 12.5, 17.5))
    }
  }

  // Each table has two subqueries, so two separate Aggregates form (four expressions in total)
  // with one pruning Project under each, making three Projects with the root.
  test("no remaining scalar subqueries after optimization over different tables") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $originTable WHERE age BETWEEN 5 AND 10) AS group1,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 10 AND 15) AS group2,
           | (SELECT avg(age) FROM $otherTable WHERE age BETWEEN 15 AND 20) AS group3,
           | (SELECT avg(age) FROM $otherTable WHERE age BETWEEN 20 AND 25) AS group4
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 2, 4, 0, 3)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(7.5, 12.5, 17.5, 22.5))
    }
  }

  // The outer query selects ages 20, 21 and 22 from otherTable, so the merged scalar values repeat
  // on three rows.
  test("select multiple scalar subqueries from a different table with multiple Rows result") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $originTable WHERE age BETWEEN 5 AND 10) AS group1,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 10 AND 15) AS group2,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 15 AND 20) AS group3
           | FROM $otherTable WHERE age BETWEEN 20 AND 22
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 3, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(7.5, 12.5, 17.5) :: Row(7.5, 12.5, 17.5) :: Row(7.5, 12.5, 17.5) :: Nil)
    }
  }

  // The outer filter age < 0 matches nothing, so the result is empty, yet the plan is still
  // merged.
  test("select multiple scalar subqueries from a different table with no result") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $originTable WHERE age BETWEEN 5 AND 10) AS group1,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 10 AND 15) AS group2,
           | (SELECT avg(age) FROM $originTable WHERE age BETWEEN 15 AND 20) AS group3
           | FROM $otherTable WHERE age < 0
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 3, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(df, Nil)
    }
  }

  // The table's only column is the one being aggregated, so the root is the only Project.
  test("there should be no extra project in aggregate when aggregate contains all columns") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $oneColumnTable WHERE age BETWEEN 5 AND 10) AS group1,
           | (SELECT avg(age) FROM $oneColumnTable WHERE age BETWEEN 10 AND 15) AS group2,
           | (SELECT avg(age) FROM $oneColumnTable WHERE age BETWEEN 15 AND 20) AS group3
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 3, 0, 1)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(7.5, 12.5, 17.5))
    }
  }

  // A multi-column count counts rows where every argument is non-null: count(age) is 5, count(age,
  // name) is 4 because one name is null, and count(age, name, department) is 1.
  test("count multiple columns in aggregate functions in scalar subqueries") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT count(age) FROM $containNullTable) AS group1,
           | (SELECT count(age, name) FROM $containNullTable) AS group2,
           | (SELECT count(age, name, department) FROM $containNullTable) AS group3
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 3, 0, 1)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(5, 4, 1))
    }
  }

  // A single distinct aggregate can share the merged Aggregate with plain ones; count(distinct
  // age) over 1,2,3,1,2 is 3.
  test("there is only one distinct in the merged aggregate") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT count(distinct age) FROM $containNullTable) AS group1,
           | (SELECT count(age, name) FROM $containNullTable) AS group2,
           | (SELECT count(age, name, department) FROM $containNullTable) AS group3
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 3, 0, 1)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(3, 4, 1))
    }
  }

  // The two distinct counts take different arguments, so merging is refused and all three
  // subqueries remain. count(distinct age, name) is 2, since the non-null pairs are (1,"1") and
  // (2,"2").
  test("don't support more than one distinct aggregate expressions in aggregates") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT count(distinct age) FROM $containNullTable) AS group1,
           | (SELECT count(distinct age, name) FROM $containNullTable) AS group2,
           | (SELECT count(age, name, department) FROM $containNullTable) AS group3
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 0, 0, 3, 1)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(3, 2, 1))
    }
  }

  // count(age) + count(name) is 5 + 4 = 9; count(distinct age) is 3.
  test("support agg func count: single column") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT count(age) FROM $containNullTable) AS group1,
           | (SELECT count(age) + count(name) FROM $containNullTable) AS group2,
           | (SELECT count(distinct age) FROM $containNullTable) AS group3
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 3, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(5, 9, 3))
    }
  }

  // count(age, name) is 4, and its distinct form keeps the two unique pairs, giving 2.
  test("support agg func count: multiple columns") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT count(age, name) FROM $containNullTable) AS group1,
           | (SELECT count(distinct age, name) FROM $containNullTable) AS group2
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 2, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(4, 2))
    }
  }

  // Plain avg is 9/5 = 1.8; distinct ages 1,2,3 average 2.0.
  test("support agg func avg") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT avg(age) FROM $containNullTable) AS group1,
           | (SELECT avg(distinct age) FROM $containNullTable) AS group2
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 2, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(1.8, 2.0))
    }
  }

  // The sum over ages 1,2,3,1,2 is 9; over the distinct ages 1,2,3 it is 6.
  test("support agg func sum") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT sum(age) FROM $containNullTable) AS group1,
           | (SELECT sum(distinct age) FROM $containNullTable) AS group2
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 2, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(9, 6))
    }
  }

  // Duplicates do not change min, so both forms give 1.
  test("support agg func min") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT min(age) FROM $containNullTable) AS group1,
           | (SELECT min(distinct age) FROM $containNullTable) AS group2
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 2, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(1, 1))
    }
  }

  // Duplicates do not change max, so both forms give 3.
  test("support agg func max") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT max(age) FROM $containNullTable) AS group1,
           | (SELECT max(distinct age) FROM $containNullTable) AS group2
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 1, 2, 0, 2)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(3, 3))
    }
  }

  // These aggregate functions block merging, so all three subqueries stay separate. Rows 1, 2, 4
  // and 5 have names equal to their ages, so covariance is taken over 1,2,1,2: the population form
  // is 0.25 and the sample form is 1/3. Over ages 1,2,3,1,2 with mean 1.8, stddev_pop is the
  // square root of 2.8/5.
  test("don't support agg funcs other than count, avg, sum, min, max") {
    withSQLConf(MERGE_SCALAR_SUBQUERIES_ENABLED_ENABLED.key -> "true") {
      val query =
        s"""
           |SELECT (SELECT covar_pop(age, name) FROM $containNullTable
           | WHERE age BETWEEN 0 AND 10) AS group1,
           | (SELECT covar_samp(age, name) FROM $containNullTable
           | WHERE age BETWEEN 0 AND 10) AS group2,
           | (SELECT stddev_pop(age) FROM $containNullTable
           |  WHERE age BETWEEN 0 AND 10) AS group3
         """.stripMargin
      val df = sql(query)
      checkLogicalPlan(df.queryExecution.optimizedPlan, 0, 0, 3, 1)
      checkAnswer(df, getAnswerWithoutOptimize(query))
      checkAnswer(
        df,
        Row(0.25, 0.3333333333333333, 0.7483314773547882))
    }
  }
}
