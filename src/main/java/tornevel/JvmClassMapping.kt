/*
 * Provides two extension properties that convert between KClass and Class. javaClass takes the
 * Java class behind a KClass and swaps a primitive class for its boxed wrapper, so callers always
 * get a reference type. kotlinClass goes the other way through Reflection.
 */
package tornevel

import kotlin.reflect.KClass
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection

// Primitive classes are mapped to their boxed wrapper classes
val <T : Any> KClass<T>.javaClass: Class<T>
    get() {
        // The cast throws ClassCastException for a KClass that is not a
        // ClassBasedDeclarationContainer.
        val jClass = (this as ClassBasedDeclarationContainer).jClass
        if (!jClass.isPrimitive) {
            @Suppress("UNCHECKED_CAST")
            return jClass as Class<T>
        }

        // The match is by primitive name. For example, Int::class wraps the primitive "int", so
        // this returns java.lang.Integer.
        @Suppress("UNCHECKED_CAST")
        return when (jClass.name) {
            "boolean" -> Boolean::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "void" -> Void::class.javaObjectType
            else -> jClass
        } as Class<T>
    }

@Suppress("UNCHECKED_CAST")
val <T : Any> Class<T>.kotlinClass: KClass<T>
    get() = Reflection.getOrCreateKotlinClass(this) as KClass<T>
