/*
 * Converts between iterators, sequences and collections: asSequence wraps an iterator in a
 * one-shot SequenceSource of kind 1, and toList and toSet drain a sequence in order.
 */
package sequences

import java.util.ArrayList
import java.util.LinkedHashSet

fun asSequence(iterator: Iterator<Any?>): Sequence<Any?> =
    SequenceSource(iterator, 1).constrainOnce()

fun toList(sequence: Sequence<Any?>): List<Any?> {
    val iterator = sequence.iterator()
    // Empty and one-element inputs return immutable empty or singleton results; only two or more
    // elements allocate a mutable collection.
    if (!iterator.hasNext()) return emptyList()
    
    val first = iterator.next()
    if (!iterator.hasNext()) return java.util.Collections.singletonList(first)
    
    val result = ArrayList<Any?>()
    result.add(first)
    while (iterator.hasNext()) {
        result.add(iterator.next())
    }
    return result
}

fun toSet(sequence: Sequence<Any?>): Set<Any?> {
    val iterator = sequence.iterator()
    if (!iterator.hasNext()) return emptySet()
    
    val first = iterator.next()
    if (!iterator.hasNext()) return java.util.Collections.singleton(first)
    
    val result = LinkedHashSet<Any?>()
    result.add(first)
    while (iterator.hasNext()) {
        result.add(iterator.next())
    }
    return result
}
