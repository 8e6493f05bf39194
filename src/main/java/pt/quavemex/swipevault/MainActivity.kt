package pt.quavemex.swipevault

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

/** The launcher activity: shows the vault and hands each share it receives to the view model. */
class MainActivity : ComponentActivity() {
    private val vault: VaultViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its view model, which already took the starting share.
        if (savedInstanceState == null) vault.receive(intent)
        setContent { SwipeVaultTheme { VaultApp(vault) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        vault.receive(intent)
    }
}
