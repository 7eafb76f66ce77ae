package com.ixtarex.checker

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.ixtarex.checker.core.LocaleHelper
import com.ixtarex.checker.ui.theme.WncTheme
import com.ixtarex.checker.viewmodel.DiagnosticViewModel
import com.ixtarex.checker.viewmodel.DiagnosticViewModelFactory

/**
 * 单 Activity 入口；UI 完全由 Compose 驱动。
 */
class MainActivity : ComponentActivity() {

    /**
     * The factory gets applicationContext, not this. The ViewModel outlives the Activity across
     * configuration changes, so it must not hold the Activity through its factory.
     */
    private val viewModel: DiagnosticViewModel by viewModels { DiagnosticViewModelFactory(applicationContext) }

    // 应用界面语言：在 Activity Context 上覆盖资源，让 setContent 的 Compose
    // 也立刻用上新语言
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applyStoredLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 把当前 Activity 交给 ViewModel
        viewModel.attachActivity(this)

        setContent {
            WncTheme {
                WncApp(viewModel)
            }
        }
    }

    /**
     * This also runs on rotation. The ViewModel survives, and the recreated Activity attaches
     * itself again in its own onCreate.
     */
    override fun onDestroy() {
        // detach：切断 ViewModel 对该 Activity 的引用
        viewModel.detachActivity()
        super.onDestroy()
    }
}
