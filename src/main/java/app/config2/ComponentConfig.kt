package app.config2

object ComponentConfig {
    var flags = 0
}
