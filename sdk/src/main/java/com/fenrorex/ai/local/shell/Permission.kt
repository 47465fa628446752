/*
 * Holds a file's type plus its user, group and other permission strings, each optional.
 */
package com.fenrorex.ai.local.shell

data class Permission(
        val fileType: String? = null,
        val user: String? = null,
        val group: String? = null,
        val other: String? = null
)
