package kotlin.a.a

/**
 * Function that takes three arguments and returns a result.
 */
interface a_2 {
    /**
     * Arguments and result are untyped and may each be null.
     */
    fun a(first: Any?, second: Any?, third: Any?): Any?
}
