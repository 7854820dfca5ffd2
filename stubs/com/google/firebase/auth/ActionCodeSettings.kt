// Stand-in for Firebase Authentication's ActionCodeSettings: the link settings that FirebaseAuth reads.
package com.google.firebase.auth

class ActionCodeSettings private constructor(val url: String, val handleCodeInApp: Boolean) {

    class Builder {
        private var url = ""
        private var handleCodeInApp = false

        fun setUrl(url: String) = apply { this.url = url }

        fun setHandleCodeInApp(handleCodeInApp: Boolean) = apply { this.handleCodeInApp = handleCodeInApp }

        /**
         * build() here accepts a missing URL without complaint, unlike Firebase's builder, which
         * throws IllegalArgumentException when no URL was set.
         */
        fun build() = ActionCodeSettings(url, handleCodeInApp)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
