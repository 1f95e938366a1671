/*
 * Base for serializable function objects that report a fixed arity and render as Kotlin lambdas in
 * toString.
 */
package melreza

import java.io.Serializable
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class ArityLambda<R>(override val arity: Int): FunctionBase<R>, Serializable {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
