/*
 * Singleton function object; each call creates and returns a fresh SdkConfig.
 */
package app.config

object NewInstanceFactory : () -> Any{
    override fun invoke(): Any = SdkConfig()
}
