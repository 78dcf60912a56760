/*
 * A named backend base URL; PCustomServer differs only by type.
 */
package io.ralbetia.models.frontend.server

open class PServer(val name: String, val url: String)

class PCustomServer(name: String, url: String) : PServer(name, url)
