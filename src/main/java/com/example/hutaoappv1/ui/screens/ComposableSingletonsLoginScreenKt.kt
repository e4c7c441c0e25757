package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.ui.theme.TextHint
import com.example.hutaoappv1.ui.theme.TextPrimary
import com.example.hutaoappv1.ui.theme.TextSecondary

// Shared composable pieces of the login screen: back icon, field placeholders and the disclaimer dialog.
internal object `ComposableSingletons$LoginScreenKt` {
    /**
     * contentDescription gives screen readers a label for the icon-only back control.
     */
    internal val `lambda$_437885916`: (@Composable () -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextPrimary)
    }

    /**
     * This placeholder is shown only while the field is empty. TextHint sets it apart from typed
     * text.
     */
    internal val `lambda$_925416`: (@Composable () -> Unit) = {
        Text("用户名/账号/QQ", color = TextHint, fontSize = 14.sp)
    }

    internal val `lambda$_993505855`: (@Composable () -> Unit) = {
        Text("请输入密码", color = TextHint, fontSize = 14.sp)
    }

    /**
     * The RowScope receiver limits this to Row-based slots such as button content. The text is not
     * colored, so it takes the slot's content color.
     */
    internal val `lambda$226984607`: (@Composable RowScope.() -> Unit) = {
        Text("我已阅读并同意", fontSize = 14.sp)
    }

    /**
     * Gray TextSecondary makes the decline choice look secondary.
     */
    internal val `lambda$_1951957520`: (@Composable RowScope.() -> Unit) = {
        Text("不同意", color = TextSecondary, fontSize = 14.sp)
    }

    /**
     * At 18sp bold, this title stands out above the 13sp body.
     */
    internal val `lambda$_971490037`: (@Composable () -> Unit) = {
        Text("免责声明", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    // Scrollable disclaimer text
    internal val `lambda$150789162`: (@Composable () -> Unit) = {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // The 13sp text on 20sp line height adds about 7sp between lines. "\n\n" puts a blank
            // line between numbered clauses. verticalScroll lets the text scroll when it is taller
            // than the dialog.
            Text(
                "1. 本应用所有小说内容均来源于互联网公开资源，仅供个人学习、研究和欣赏之用。\n\n2. 本应用不存储任何小说内容，所有内容均由第三方网站提供，本应用仅提供信息检索和阅读便利。\n\n3. 如果相关内容侵犯了您的合法权益（包括但不限于版权），请及时联系我们，我们将在收到通知后第一时间删除相关内容。\n\n4. 本应用不对内容的准确性、完整性、合法性作任何保证，用户在使用过程中如因内容问题产生的任何纠纷或损失，本应用不承担任何责任。\n\n5. 用户使用本应用即视为理解并接受上述免责条款。如不同意，请立即停止使用并卸载本应用。\n\n6. 本声明最终解释权归本应用所有。",
                color = TextSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
        }
    }
}
