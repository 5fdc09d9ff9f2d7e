package com.bytedance.ttgame.main.internal;

import android.content.Context;

import g.base.AppContextHolder;

import java.util.Locale;

/**
 * Stand-in for the SDK's main internal service, registered under META-INF/services: the device's
 * language and the app context the host set.
 */
public interface IMainInternalService {
    String getCurrentLanguage();

    Context getAppContext();

    class Impl implements IMainInternalService {
        @Override
        public String getCurrentLanguage() {
            return Locale.getDefault().getLanguage();
        }

        @Override
        public Context getAppContext() {
            return AppContextHolder.getContext();
        }
    }
}
