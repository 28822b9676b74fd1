package utils

open class UrlConstant {

    companion object {
        // Base address of the application server
        var URL_14412 = "http://server.example:14415"
            /**
             * Other classes can read this address but cannot reassign it.
             */
            private set
        private val serverHost = "203.0.113.235"
    }
}
