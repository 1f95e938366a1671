/*
 * Iterates an array from front to back. Reading past the end throws NoSuchElementException and
 * leaves the position unchanged.
 */
package melreza

internal class ArrayIterator<T>(private val array: Array<T>): Iterator<T> {
    private var index = 0
    override fun hasNext() = index < array.size
    override fun next(): T {
        try {
            return array[index++]
        }

        catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the increment so the index stays at the array size.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}

fun <T> iterator(array: Array<T>): Iterator<T> {
    return ArrayIterator(array)
}
