/*
 * Reads the test server's private state by reflection: the static field "current" gives the
 * server, and its "books" map and "feedback" list are read from there. Both reads hold the
 * server's monitor, and feedback returns a copy, so the caller gets a list the server's own code
 * cannot change afterwards.
 */
package com.dravemex.book2.screen.bookDetail

import backend.BackendServer

/** What the stand-in server holds, read the way a server-side check would. */
object Backend {
    private fun server(): Any = BackendServer::class.java.getDeclaredField("current").apply { isAccessible = true }.get(null)!!

    private fun field(owner: Any, name: String): Any? = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    fun views(bookId: String): Int = synchronized(server()) {
        // The !! fails at once if the server holds no book with this id.
        field((field(server(), "books") as Map<*, *>)[bookId]!!, "views") as Int
    }

    @Suppress("UNCHECKED_CAST")
    fun feedback(): List<Map<String, Any?>> = synchronized(server()) { (field(server(), "feedback") as List<Map<String, Any?>>).toList() }
}
