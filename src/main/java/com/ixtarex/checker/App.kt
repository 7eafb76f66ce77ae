/*
 * Applies the stored language before the base context is attached, then in onCreate publishes the
 * instance and starts a background refresh of the defaults table, silently dropping any failure.
 */
package com.ixtarex.checker

import android.app.Application
import android.content.Context
import com.ixtarex.checker.config.DefaultsRepository
import com.ixtarex.checker.core.LocaleHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用级入口。
 * 负责：
 *  - 在 attachBaseContext 中把保存的语言设置注入到 Context，保证冷启动即用对语言
 *  - 启动期异步刷新默认值表（失败不阻塞）
 */
class App : Application() {

    /**
     * Lateinit, so reading it before onCreate runs throws.
     */
    lateinit var defaultsRepository: DefaultsRepository
        private set

    // SupervisorJob + IO：默认值刷新失败不影响其它协程；进程级作用域，生命周期 = 进程
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun attachBaseContext(base: Context) {
        // 在 Application 层就应用语言
        super.attachBaseContext(LocaleHelper.applyStoredLocale(base))
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Built before the launch below, so the refresh coroutine never reads an uninitialized
        // property.
        defaultsRepository = DefaultsRepository(this)
        // 启动期异步刷新默认值表，不阻塞 UI
        appScope.launch { runCatching { defaultsRepository.refresh() } }
    }

    companion object {
        /**
         * Assigned in onCreate; any access before that throws.
         */
        lateinit var instance: App
            private set
    }
}
