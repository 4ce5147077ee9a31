package com.quasalix

/**
 * JNI bindings to the sbagen library, which is loaded when this object is first used.
 */
object SBaGenNative {
    init {
        System.loadLibrary("sbagen")
    }

    external fun nativeStart(path: String): Int
    external fun nativeRead(buf: ByteArray, len: Int): Int
    external fun nativeStop()
}
