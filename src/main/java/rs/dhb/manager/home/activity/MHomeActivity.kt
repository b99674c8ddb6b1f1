/*
 * systemInfo is a single instance kept in the companion, so every reader sees the same
 * company_union_id, which is empty until it is set.
 */
package rs.dhb.manager.home.activity

import com.rs.dhb.base.activity.DHBActivity

/** The home screen lies outside this project; it fills systemInfo after login. */
class MHomeActivity : DHBActivity() {
    class SystemInfo {
        var company_union_id = ""
    }

    companion object {
        val systemInfo = SystemInfo()
    }
}
