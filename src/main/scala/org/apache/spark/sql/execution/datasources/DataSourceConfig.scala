/*
 * Decides, from the active Spark session's configuration, which operators and functions may be
 * pushed down to an external data source. isPushDown reads a comma-separated operator list from
 * the most specific of three keys and checks whether the operator is in it. getFunClassName joins
 * a built-in per-database function list with a configured one and maps each name through classMap
 * to a class name where one is listed. Both methods read the conf of the active SparkSession, so
 * one must be active when they are called.
 */
package org.apache.spark.sql.execution.datasources

import org.apache.spark.sql.SparkSession

object DataSourceConfig {

  /**
   * Builds its keys from the url with every "=" removed, so url "src=1" and table "t" look up
   * "spark.sql.datasource.src1.t" and then "spark.sql.datasource.src1".
   */
  def isPushDown(url : String, table : String, operator : String) : Boolean = {

    // With no active session, orNull yields null and reading conf throws instead of returning
    // false.
    val conf = SparkSession.getActiveSession.map(_.sqlContext).orNull.conf
    val tableInfo = conf
      .getConfString("spark.sql.datasource." + url.replace("=", "") + "." + table, "")
    val datasourceInfo = conf
      .getConfString("spark.sql.datasource." + url.replace("=", ""), "")
    val globalInfo = conf
      .getConfString("spark.sql.datasource.jdbc", "")

    // The most specific setting wins: table, then data source, then global jdbc.
    if (tableInfo == "") {
      if (datasourceInfo == "") {
        if (globalInfo == "") {
          false
        } else {
          // Items are compared exactly and are not trimmed, so "filter, limit" does not match
          // operator "limit" because of the leading space.
          globalInfo.split(",").toList.contains(operator)
        }
      } else {
        datasourceInfo.split(",").toList.contains(operator)
      }
    } else {
      tableInfo.split(",").toList.contains(operator)
    }
  }

  /**
   * Only the exact lowercase names listed below get a default list; any other database starts from
   * an empty list and relies only on spark.sql.datasource.<database>.functions.
   */
  def getFunClassName(database : String): List[String] = {

    val defaultList = database match {
      case "mysql" => FunctionPushdown.mysqlFunList
      case "oracle" => FunctionPushdown.oracleFunList
      case "hive2" => FunctionPushdown.hive2FunList
      case "postgresql" => FunctionPushdown.postgresqlFunList
      case _ => List()
    }

    val funInfo = SparkSession.getActiveSession.map(_.sqlContext).orNull.conf
      .getConfString(s"spark.sql.datasource.${database}.functions", "")
    // When nothing is configured, "".split(",") gives one empty string, so the result ends with an
    // empty name. Duplicates are kept, so "oracle" with "lower,instr" configured yields Lower
    // twice, then StringInstr.
    val funList = defaultList ++ funInfo.split(",").toList
    // Map function names to their expression class names where known.
    funList
      .map(u => if (FunctionPushdown.classMap.contains(u.trim)) FunctionPushdown.classMap(u.trim) else u.trim)

  }

}

/**
 * Holds the default function names per database and the map from function names to class names
 * that getFunClassName uses.
 */
object FunctionPushdown {

  val mysqlFunList = List(
    "date_format", "datediff", "day", "dayofmonth", "dayofyear", "hour", "last_day", "minute", "month", "quarter",
    "second", "weekofyear", "year",
    "ascii", "length", "lower", "ltrim", "repeat", "reverse", "rtrim", "soundex", "trim", "upper",
    "abs", "acos", "asin", "atan", "atan2", "ceil", "cos", "exp", "floor", "log", "log10", "log2", "pow", "round",
    "sin", "sqrt", "tan"
  )

  val oracleFunList = List(
    "lower", "upper", "soundex", "trim",
    "abs", "round", "sin", "tan", "sqrt"
  )

  /**
   * "rtrim" is listed twice, so hive2 results contain StringTrimRight twice.
   */
  val hive2FunList = List(
    "date_format", "datediff", "day", "dayofmonth", "hour", "last_day", "minute", "month", "next_day", "second",
    "ascii", "initcap", "length", "levenshtein", "lower", "ltrim", "repeat", "rtrim", "reverse", "rtrim", "soundex",
    "trim", "upper",
    "abs", "acos", "asin", "atan", "atan2", "cbrt", "ceil", "cos", "exp", "factorial", "floor", "log", "log10",
    "pow", "round", "sin", "sqrt", "tan"
  )

