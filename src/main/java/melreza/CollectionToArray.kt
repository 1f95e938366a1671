package melreza

private const val VM_MAX_ARRAY_SIZE = Int.MAX_VALUE - 2

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    var result = EMPTY_ARRAY
    val size = collection.size

    if (size != 0) {
        val iter = collection.iterator()
        if (iter.hasNext()) {
            result = arrayOfNulls(size)

            var i = 0
            while (true) {
                result[i++] = iter.next()
                if (i >= result.size) {
                    // Check if the last element was the end of the iterator
                    if (!iter.hasNext()) {
                        // We already add the last one above so directly
                        // return the result.
                        return result
                    }

                    // Grow by about half, capped at VM_MAX_ARRAY_SIZE
                    val newSize = (3 * i + 1 ushr 1).let {
                        if (it <= i) {
                            if (i >= VM_MAX_ARRAY_SIZE) {
                                throw OutOfMemoryError()
                            }

                            VM_MAX_ARRAY_SIZE
                        } else {
                            it
                        }
                    }
                    result = result.copyOf(newSize)
                }
                else {
                    // resize to the exact size only if iter returns a
                    // different size
                    if (!iter.hasNext()) {
                        result = result.copyOf(i)
                        break
                    }
                }
            }
        }
    }

    return result
}

fun toArrayInto(collection: Collection<*>, array: Array<Any?>?) : Array<Any?> {

    if (array == null) {
        throw NullPointerException()
    }
    var result = array
    val size = collection.size

    if (size == 0) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
    }
    else {
        val iter = collection.iterator()
        if (iter.hasNext()) {
            // Reuse the given array when it is large enough
            @Suppress("UNCHECKED_CAST")
            var destination = if (size <= result.size) {
                result
            }
            else {
                java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>
            }

            var i = 0
            while (true) {
                destination[i++] = iter.next()
                if (i >= destination.size) {
                    // Check if the last element was the end of the iterator
                    if (!iter.hasNext()) {
                        // We already add the last one above so directly
                        // return the result.
                        return destination
                    }

                    // Grow by about half, capped at VM_MAX_ARRAY_SIZE
                    val newSize = (3 * i + 1 ushr 1).let {
                        if (it <= i) {
                            if (i >= VM_MAX_ARRAY_SIZE) {
                                throw OutOfMemoryError()
                            }

                            VM_MAX_ARRAY_SIZE
                        } else it
                    }
                    destination = destination.copyOf(newSize)
                }
                else {
                    // resize to the exact size only if iter returns a
                    // different size
                    if (!iter.hasNext()) {
                        if (destination === result) {
                            result[i] = null
                        }

                        else {
                            result = destination.copyOf(i)
                        }

                        break
                    }
                }
            }
        }

        else if (result.isNotEmpty()) {
            result[0] = null
        }
    }

    return result
}
