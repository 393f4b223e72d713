/*
 * One session through the real data sources against the stub server. User info first fails with
 * 401 for lack of a token. After an SMS code and login, storing the returned token in the cacheDir
 * ACache makes the same request answer as that user. Storing another account's token switches the
 * user, and clearing the store brings back 401. The data sources do not store the token; the test
 * does.
 */
package com.valrizo.common.net

import android.os.Looper
import androidx.lifecycle.LiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.cache.ACache
import com.valrizo.userlib.ui.bind.FastLoginDataSource
import com.valrizo.userlib.ui.center.UserCenterDataSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.Accounts

/** A session through NetWorkManager: SMS-code login, then requests carrying the stored token. */
@RunWith(RobolectricTestRunner::class)
class TokenSessionTest {
    private fun <T> await(live: LiveData<T>): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (live.value == null) {
            check(System.currentTimeMillis() < deadline) { "no answer from the server" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return live.value!!
    }

    @Test
    fun smsLoginGivesATokenThatLaterRequestsAreAnsweredWith() {
        val store = ACache.get(RuntimeEnvironment.getApplication().cacheDir)
        val source = FastLoginDataSource()
        val phone = "13722220001"

        // No token is stored yet, so the server refuses with 401.
        assertEquals(Result.Failure(401, "请先登录"), await(UserCenterDataSource().getUserInfo()))

        // Requesting a code succeeds with null data. The stub records the sent code per phone in
        // smsCodes.
        assertEquals(Result.Success(null), await(source.getSmsCode(phone)))
        val code = Accounts.smsCodes[phone]!!
        // Picks a code certain to differ from the one sent.
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(Result.Failure(400, "验证码错误"), await(source.login(phone, wrong)))

        val login = await(source.login(phone, code)) as Result.Success
        assertEquals(phone, login.data.phoneNumber)
        // As the login screens keep it.
        store.put("token", login.data.token)
        // Changes the stub account directly, so the next answer shows server state read at request
        // time.
        Accounts.byPhone(phone)!!.pointValue = 42

        val info = await(UserCenterDataSource().getUserInfo()) as Result.Success
        assertEquals(phone, info.data!!.phoneNumber)
        assertEquals(42, info.data!!.pointValue)
        // An account made by SMS login has no password set.
        assertEquals(false, info.data!!.hadPassword)

        // Another account's token: the same request is answered as that user.
        val other = "13722220002"
        await(source.getSmsCode(other))
        val second = await(source.login(other, Accounts.smsCodes[other]!!)) as Result.Success
        store.put("token", second.data.token)
        assertEquals(other, (await(UserCenterDataSource().getUserInfo()) as Result.Success).data!!.phoneNumber)

        store.clear()
        assertEquals(Result.Failure(401, "请先登录"), await(UserCenterDataSource().getUserInfo()))
    }
}