  val postgresqlFunList = List(
    "ascii", "initcap", "length", "lower", "repeat", "rtrim", "trim", "upper",
    "abs", "acos", "asin", "atan", "atan2", "cbrt", "ceil", "cos", "exp", "factorial", "floor", "pow", "round",
    "sin", "sqrt", "tan"
  )

  /**
   * A mutable map held in a var on a singleton, so any entry added at runtime affects every later
   * getFunClassName call. Lookups are case-sensitive, so "shiftleft" would not match "shiftLeft".
   */
  var classMap = scala.collection.mutable.HashMap(
    "add_months" -> "AddMonths",
    "current_date" -> "CurrentDate",
    "current_timestamp" -> "CurrentTimestamp",
    "date_add" -> "DateAdd",
    "date_format" -> "DateFormatClass",
    "date_sub" -> "DateSub",
    "datediff" -> "DateDiff",
    "dayofmonth" -> "DayOfMonth",
    "dayofyear" -> "DayOfYear",
    "from_unixtime" -> "FromUnixTime",
    "from_utc_timestamp" -> "FromUTCTimestamp",
    "hour" -> "Hour",
    "last_day" -> "LastDay",
    "minute" -> "Minute",
    "month" -> "Month",
    "months_between" -> "MonthsBetween",
    "next_day" -> "NextDay",
    "quarter" -> "Quarter",
    "second" -> "Second",
    "to_date" -> "ToDate",
    "to_utc_timestamp" -> "ToUTCTimestamp",
    "trunc" -> "TruncDate",
    "unix_timestamp" -> "UnixTimestamp",
    "weekofyear" -> "WeekOfYear",
    "year" -> "Year",
    "approxCountDistinct" -> "ApproxCountDistinct",
    "countDistinct" -> "CountDistinct",
    "first" -> "First",
    "last" -> "Last",
    "mean" -> "avg",
    "sumDistinct" -> "SumDistinct",
    "ascii" -> "Ascii",
    "base64" -> "Base64",
    "concat" -> "Concat",
    "concat_ws" -> "ConcatWs",
    "decode" -> "Decode",
    "encode" -> "Encode",
    "format_number" -> "FormatNumber",
    "format_string" -> "FormatString",
    "initcap" -> "InitCap",
    "instr" -> "StringInstr",
    "length" -> "Length",
    "levenshtein" -> "Levenshtein",
    "lower" -> "Lower",
    "locate" -> "StringLocate",
    "lpad" -> "StringLPad",
    "ltrim" -> "StringTrimLeft",
    "regexp_extract" -> "RegExpExtract",
    "regexp_replace" -> "RegExpReplace",
    "rpad" -> "StringRPad",
    "repeat" -> "StringRepeat",
    "reverse" -> "StringReverse",
    "rtrim" -> "StringTrimRight",
    "soundex" -> "SoundEx",
    "split" -> "StringSplit",
    "substring" -> "Substring",
    "substring_index" -> "SubstringIndex",
    "translate" -> "StringTranslate",
    "trim" -> "StringTrim",
    "upper" -> "Upper",
    "unbase64" -> "UnBase64",
    "abs" -> "Abs",
    "array" -> "CreateArray",
    "conv" -> "Conv",
    "factorial" -> "Factorial",
    "hex" -> "Hex",
    "unhex" -> "Unhex",
    "pmod" -> "Pmod",
    "shiftLeft" -> "ShiftLeft",
    "shiftRight" -> "ShiftRight",
    "shiftRightUnsigned" -> "ShiftRightUnsigned",
    "toDegrees" -> "ToDegrees",
    "toRadians" -> "ToRadians",
    "asin" -> "Asin",
    "acos" -> "Acos",
    "atan" -> "Atan",
    "atan2" -> "Atan2",
    "bin" -> "Bin",
    "cbrt" -> "Cbrt",
    "ceil" -> "Ceil",
    "cos" -> "Cos",
    "cosh" -> "Cosh",
    "exp" -> "Exp",
    "expm1" -> "Expm1",
    "floor" -> "Floor",
    "greatest" -> "Greatest",
    "hypot" -> "Hypot",
    "least" -> "Least",
    "log" -> "Logarithm",
    "log10" -> "Log10",
    "log1p" -> "Log1p",
    "log2" -> "Log2",
    "pow" -> "Pow",
    "rint" -> "Rint",
    "round" -> "Round",
    "signum" -> "Signum",
    "sin" -> "Sin",
    "sinh" -> "Sinh",
    "tan" -> "Tan",
    "tanh" -> "Tanh",
    "sqrt" -> "Sqrt"
  )

}
