/*
 * Defines a shared HTTP client with timeouts of two to four seconds and no connection retry, so
 * calls fail fast.
 */
package com.melteno.pvops.agent

import java.util.concurrent.TimeUnit

internal val probeClient =
    workshopHttp {
        connectTimeout(2, TimeUnit.SECONDS)
        readTimeout(3, TimeUnit.SECONDS)
        writeTimeout(3, TimeUnit.SECONDS)
        callTimeout(4, TimeUnit.SECONDS)
        retryOnConnectionFailure(false)
    }
