/*
 * Declares a Retrofit POST endpoint that sends a wrapped PacketBody to the sync path and emits the
 * server's reply carrying a packet list. A companion factory builds the client on a Gson and
 * RxJava Retrofit with a debug OkHttp client.
 */
package com.fenrorex.ai.local.synch

import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.ai.local.entity.PacketBody
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.http.HttpModel
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface IService {
    @POST(LConstant.SYNCH_PATH)
    fun synchLocalPack(@Body body: BaseMsg<PacketBody>): Observable<BaseReply<List<Packet>>>

    companion object {
        // Builds a new Retrofit instance and service proxy on every call, and SynchPacket.synch
        // calls this once per sync.
        fun build(): IService {
            val retrofit = HttpModel.getRetrofitAsGsonAndRxJava(
                    "https://backend.example/webapi/", HttpModel.getOkHttpClientAsDebug()
            )
            return retrofit.create(IService::class.java)
        }
    }
}
