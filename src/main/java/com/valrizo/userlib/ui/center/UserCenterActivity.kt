/*
 * Routed screen that only inflates its layout when created; it sets up no view model, list or
 * listeners itself.
 */
package com.valrizo.userlib.ui.center

import com.alibaba.android.arouter.facade.annotation.Route
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valrizo.userlib.R

@Route(path = "/user/center")
class UserCenterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_center)
    }

}
