package com.zoho.livechat.android

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

/** Shows a bot card's image full screen: IMAGEURI is the image, IMAGEDNAME the title. */
class ViewBotCardImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("IMAGEDNAME")
        setContentView(ImageView(this).apply { intent.getStringExtra("IMAGEURI")?.let { setImageURI(Uri.parse(it)) } })
    }
}
