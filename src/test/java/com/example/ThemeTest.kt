package com.example

import androidx.compose.runtime.Composer
import org.junit.Assert.assertNotNull
import org.junit.Test

class ThemeTest {

    /** The Compose compiler plugin turned MyApplicationTheme into a composable (it takes the Composer). */
    @Test
    fun themeIsCompiledAsAComposable() {
        val theme = Class.forName("com.example.ui.theme.ThemeKt")
            .getMethod("MyApplicationTheme", Function2::class.java, Composer::class.java, Int::class.javaPrimitiveType)
        assertNotNull(theme)
        assertNotNull(Class.forName("com.example.ui.theme.TypeKt").getMethod("getTypography").invoke(null))
    }
}
