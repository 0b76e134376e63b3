/*
 * Plain user data, plus the login event, which carries a user or null.
 */
package indi.shinado.piping.account

class UserInfo(val id: String, val nickName: String, val isPremium: Boolean, val isVIPPremium: Boolean)

class UserLoginEvent(val user: UserInfo?)
