package com.fenrorex.example

import com.fenrorex.ai.local.impl.LocalManagerOld
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

/**
 * The host app's part, with Robolectric as the Android host: writes the host's configuration,
 * starts the stand-ins and calls the library's jobs, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "universal_config.json").writeText(CONFIG)
        val manager = LocalManagerOld(app)
        Thread.sleep(1000)
        println("packs: " + manager.getPacketList())
        manager.destroy()
    }

    companion object {
        const val CONFIG = """{"languages":[{"id":3,"recognition":{"language":"en-US","provider":29},"synthesis":{"language":"en-US","provider":21},"translate":{"language":"en","provider":22}},
 {"id":64,"recognition":{"language":"vi-VN","provider":21},"synthesis":{"language":"vi-VN","provider":21},"translate":{"language":"vi","provider":22}}],
 "offline":[{"from":64,"to":3}]}"""
    }
}

fun main() {
    val result = JUnitCore.runClasses(Example::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
