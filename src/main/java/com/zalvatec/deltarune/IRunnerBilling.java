/*
 * Empty abstract base type for billing; it declares no members.
 */
package com.zalvatec.deltarune;

public abstract class IRunnerBilling {
}
