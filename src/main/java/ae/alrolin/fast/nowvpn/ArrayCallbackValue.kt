package ae.alrolin.fast.nowvpn

/**
 * A one-argument callback whose result is ignored.
 */
typealias ArrayCallbackValue<T> = (T) -> Unit
