package com.example.easymall

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.easymall.ui.theme.EasyMallTheme

class MainActivity : ComponentActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the content is laid out edge to edge, behind the system bars.
        enableEdgeToEdge()
        this.setContent {
            EasyMallTheme {
            }
        }
    }
}
