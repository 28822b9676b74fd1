package utils

open class UrlConstant {

    companion object {
        // Base address of the application server: the setting ice_base_url (a system property) or the stand-in
        // server on this machine
        var baseUrl = System.getProperty("ice_base_url", "http://127.0.0.1:8080")
            /**
             * Other classes can read this address but cannot reassign it.
             */
            private set
        private val serverHost = "203.0.113.235"
    }
}
