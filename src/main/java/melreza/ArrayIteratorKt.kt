package melreza

fun <T> iterator(array: Array<T>): Iterator<T> {
    return ArrayIterator(array)
}
