package melreza

private const val VM_MAX_ARRAY_SIZE = Int.MAX_VALUE - 2

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    var vs = EMPTY_ARRAY
    val size = collection.size

    if (size != 0) {
        val iter = collection.iterator()
        if (iter.hasNext()) {
            vs = arrayOfNulls(size)

            var i = 0
            while (true) {
                vs[i++] = iter.next()
                if (i >= vs.size) {
                    // Check if the last element was the end of the iterator
                    if (!iter.hasNext()) {
                        // We already add the last one above so directly
                        // return the result.
                        return vs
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
                    vs = vs.copyOf(newSize)
                }
                else {
                    // resize to the exact size only if iter returns a
                    // different size
                    if (!iter.hasNext()) {
                        vs = vs.copyOf(i)
                        break
                    }
                }
            }
        }
    }

    return vs
}

fun toArrayInto(collection: Collection<*>, array: Array<Any?>?) : Array<Any?> {

    if (array == null) {
        throw NullPointerException()
    }
    var vs = array
    val size = collection.size

    if (size == 0) {
        if (vs.isNotEmpty()) {
            vs[0] = null
        }
    }
    else {
        val iter = collection.iterator()
        if (iter.hasNext()) {
            // Reuse the given array when it is large enough
            @Suppress("UNCHECKED_CAST")
            var vsn = if (size <= vs.size) {
                vs
            }
            else {
                java.lang.reflect.Array.newInstance(vs.javaClass.componentType, size) as Array<Any?>
            }

            var i = 0
            while (true) {
                vsn[i++] = iter.next()
                if (i >= vsn.size) {
                    // Check if the last element was the end of the iterator
                    if (!iter.hasNext()) {
                        // We already add the last one above so directly
                        // return the result.
                        return vsn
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
                    vsn = vsn.copyOf(newSize)
                }
                else {
                    // resize to the exact size only if iter returns a
                    // different size
                    if (!iter.hasNext()) {
                        if (vsn === vs) {
                            vs[i] = null
                        }

                        else {
                            vs = vsn.copyOf(i)
                        }

                        break
                    }
                }
            }
        }

        else if (vs.isNotEmpty()) {
            vs[0] = null
        }
    }

    return vs
}
