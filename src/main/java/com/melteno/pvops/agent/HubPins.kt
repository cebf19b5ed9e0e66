package com.melteno.pvops.agent

import okhttp3.CertificatePinner

/**
 * TLS pins for the hub host family. Several SPKI hashes are pinned per host so that a
 * rotated certificate still matches one of them.
 */
object HubPins {
    private const val LEAF_SET = "sha256/TB9WpoPBGpL4XrlaWvpCJdjo7y1HXLZPZ+pqpgn5A9Q="
    private const val ROOT_SET = "sha256/nWN7PSep5XDQdge5zK24CnCRXHr3KvzhKEGxsdqCX9E="
    private const val BACKUP_R12 = "sha256/fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88="
    private const val BACKUP_S1 = "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="

    /**
     * OkHttp accepts a connection when any certificate in the chain matches any of these pins.
     * Only these two exact hostnames are checked.
     */
    val pinner: CertificatePinner = CertificatePinner.Builder().apply {
        listOf("hub.example", "www.hub.example").forEach { host ->
            add(host, LEAF_SET, ROOT_SET, BACKUP_R12, BACKUP_S1)
        }
    }.build()
}
