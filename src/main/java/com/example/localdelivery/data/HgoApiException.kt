package com.example.localdelivery.data

/** A non-2xx answer from the backend; message is the server's "error" text, empty when it sent none. */
class HgoApiException(val status: Int, message: String) : Exception(message)
