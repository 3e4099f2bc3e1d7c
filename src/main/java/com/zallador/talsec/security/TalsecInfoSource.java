package com.zallador.talsec.security;

import androidx.annotation.Nullable;

public interface TalsecInfoSource {
    @Nullable
    String getInstallerName();
    @Nullable
    String getSourceName();

    @Nullable
    String getVersionName();
}
