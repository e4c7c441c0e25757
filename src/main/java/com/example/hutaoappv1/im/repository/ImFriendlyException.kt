/*
 * Exception whose constructor passes only the message to Exception, with no cause.
 */
package com.example.hutaoappv1.im.repository

class ImFriendlyException(message: String) : Exception(message)
