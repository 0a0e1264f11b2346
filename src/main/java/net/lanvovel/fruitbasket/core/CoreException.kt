package net.lanvovel.fruitbasket.core

/** A non-OK core status. */
class CoreException(val error: CoreError, val status: Int = error.status) :
    Exception("core error ${error.name.lowercase()} (FbStatus $status)")
