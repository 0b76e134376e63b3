/*
 * Shows a name field and a login button. A non-blank name goes to SignIn, whose callback stores
 * the returned user, announces it on the EventBus and closes the screen.
 */
package com.ss.berris.accounts

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.future.launcher.edex.R

import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import org.greenrobot.eventbus.EventBus
import signin.SignIn

/**
 * Signs a user in by name, keeps the user and posts [UserLoginEvent].
 */
class LoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<View>(R.id.btn_login).setOnClickListener {
            // Trimming first means a name of only spaces counts as empty, so it gets the toast
            // instead of a sign-in and the screen stays open.
            val name = findViewById<EditText>(R.id.login_name).text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.name_required, Toast.LENGTH_SHORT).show()
            } else {
                SignIn.signIn(name) { user ->
                    UserManager(this).setUser(user)
                    // The user is saved before the event is posted, so subscribers that read
                    // UserManager already find the new user.
                    EventBus.getDefault().post(UserLoginEvent(user))
                    finish()
                }
            }
        }
    }
}
