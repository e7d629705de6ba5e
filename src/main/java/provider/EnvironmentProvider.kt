/*
 * Must be assigned before AppComponent.get runs; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
package provider

import environment.AppEnvironment

object EnvironmentProvider {
    lateinit var environment: AppEnvironment
}
