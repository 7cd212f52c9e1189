/*
 * The part a host app writes: an activity that puts the live chat widget on its screen.
 */
package example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import compose.LiveChatWidget
import config.LiveChatConfig

class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LiveChatWidget(LiveChatConfig(id = "example")) }
    }
}
