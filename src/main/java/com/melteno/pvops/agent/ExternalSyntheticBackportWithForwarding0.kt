/*
 * Declares an empty final class with no members or behavior.
 */
package com.melteno.pvops.agent

public final class ExternalSyntheticBackportWithForwarding0 {
}
