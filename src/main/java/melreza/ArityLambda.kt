package melreza

import java.io.Serializable

abstract class ArityLambda<R>(private val arity: Int): FunctionBase<R>, Serializable {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
