// Stand-in for the maker's request and reply envelopes (com.fenrorex.universal.entity.http), carried by Gson.
package com.fenrorex.universal.entity.http

class BaseMsg<T>(var body: T? = null)

class BaseReply<T>(var code: Int? = null, var body: T? = null)
