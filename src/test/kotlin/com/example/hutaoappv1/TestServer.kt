/*
 * Starts one server lazily on first access and publishes its base URL as the hutao.api.base system
 * property before handing it out.
 */
package com.example.hutaoappv1

import standin.server.StandInServer

/**
 * One stand-in server for the whole test run, started before the app reads the server setting
 * (ApiDomainManager keeps the pool it built at its first init for the rest of the sandbox).
 */
object TestServer {
    val server: StandInServer by lazy {
        StandInServer().start().also { System.setProperty("hutao.api.base", it.baseUrl) }
    }
}
