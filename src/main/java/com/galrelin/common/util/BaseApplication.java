package com.galrelin.common.util;

import android.app.Application;

/**
 * Base of the applications built on the common library.
 */
public abstract class BaseApplication extends Application {
}
