package jp.ad.iij.myiijmio;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher activity. On a device it hosts the React Native screens; the modules reach it as the
 * current activity, and widget taps open it through the package's launch intent.
 */
public class MainActivity extends AppCompatActivity {}
