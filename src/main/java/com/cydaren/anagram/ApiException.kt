package com.cydaren.anagram

/** An exception caused by an API error. */
class ApiException : Exception {

    /**
     * Constructs a new instance of `ApiException` with a detail message associated with the
     * error.
     */
    constructor(detailMessage: String) : super(detailMessage)

    /**
     * Constructs a new instance of `ApiException` with a detail message and cause associated
     * with the error.
     */
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
}
