package eu.belrabex.pagecurl

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marks declarations that are still **experimental** in the PageCurl library.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class ExperimentalPageCurlApi
