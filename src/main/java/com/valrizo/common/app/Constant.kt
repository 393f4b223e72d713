package com.valrizo.common.app

object Constant {
    /** Base URL of the server, and the host of its images and share pages; ends with "/". */
    const val HOST = "http://localhost:8090/"
}
