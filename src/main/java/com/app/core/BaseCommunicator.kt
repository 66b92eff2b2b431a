package com.app.core

/** Implemented by the host activity: toasts and the loader of its fragments. */
interface BaseCommunicator {
    fun showToast(message: String)
    /**
     * Shows are not counted: in MainActivity one hideLoader hides the loader after any number of
     * showLoader calls.
     */
    fun showLoader()
    fun hideLoader()
}
