package com.ralvato.logger

import android.content.Context

class LoggerBuildConfig {
    companion object {
        //判断是否需要打印Log到Builder打包配置
        fun isLoggable(context: Context) = try {
            // Reads the app's BuildConfig.loggable by reflection. A missing class or field, blocked access
            // or non-Boolean value falls back to true.
            Class.forName("${context.packageName}.BuildConfig")
                    .getField("loggable").get(null) as? Boolean
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: NoSuchFieldException) {
            null
        } catch (e: IllegalAccessException) {
            null
        } ?: true

        //判断是否需要将Log写入文件到Builder打包配置
        fun createLogFile(context: Context) = try {
            // Same lookup for the logFile field, also defaulting to true.
            Class.forName("${context.packageName}.BuildConfig")
                    .getField("logFile").get(null) as? Boolean
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: NoSuchFieldException) {
            null
        } catch (e: IllegalAccessException) {
            null
        } ?: true
    }
}
