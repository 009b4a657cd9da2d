package jetbrains.jetpass.notification

/**
 * Data to customise the mail content related to a service provided by Jetpass.
 */
class FMService(val name: String, val url: String, val icon: FMIcon?)
