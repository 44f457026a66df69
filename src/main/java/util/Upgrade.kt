package util

import android.app.Activity
import android.content.Context
import billing.UpgradeManagerImpl
import common.UpgradeManager

/**
 * The upgrade manager for this screen; it answers from the same saved state as MainActivity's.
 */
fun upgradeManager(context: Context): UpgradeManager = UpgradeManagerImpl(context as Activity, 1)
