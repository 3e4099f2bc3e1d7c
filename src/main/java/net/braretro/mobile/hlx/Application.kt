package net.braretro.mobile.hlx

import io.flutter.view.d

import l.b.c.a
import l.b.d.a.l_2

class Application() : a(), l_2.c {

  override fun onCreate() {
    super.onCreate()
    d.c(this);
  }

  /**
   * Left empty because plugins are registered per engine in MainActivity.
   */
  override fun a(registry: l_2) {}

}
