/*
 * Holds compile-time string constants shared through the companion object.
 */
package com.wellavia.lsly.utils

class Constants {
    companion object{
        //wx appid
        const val APP_ID = "YOUR_WX_APP_ID"
        //授权字段
        const val WX_AUTH_SCOPE = "snsapi_userinfo"
    }

}
