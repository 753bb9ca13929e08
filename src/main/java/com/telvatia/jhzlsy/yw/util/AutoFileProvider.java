/*
 * Subclass of the androidx FileProvider that adds no behaviour of its own.
 */
package com.telvatia.jhzlsy.yw.util;

import androidx.core.content.FileProvider;

public class AutoFileProvider extends FileProvider {
}
