/*
 * Single-method interface that turns a P1 into an R; a Kotlin lambda can implement it.
 */
package functions

fun interface Converter<P1, R> {
  fun apply(p1: P1): R
}
