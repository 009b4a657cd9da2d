/*
 * Small collection helpers: conversions from MPS tuples to Kotlin pairs and triples, hash capacity
 * sizing, lazy map and filter views over iterables, set builders and a merge of two sorted lists.
 * The set builders size their HashSet through collectionSizeOrDefault and mapCapacity, then fill
 * it through toCollection. The lazy views run no work until they are iterated, and each call to
 * iterator() starts again from the source. mergeSortedDistinct reads both lists through
 * nextOrNull, which uses null to mean the end of a list.
 */
package jetbrains.charisma.main

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples._2
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples._3

/**
 * Equals 1 shl 30, the largest power of two an Int holds, so below it adding a third of the size
 * cannot overflow.
 */
private const val INT_MAX_POWER_OF_TWO: Int = 1 shl (Int.SIZE_BITS - 2)

fun <X, Y> _2<X, Y>.getTuple(): Pair<X, Y> =
        Pair(_0(), _1())

fun <X, Y, Z> _3<X, Y, Z>.getTuple(): Triple<X, Y, Z> =
        Triple(_0(), _1(), _2())

/**
 * Grows the size by a third so the expected entries fit under a 0.75 load factor, e.g. 12 gives 16
 * and 2 gives 3.
 */
fun mapCapacity(expectedSize: Int): Int = when {
    expectedSize < 3 -> expectedSize + 1
    expectedSize < INT_MAX_POWER_OF_TWO -> expectedSize + expectedSize / 3
    else -> Int.MAX_VALUE // any large value
}

/**
 * Returns the size of this iterable. Since not all iterables have size, this function may be less
 * efficient than the [kotlin.collections.collectionSizeOrDefault].
 */
val Iterable<*>.size: Int
    get() {
        // Counts by walking every element, so the cost is linear and a single-use iterable is used
        // up.
        var size = 0
        for (e in this) {
            size++
        }
        return size
    }

fun Iterable<*>?.isEmpty(): Boolean {
    // A null receiver counts as empty; otherwise a fresh iterator is asked for a first element.
    return this == null || !iterator().hasNext()
}

fun Iterable<*>?.isNotEmpty(): Boolean = !isEmpty()

/**
 * Returns the first element of this pair.
 */
operator fun <F, S> jetbrains.exodus.core.dataStructures.Pair<F, S>.component1(): F = first

/**
 * Returns the second element of this pair.
 */
operator fun <F, S> jetbrains.exodus.core.dataStructures.Pair<F, S>.component2(): S = second


@Suppress("unused")
fun <T> List<T>.reverseIterator(): Iterator<T> {
    return object : Iterator<T> {
        private var i: Int = size

        override fun hasNext(): Boolean = i > 0

        /**
         * The index starts at size and is decremented before each read, so a list of three yields
         * indices 2, 1, 0.
         */
        override fun next(): T = this@reverseIterator[--i]
    }
}

inline fun <T, R> Iterable<T>.mapLazy(crossinline transform: (T) -> R): Iterable<R> {
    return object : Iterable<R> {
        /**
         * Each iterator() call opens a new source iterator, and transform runs again on every
         * next().
         */
        override fun iterator(): Iterator<R> = object : Iterator<R> {
            private val itr = this@mapLazy.iterator()

            override fun next(): R {
                return transform(itr.next())
            }

            override fun hasNext(): Boolean = itr.hasNext()
        }
    }
}

inline fun <T> Iterable<T>.filterLazy(crossinline condition: (T) -> Boolean): Iterable<T> {
    return object : Iterable<T> {
        override fun iterator(): Iterator<T> = object : Iterator<T> {
            private val itr = this@filterLazy.iterator()
            // Three states: null means no look-ahead yet, true means nextElement holds a match,
            // false means the source is exhausted.
            private var hasNext: Boolean? = null
            private var nextElement: T? = null

            override fun next(): T {
                // A next() with no prior hasNext() runs the look-ahead itself.
                if (hasNext == null) hasNext()
                if (!hasNext!!) {
                    throw NoSuchElementException()
                }
                // Clearing the flag makes the following hasNext() advance the source again.
                hasNext = null
                return nextElement as T
            }

            override fun hasNext(): Boolean {
                if (hasNext == null) {
                    // Set to false first, so running out of source elements without a match leaves
                    // it false.
                    hasNext = false
                    while (itr.hasNext()) {
                        val next = itr.next()
                        if (condition(next)) {
                            nextElement = next
                            hasNext = true

                            break
                        }
                    }
                }
                return hasNext!!
            }
        }
    }
}


inline fun <T, R> Iterable<T>.toSet(transform: (T) -> R): Set<R> {
    // Non-collections fall back to 12 elements, which mapCapacity turns into a capacity of 16.
    return toCollection(HashSet<R>(mapCapacity(collectionSizeOrDefault(12))), transform)
}

inline fun <T, R> Iterable<T>.toMutableSet(transform: (T) -> R): MutableSet<R> {
    return toCollection(HashSet<R>(mapCapacity(collectionSizeOrDefault(12))), transform)
}

/**
 * @return thread safe view over values returned by [transform] function
 */
inline fun <T, R> Collection<T>.toConcurrentSet(transform: (T) -> R): Set<R> {
    // ConcurrentHashMap rejects null keys, so null results of transform are skipped below.
    val result = Collections.newSetFromMap(ConcurrentHashMap<R, Boolean>(this.size))
    for (element in this) {
        transform(element)?.let {
            result.add(it)
        }
    }
    return result
}

inline fun <T> Iterable<T>.collectionSizeOrDefault(default: Int): Int = if (this is Collection<*>) this.size else default

inline fun <T, R, C : MutableCollection<in R>> Iterable<T>.toCollection(destination: C, transform: (T) -> R): C {
    for (item in this)
        destination.add(transform(item))
    return destination
}

/**
 * Both lists must be sorted by compare and hold no nulls, since null marks their end; on a tie
 * only the left element is kept. Example: [1,3,5] and [3,4] give 1,3,4,5.
 */
internal inline fun <T> mergeSortedDistinct(left: List<T>, right: List<T>, compare: (T, T) -> Int): List<T> {
    val result = ArrayList<T>()
    val leftIt = left.iterator()
    val rightIt = right.iterator()
    var leftNext: T? = leftIt.nextOrNull()
    var rightNext: T? = rightIt.nextOrNull()
    while (leftNext != null && rightNext != null) {
        val compareResult = compare(leftNext, rightNext)
        if (compareResult == 0) {
            result.add(leftNext)
            leftNext = leftIt.nextOrNull()
            rightNext = rightIt.nextOrNull()
        } else if (compareResult < 0) {
            result.add(leftNext)
            leftNext = leftIt.nextOrNull()
        } else if (compareResult > 0) {
            result.add(rightNext)
            rightNext = rightIt.nextOrNull()
        }
    }
    // At most one side is left, and its element already pulled must be added before the rest.
    if (leftNext != null) {
        result.add(leftNext)
        leftIt.forEachRemaining { result.add(it) }

    }
    if (rightNext != null) {
        result.add(rightNext)
        rightIt.forEachRemaining { result.add(it) }
    }
    return result
}

internal fun <T> Iterator<T>.nextOrNull(): T? {
    if (this.hasNext()) {
        return this.next()
    }
    return null
}
