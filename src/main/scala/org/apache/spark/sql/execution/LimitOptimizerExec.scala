/*
 * Drops rows from the child's output so that at most `limit` rows remain in total. It prepares a
 * shuffle dependency using a LocalPartitioning built from the child's partitioning and partition
 * count. It runs only that map stage to learn each partition's row count, then reads the output
 * back through a ShuffledRowRDD. When the total exceeds the limit, it works out how many leading
 * rows each partition must drop and broadcasts that map to the tasks.
 */
package org.apache.spark.sql.execution

import scala.collection.mutable.HashMap

import org.apache.spark.rdd.RDD
import org.apache.spark.serializer.Serializer
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.plans.physical.LocalPartitioning
import org.apache.spark.sql.execution.exchange.ShuffleExchange

trait LimitOptimizerExec extends SparkPlan with UnaryExecNode {

  val limit: Int
  /**
   * Shuffle serializer, sized by the child's column count.
   */
  protected val serializer: Serializer = new UnsafeRowSerializer(child.output.size)
  protected val globalLimitThresholdValue: Int = sqlContext.conf.globalLimitThresholdValue

  /**
   * Runs the child's map stage to count the rows of each partition, then drops rows from the
   * partitions so that at most 'limit' rows remain in total.
   */
  protected override def doExecute(): RDD[InternalRow] = {
    val childRDD = child.execute()
    val shuffleDependency =
      ShuffleExchange.prepareShuffleDependency(
        childRDD, child.output, new LocalPartitioning(child.outputPartitioning, childRDD.getNumPartitions), serializer)

    // With zero partitions no stage is submitted, so the sum is 0 and the shuffled output is
    // returned unchanged.
    val numberOfOutput = if (shuffleDependency.rdd.getNumPartitions != 0) {
      val submittedStageFuture = sparkContext.submitMapStage(shuffleDependency)
      submittedStageFuture.get().numberOfOutput.toSeq
    } else {
      Seq.empty
    }
    val shuffled = new ShuffledRowRDD(shuffleDependency)
    val sumOfOutput = numberOfOutput.sum
    if (sumOfOutput <= limit) {
      // all rows fit within the limit, nothing to drop
      shuffled
    } else {
      var numToReduce = sumOfOutput - limit
      val reduceAmounts = new HashMap[Int, Long]
      val nonEmptyParts = numberOfOutput.filter(_ > 0).size
      // Rounded down, so the first pass can leave a remainder for the loop below.
      val reducePerPart = numToReduce / nonEmptyParts
      // first pass: take an even share from each partition
      numberOfOutput.zipWithIndex.foreach {
        case (num, index) => {
          if (num >= reducePerPart) {
            numToReduce -= reducePerPart
            reduceAmounts += (index -> reducePerPart)
          } else {
            numToReduce -= num
            reduceAmounts += (index -> num)
          }
        }
      }
      // spread the remainder over partitions that still have rows
      while (numToReduce > 0) {
        numberOfOutput.zipWithIndex.foreach {
          case (num, index) => {
            // Steps by an even share of what is left, or by all of it when the share rounds to 0;
            // in the example, partition 0 then drops 5.
            val toReduce = if (numToReduce / nonEmptyParts > 0) numToReduce / nonEmptyParts else numToReduce
            if (num - reduceAmounts(index) >= toReduce) {
              reduceAmounts(index) = reduceAmounts(index) + toReduce
              numToReduce -= toReduce
            } else if (num - reduceAmounts(index) > 0) {
              reduceAmounts(index) = reduceAmounts(index) + 1
              numToReduce -= 1
            }
          }
        }
      }
      val broadMap = sparkContext.broadcast(reduceAmounts)
      shuffled.mapPartitionsWithIndexInternal { (index, iter) =>
        // The first pass gave every index an entry, so the get finds one; rows are dropped from
        // the partition's front.
        broadMap.value.get(index).map { size =>
          if (size <= Integer.MAX_VALUE) {
            iter.drop(size.toInt)
          } else {
            var reduceSize = size
            var rest = iter
            while (reduceSize > 0) {
              // Iterator.drop takes an Int, so larger counts are dropped in Int-sized chunks.
              val dropSize = Math.min(reduceSize, Integer.MAX_VALUE.toLong)
              rest = rest.drop(dropSize.toInt)
              reduceSize -= dropSize
            }
            rest
          }
        }.get
      }
    }
  }
}
